/*
 * Keeps a single instance that stores caller data as encrypted files under one app directory, with
 * each logical path mapped to randomly named files on disk. `initialize` first loads a native
 * library, then loads or creates a serialized parameter map. The map holds a prime-key file name,
 * a key part and the path-to-`CryptedFile` mapping, and it is written encrypted to two config
 * files. `saveFile` and `loadFile` obtain the prime key from that map and keep two alternating
 * copies per path, so an older copy can still be read. `disableWritting` stops all later map and
 * file writes.
 */
package com.cytavex.tools.security;

import android.content.Context;
import android.util.Log;

import com.cytavex.tools.data.utils.FileUtils;
import com.cytavex.tools.data.utils.SecuLog;
import com.cytavex.tools.security.utils.CUtils;
import com.cytavex.tools.security.utils.Generator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;

public class CryptoManager {
	
	public static final int FILENAME_LENGTH = 32;
	private static final int PUBLIC_KEY_SIZE = 512;
	
	private static final String PUBLIC_ALGORITHM = "RSA";
	private static final String PUBLIC_MODE = "ECB";
	private static final String PUBLIC_PADDING = "PKCS1Padding";
	
	private static final String KEY_PRIME_PATH = "abcde";
	private static final String KEY_KEYPART = "klmno";
	private static final String KEY_MAPPING = "fghij";
	
	private static final String TAG = "CryptoManager";
	
	private static boolean sLoaded = false;
	
	private boolean mDisabled = false;
	private boolean mInitialized = false;

	private String mPrimeKeyPath = null;
	private HashMap<String, Object> mParams = null;
	
	private Context mContext = null;
	private String mAppDir = null;
	private String mConfFile1 = null;
	private String mConfFile2 = null;
	
	/**
	 * Stays null until `initialize` succeeds, and becomes null again after `deAlloc`, so
	 * `getInstance` can return null.
	 */
	private static CryptoManager sInstance = null;
	
	public static void deAlloc() {
		sInstance = null;
	}
	
	public static synchronized CryptoManager getInstance()
	{
		return sInstance;
	}
	
	/**
	 * Only the first successful call creates the instance, and later calls ignore their arguments.
	 * The native library must load and activate before any config file is touched, otherwise this
	 * throws `IllegalStateException`.
	 */
	public static synchronized void initialize(Context context, String appDir) throws Exception
	{
		if(null == sInstance) {
			//we must have our lib loaded
			boolean loaded = activateDataLib(context);
			if (!loaded)
				throw new IllegalStateException("DataLib not activated!");
			sInstance = new CryptoManager(context, appDir);
		}
	}	
	
	/**
	 * Any failure during setup is rethrown as a generic Exception, so callers see only "Error of
	 * initialization".
	 */
	private CryptoManager(Context context, String appDir) throws Exception {
		this.mContext = context.getApplicationContext();
		this.mAppDir = appDir;
		try {
			initForApplication();
		} catch(Exception e) {
			e.printStackTrace();
			throw new Exception("Error of initialization");
		}
	}
	
	/**
	 * Builds both config file names, restores `mParams` from the first readable config, or creates
	 * fresh parameters and a new prime key when no config exists.
	 */
	private void initForApplication() throws Exception
	{
		File conf = new File(mAppDir);
		if (!conf.exists()) {
			conf.mkdirs();
		}
		
        mConfFile1 = getFullPath(getConfFileName(mContext, true));
        mConfFile2 = getFullPath(getConfFileName(mContext, false));
        
        boolean corrupted = false;
        Log.d(TAG, "conf file1: " + mConfFile1);
        Log.d(TAG, "conf file2: " + mConfFile2);
        if (FileUtils.exists(mConfFile1)) {
        	// A null decode result makes the `ByteArrayInputStream` constructor throw, which lands
        	// in the catch and counts as corruption just like a failed deserialization.
        	byte[] data = CUtils.decodeFileNative(Generator.generateFirstKey(mContext), null, mConfFile1);
        	ObjectInputStream ois = null;
        	try {
        		ByteArrayInputStream bis = new ByteArrayInputStream(data);
        	    ois = new ObjectInputStream(bis);
        		mParams = (HashMap<String, Object>) ois.readObject();
        	    ois.close();
        	} catch (Exception e) {
        		Log.e(TAG, "conf1 corrupted, data size "+ (null != data ? data.length : "null"));
        		e.getMessage();
        		corrupted = true;
			}
        	finally
        	{
        		if (null != ois)
        			ois.close();
        		// The decrypted plaintext is zeroed whether or not parsing succeeded.
        		if (null != data)
        			Arrays.fill(data, (byte)0);
        	}
        }

        // the second configuration file is only read as a fallback when the first one is unreadable
        if (corrupted && FileUtils.exists(mConfFile2)) {
        	byte[] data = CUtils.decodeFileNative(Generator.generateFirstKey(mContext), null, mConfFile2);
        	ObjectInputStream ois = null;
        	try {
        		ByteArrayInputStream bis = new ByteArrayInputStream(data);
        	    ois = new ObjectInputStream(bis);
        		mParams = (HashMap<String, Object>) ois.readObject();
        	    ois.close();
	            corrupted = false;
        	} catch (Exception e) {
        		Log.e(TAG, "conf2 corrupted, data size "+ (null != data ? data.length : "null"));
        		e.getMessage();
		    } 
        	finally
        	{
	        	if (null != ois)
	    			ois.close();
	            if (null != data)
	            	Arrays.fill(data, (byte)0);
        	}
    	}
		
    	// Reaching here still corrupted means the first config was unreadable and the second was
    	// missing or unreadable. If the first config was simply absent, `corrupted` stays false
    	// and fresh parameters are created below.
    	if (corrupted) {
    		throw new Exception("Data has been corrupted, could not recover");
    	}

    	if (null == mParams)
    	{
    		mParams = new HashMap<String, Object>();
    		// The map is saved before `createPrimeKey` runs, because the prime-key file name and
    		// the key part it reads from `mParams` must match what gets persisted.
    		mParams.put(KEY_PRIME_PATH, Generator.getRandomHexString(CryptoManager.FILENAME_LENGTH));
    		// `FILENAME_LENGTH * 4` = 128 is passed as the length.
    		mParams.put(KEY_KEYPART, Generator.getRandomHexString(FILENAME_LENGTH * 4));
    		mParams.put(KEY_MAPPING, new HashMap<String, CryptedFile>());
    		saveParams();
    		createPrimeKey();
    	}
    	mInitialized = true;
	}
    
    public boolean isInitialized()
    {
    	return mInitialized; 
    }
	 
	/**
	 * Serializes the whole map once and writes the same encrypted bytes to both config files, so
	 * either file alone can restore it at startup. Does nothing after `disableWritting`.
	 */
	private synchronized void saveParams()
	{
		if (mDisabled) {
			return;
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutputStream oos = null;
        try { 
            oos = new ObjectOutputStream(bos);   
            oos.writeObject(mParams);
            oos.flush();
            byte[] data = bos.toByteArray();
            CUtils.encodeBytesToFileNative(Generator.generateFirstKey(mContext), null, data, mConfFile1);
            CUtils.encodeBytesToFileNative(Generator.generateFirstKey(mContext), null, data, mConfFile2);
            Arrays.fill(data, (byte)0);
        } catch(Exception e) {
            e.getMessage();
        } finally {
        	if (null != oos) {
	            try {
	                oos.close();
	            } catch(Exception e) {
	                e.getMessage();
	            }
        	}
        }
	}
	
	public byte[] generateRandomSecrateKey()
	{
		return Generator.generateSecretKeyBytes(256);
	}
	
	public byte[] generateRandomIV()
	{
		byte [] iv = new byte[16];
		new SecureRandom().nextBytes(iv);
	    return iv;
	}
	
	/**
	 * The name is the MD5 of the package name plus a fixed suffix. For the second file, that
	 * digest is hashed again. Hex digits are not zero-padded, so a byte such as 0x0A contributes
	 * just "a" and names can be shorter than 32 characters.
	 */
	private static String getConfFileName(Context context, boolean conf1) throws NoSuchAlgorithmException {
		StringBuffer hexString;
		String packname = context.getPackageName();
		packname += "327fbaPo";
		MessageDigest md = MessageDigest.getInstance("MD5");
		md.update(packname.getBytes());
		byte[] messageDigest = md.digest();
		if (!conf1) {
			md = MessageDigest.getInstance("MD5");
			md.update(messageDigest);
			messageDigest = md.digest();
		}
    	hexString = new StringBuffer();
    	for (int i=0; i<messageDigest.length; i++) {
    		hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
    	}
		return hexString.toString();
	}
	
	/**
	 * Each path keeps two copies, named `RandomName1` and `RandomName2`, and the parity of
	 * `saveCount` records which one is newest. From a count of 0, the first block writes copy 1
	 * (count 1), then the code below writes copy 2 (count 2). Every full save adds 2. If a call
	 * stops after copy 1, the count stays odd, and the next call skips the first block and
	 * rewrites only copy 2.
	 */
	public synchronized boolean saveFile(byte[] data, String path) {
		if (mDisabled) {
			return false;
		}
		byte[] key = null;
		try {
			key = getPrimeKeyBytes();
			CryptedFile fileInfo = getCryptedFile(path);
			if (null == fileInfo) {
				fileInfo = new CryptedFile();
				fileInfo.setName(path);
                    
				HashMap<String, CryptedFile> mapping = (HashMap<String, CryptedFile>)mParams.get(KEY_MAPPING);
				if (null == mapping) {
					return false;
				}
				
				mapping.put(path, fileInfo);
			}
			String rand = Generator.getRandomHexString(FILENAME_LENGTH);
			if (0 == (fileInfo.getSaveCount() % 2) ) {
				// The new file is written under a fresh random name before the old one is deleted,
				// so a failed write leaves the previous copy on disk.
				boolean write = CUtils.encodeBytesToFileNative(key, null, data, getFullPath(rand));
				if (!write) {
					fileInfo.setRandomName1(null);
					saveParams();
					return false;
				}
				FileUtils.deleteFile(getFullPath(fileInfo.getRandomName1()));
				fileInfo.setRandomName1(rand);
						
				fileInfo.setSaveCount(fileInfo.getSaveCount() + 1);
				saveParams();
			}
					
			// Parity and zero checks on the updated count decide whether the second copy is
			// written in this call.
			if (0 != fileInfo.getSaveCount() && ( 1 != (fileInfo.getSaveCount() % 2)) ) {
				return true;
			}
					
			String file = Generator.getRandomHexString(CryptoManager.FILENAME_LENGTH);
			key = getPrimeKeyBytes();
			boolean write = CUtils.encodeBytesToFileNative(key, null, data, getFullPath(file));
			if (write) {
				FileUtils.deleteFile(getFullPath(fileInfo.getRandomName2()));
				fileInfo.setRandomName2(file);
			} else {
				fileInfo.setRandomName2(null);
			}
					
			if (0 != fileInfo.getSaveCount()) {
				fileInfo.setSaveCount(fileInfo.getSaveCount() + 1);
			}
			saveParams();
		} catch (Exception e) {
			e.getMessage();
			return false;
		} 
        finally
        {
        	if (null != key)
        		Arrays.fill(key, (byte)0);
        }
		return true;
	}
	
	/**
	 * With an even count, copy 2 was written last, and with an odd count, copy 1 was. `oldOne` =
	 * false tries that newest copy first and falls back to the other when the result is null or
	 * empty. `oldOne` = true reads only the other copy. Returns null for an unknown path or on any
	 * exception.
	 */
	public synchronized byte[] loadFile(String path, boolean oldOne) {
		byte[] output = null;
		byte[] key = null;
		try {
			CryptedFile fileInfo = getCryptedFile(path);
			if (null == fileInfo)
				return output;
			
			if (!oldOne)
			{
				key = getPrimeKeyBytes();
				byte[] result = CUtils.decodeFileNative(key, null, getFullPath((1 == (fileInfo.getSaveCount() % 2) ? fileInfo.getRandomName1() : fileInfo.getRandomName2())));
				if (null != result && 0 < result.length)
					return result;
			}
			
			key = getPrimeKeyBytes();
			output = CUtils.decodeFileNative(key, null, getFullPath((1 == (fileInfo.getSaveCount() % 2) ? fileInfo.getRandomName2() : fileInfo.getRandomName1())));
		} catch (Exception e) {
			e.getMessage();
		} 
        finally
        {
        	if (null != key)
				Arrays.fill(key, (byte)0);
        }
		return output;
	}
	
	/**
	 * The prime key is kept encrypted in the file named under `KEY_PRIME_PATH`, and the second key
	 * derived from the context and `mParams` decrypts it. The second key is wiped right after use.
	 * Callers own the returned bytes and zero them.
	 */
	private byte[] getPrimeKeyBytes() {
		byte[] second = Generator.generateSecondKey(mContext, mParams);
		if (null == second)
			throw new IllegalStateException("Could not retrieve key");
		byte[] prime = CUtils.decodeFileNative(second, null, getFullPath((String)mParams.get(KEY_PRIME_PATH)));
		Arrays.fill(second, (byte)0);
		if (null == prime)
			throw new IllegalStateException("Could not retrieve key");
		return prime;
	}
	
	private void createPrimeKey() {
		byte[] second = Generator.generateSecondKey(mContext, mParams);
		if (null == second)
			throw new IllegalStateException("Could not create key");
		// `FILENAME_LENGTH` is passed as the size of the new random prime key.
		boolean success = CUtils.encodeBytesToFileNative(second, null, Generator.generateSecretKeyBytes(FILENAME_LENGTH), getFullPath((String)mParams.get(KEY_PRIME_PATH)));
		if (!success)
			throw new IllegalStateException("Could not create key");
	}

	private String getFullPath(String file) {
		return mAppDir + File.separator + file;	
	}

	/**
	 * Both on-disk copies and the mapping entry are removed. `saveParams` runs even when the name
	 * was unknown, and it has no effect once writing is disabled.
	 */
	public synchronized void deleteEncryptedFile(String filename) {
		CryptedFile cryptedFile = getCryptedFile(filename);
		if (null != cryptedFile) {
			FileUtils.deleteFile(getFullPath(cryptedFile.getRandomName1()));
			FileUtils.deleteFile(getFullPath(cryptedFile.getRandomName2()));
			HashMap<String, CryptedFile> mapping = (HashMap<String, CryptedFile>)mParams.get(KEY_MAPPING);
			if (null != mapping) {
				mapping.remove(filename);
			}
		}
		saveParams();
	}

	public void disableWritting() {
		mDisabled = true;
	}
	
	/**
	 * Writing is disabled first, so no later save recreates files in the deleted directory.
	 */
	public void resetAllFilesDir() {
		disableWritting();
		FileUtils.deleteDir(mAppDir);
	}

	/**
	 * True if either copy still exists, so a path whose newest write failed can still report a
	 * readable older copy.
	 */
	public boolean hasEncryptedFile(String filename) {
		CryptedFile cryptedFile = getCryptedFile(filename);
		if (null == cryptedFile) {
			return false;
		}
		if (FileUtils.exists(getFullPath(cryptedFile.getRandomName1())) 
				|| FileUtils.exists(getFullPath(cryptedFile.getRandomName2())) ) {
			return true;
		}
		return false;
	}

	private CryptedFile getCryptedFile(String filename) {
		HashMap<String, CryptedFile> mapping = (HashMap<String, CryptedFile>)mParams.get(KEY_MAPPING);
		if (null == mapping) {
			return null;
		}
		return mapping.get(filename);
	}
	
	/**
	 * Uses RSA in ECB mode with PKCS1 padding through `CUtils`. A null key or any cipher failure
	 * yields null rather than an exception.
	 */
	public byte[] decodeBytesAsymetric(byte[] data, Key key)
	{
		byte [] result=null;
		try {
			if(key == null)
				throw new NullPointerException("A key must be provided !");
			result =  CUtils.decodeBytes(PUBLIC_ALGORITHM, PUBLIC_MODE, PUBLIC_PADDING, key, null, data);
		} catch (Exception e) {
			e.getMessage();
		}
		return result;
	}
	
	public byte[] encodeBytesAsymetric(byte[] data, Key key)
	{
		byte [] result=null;
		try {
			if(key == null)
				throw new NullPointerException("A key must be provided !");
			result =  CUtils.encodeBytes(PUBLIC_ALGORITHM, PUBLIC_MODE, PUBLIC_PADDING, key, null, data);
		} catch (Exception e) {
			e.getMessage();
		}
		return result;
	}	
	
	private native static boolean va(Context context);
	
	/**
	 * First tries the library by name from the system search path, then a copy named `liblgys.so`
	 * in the app files directory. `sLoaded` takes the result of the native `va` check, so a false
	 * result leaves it unset and a later call retries loading.
	 */
	private static synchronized boolean activateDataLib(Context context)
	{
		if(!sLoaded)
		{
			try
			{
				SecuLog.log("will load with System.loadLibrary");
				System.loadLibrary("lgys");
				SecuLog.log("load done");
				sLoaded = va(context);
			} catch (UnsatisfiedLinkError e){
				e.printStackTrace();
				SecuLog.log("unsatisfied link error : " + e.getMessage());
				// fall back to a copy of the library in the application files directory
				try
				{
					SecuLog.log("will load with System.load : "+context.getFilesDir().getAbsolutePath()+"/liblgys.so");
					System.load(context.getFilesDir().getAbsolutePath()+"/liblgys.so");
					sLoaded = va(context);
				} catch(UnsatisfiedLinkError e2) {
					e2.printStackTrace();
					SecuLog.log("unsatisfied link error 2 : " + e2.getMessage());
				}
			}
		}
		return sLoaded;
	}	
}
