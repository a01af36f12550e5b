package com.cytavex.hss.utils;

import android.content.Context;

import com.cytavex.tools.data.utils.FileUtils;
import com.cytavex.tools.security.CryptedFile;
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

/**
 * Singleton holding a serialized map that is written encrypted to both a primary and a backup
 * file; also handles per-name encrypted files stored under random names.
 */
public class SecureManager {
	
	private boolean locked = false;
	private boolean ready = false;
	private String label = null;
	
	public static final int FILENAME_LENGTH = 32;
	
	private static final String SALT = "327fbaPo";
	private static boolean sInitFlag = false;
	
	private HashMap<String, Object> store = null;
	
	private Context appContext = null;
	private String dataDir = null;
	private String primaryFile = null;
	private String backupFile = null;
	
	private static SecureManager instance = null;
	
	public static void deAlloc() {
		instance = null;
	}
	
	/**
	 * @return One instance of the Security Manager
	 */
	public static synchronized SecureManager getInstance() {
		return instance;
	}
	
	/**
	 * Creates a new user data manager
	 * 
	 * @param dataPath - Path of the data folder, allowed read/write
	 */
	public static synchronized void initialize(Context appContext, String dataPath) throws Exception {
		// A second call is ignored, including its dataPath, while an instance exists; deAlloc
		// clears it so a new call can rebuild.
		if (instance==null) {
			if (dataPath==null) {
				dataPath = appContext.getFilesDir().getAbsolutePath() + File.separator + "user_files";
			}
			
			instance = new SecureManager(appContext, dataPath);
		}
	}
	
	private SecureManager(Context appContext, String dataPath) throws Exception {
		
		this.appContext = appContext.getApplicationContext();
		this.dataDir = dataPath;
		
		try {
			// make sure data folder exists
			File f = new File(dataDir);
			if (!f.exists()) {
				f.mkdirs();
			}
			
			// look for primary file
			primaryFile = resolvePath(computeFileName(this.appContext, true));
			backupFile = resolvePath(computeFileName(this.appContext, false));
			
			// Set only when the primary file exists and cannot be decoded; a missing primary file
			// falls back to the backup file when there is one, else a fresh store is created.
			boolean storeCorrupted = false;
			if (FileUtils.exists(primaryFile)) {
				ByteArrayInputStream bais = null;
				ObjectInputStream ois = null;
				byte[] key = Generator.generateFirstKey(this.appContext);
				byte[] data = CUtils.decodeFileNative(key, null, primaryFile);
				
				try
				{
					bais = new ByteArrayInputStream(data);
					ois = new ObjectInputStream(bais);
					store = (HashMap<String, Object>) ois.readObject();
					ois.close();
				}
				catch(Exception e)
				{
					e.getMessage();
					storeCorrupted = true;
					if (ois!=null) {
						ois.close();
					}
				}
				finally
				{
					// shred data in memory
					if (data!=null) {
						Arrays.fill(data, (byte)0);
					}
				}
			}
			
			// second case fail, try the file at the backup location
			if (storeCorrupted || (store == null && FileUtils.exists(backupFile))) {
				if (!FileUtils.exists(backupFile))
				{
					storeCorrupted = true;
				} 
				else 
				{
					ByteArrayInputStream bais = null;
					ObjectInputStream ois = null;
					byte[] key = Generator.generateFirstKey(this.appContext);
					byte[] data = CUtils.decodeFileNative(key, null, backupFile);
					
					try
					{
						bais = new ByteArrayInputStream(data);
						ois = new ObjectInputStream(bais);
						store = (HashMap<String, Object>) ois.readObject();
						ois.close();
						storeCorrupted = false;
					}
					catch(Exception e)
					{	
						e.getMessage();
						storeCorrupted = true;
						if (ois!=null) {
							ois.close();
						}
					}
					finally
					{
						// shred data in memory
						if (data!=null) {
							Arrays.fill(data, (byte)0);
						}
					}
				}
				// both sources fail, throw an exception for whoever calls initialize
				if (storeCorrupted) {
					// Reached only when the primary is missing or fails to decode, and the backup
					// is either missing or also fails.
					throw new Exception("Data has been corrupted, could not recover");
				}
			}
			
			// create backend
			if (store==null) {
				store = new HashMap<String, Object>();
				store.put("abcde", Generator.getRandomHexString(FILENAME_LENGTH));
				store.put("klmno", Generator.getRandomHexString(FILENAME_LENGTH*4));
				store.put("fghij", new HashMap<String, Object>());
				
				persist();
				
				// create main key
				byte[] key = Generator.generateSecondKey(this.appContext, store);
				if (key!=null) {
					byte[] ivk = Generator.generateSecretKeyBytes(FILENAME_LENGTH);
					String name = resolvePath((String)store.get("abcde"));
					if (!CUtils.encodeBytesToFileNative(key, null, ivk, name)) {
						throw new IllegalStateException("Could not create key");
					}
				} else {
					throw new IllegalStateException("Could not create key");
				}
			}
			ready = true;
		} catch (Exception e) {
			// Every failure, including the corruption message above, is rethrown with this one
			// message and the cause dropped.
			throw new Exception("Error of initialization");
		}
	}
	
	/**
	 * @return the initialization flag of this manager
	 */
	public boolean isInitialized() {
		return ready;
	}
	
	/**
	 * save data
	 */
	private synchronized void persist() {
		// While locked, nothing is written and changes stay in memory only.
		if (!locked) {
			ObjectOutputStream oos = null;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try {
				oos = new ObjectOutputStream(baos);
				oos.writeObject(store); 
				oos.flush();
				// write to primary and backup files
				byte[] mdata = baos.toByteArray();
				// Both copies are written with the same first key so either one can restore the
				// store at startup; write failures are ignored.
				CUtils.encodeBytesToFileNative(Generator.generateFirstKey(appContext), null, mdata, primaryFile);
				CUtils.encodeBytesToFileNative(Generator.generateFirstKey(appContext), null, mdata, backupFile);
				Arrays.fill(mdata, (byte)0);
				oos.close();
			} catch (Exception e) {
				e.getMessage();
			} finally {
				try{
					if (oos!=null) {
						oos.close();
					}					
				} catch(Exception e){
					e.getMessage();
				}
			}
		}
	}
	
	/**
	 * Creates random secret key bytes
	 * 
	 * @return key 
	 */
	public byte[] generateRandomSecrateKey() {
		// The argument is passed as-is to the generator; whether it is a byte or bit count is
		// decided there.
		return Generator.generateSecretKeyBytes(256);
	}
	
	/**
	 * Creates a random IV
	 */
	public byte[] generateRandomIV() {
		int ivLength = 16;
		byte[] iv = new byte[ivLength];
		SecureRandom r = new SecureRandom();
		r.nextBytes(iv);
		return iv;
	}
	
	private static String computeFileName(Context ctx, boolean primary) throws NoSuchAlgorithmException {
		String packageName = ctx.getPackageName();
		String label = packageName + (SALT);
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		md5.update(label.getBytes());
		byte[] digest = md5.digest();
		// The backup name hashes the primary digest once more, so both names come from the package
		// name alone.
		if (!primary) {
			md5 = MessageDigest.getInstance("MD5");
			md5.update(digest);
			digest = md5.digest();
		}
		StringBuffer hexString = new StringBuffer();
    	for (int i=0;i<digest.length;i++) {
    		// Bytes below 0x10 give one character with no leading zero, so the name can be shorter
    		// than 32 characters; changing this would change the file names and orphan existing
    		// data.
    		hexString.append(Integer.toHexString(0xFF & digest[i]));
    	}
    	return hexString.toString();
	}
	
	/**
	 * Loads and decrypts a stored file
	 * 
	 * @param fileName
	 * @param safety - read only the secondary copy
	 * @return decrypted file contents, null if error
	 */
	public synchronized byte[] loadFile(String fileName, boolean safety) {
		byte[] data = null;
		byte[] skey = null;
		// retrieve file holder
		try {
			CryptedFile cf = getFileEntry(fileName);
			if (cf==null) {
				return data;
			}
			if (!safety) {
				// extract random key for decoding
				skey = retrieveKey();
				// decode the current copy
				String name = (cf.getSaveCount()%2==1 ? cf.getRandomName1() : cf.getRandomName2());
				data = CUtils.decodeFileNative(skey, null, resolvePath(name));
			}
			// If the first read fails or returns nothing, or safety is true, the other copy is
			// tried.
			if (data==null || data.length<=0) {
				// extract random key for decoding
				skey = retrieveKey();
				// maybe this is safe storage
				String name = (cf.getSaveCount()%2==1 ? cf.getRandomName2() : cf.getRandomName1());
				data = CUtils.decodeFileNative(skey, null, resolvePath(name));
				
			}
		} catch (Exception e) {
			e.getMessage();
			data = null;
		} finally {
			if (skey != null) {
				Arrays.fill(skey, (byte)0);
			}
		}
		return data;
	}
	
	/**
	 * The second key decrypts the key file named by "abcde"; the intermediate key is wiped and the
	 * caller must wipe the returned one.
	 */
	private byte[] retrieveKey() {
		byte[] key = Generator.generateSecondKey(appContext, store);
		if (key!=null) {
			String name = resolvePath((String)store.get("abcde"));
			byte[] keyKey = CUtils.decodeFileNative(key, null, name);
			Arrays.fill(key, (byte)0);
			if (keyKey==null) {
				throw new IllegalStateException("Could not retrieve key");
			} else {
				key = keyKey;
			}
		} else {
			throw new IllegalStateException("Could not retrieve key");
		}
		return key;
	}
	
	private String resolvePath(String fileName) {
		return dataDir + File.separator + fileName;
	}
	
	/**
	 * Encrypts and saves an array of data
	 * 
	 * @param data
	 * @param fileName - Filename of the encrypted data
	 * @return true if encryption success 
	 */
	public synchronized boolean saveFile(byte[] data, String fileName) {
		// Each save alternates between two random names so a good copy survives when one write
		// fails.
		byte[] skey = null;
		if (locked) {
			return false;
		}
		try {
			// retrieve key
			skey = retrieveKey();
			// retrieve or create crypted file object
			CryptedFile cf = getFileEntry(fileName);
			if (cf == null) {
				cf = new CryptedFile();
				cf.setName(fileName);
				@SuppressWarnings("unchecked")
				HashMap<String, Object> fileList = (HashMap<String, Object>)store.get("fghij");
				if (fileList!=null) {
					fileList.put(fileName, cf);
				} else {
					return false;
				}
			}	
			// perform a first save
			String name = Generator.getRandomHexString(FILENAME_LENGTH);
			// Even count: write copy 1 first and count it; the old file is deleted only after the
			// new one is written.
			if (cf.getSaveCount()%2==0) {
				boolean success = CUtils.encodeBytesToFileNative(skey, null, data, resolvePath(name));
				if (!success) {
					cf.setRandomName1(null);
					persist();
					return false;
				} else {
					String oldName = cf.getRandomName1();
					FileUtils.deleteFile(resolvePath(oldName));
					cf.setRandomName1(name);
					cf.setSaveCount(cf.getSaveCount() + 1);
					persist();
				}
			}
			// perform a second save
			if (cf.getSaveCount()==0 || cf.getSaveCount()%2==1) {
				name = Generator.getRandomHexString(FILENAME_LENGTH);
				// The key is fetched again and the earlier buffer is not wiped; the finally block
				// clears only the last one.
				skey = retrieveKey();
				boolean success = CUtils.encodeBytesToFileNative(skey, null, data, resolvePath(name));
				if (success) {
					String oldName = cf.getRandomName2();
					FileUtils.deleteFile(resolvePath(oldName));
					cf.setRandomName2(name);
				} else {
					cf.setRandomName2(null);
				}
				if (cf.getSaveCount()==0) {
					// do not count !
				} else {
					cf.setSaveCount(cf.getSaveCount() + 1);
				}
				persist();
			}	
		} catch (Exception e) {
			e.getMessage();
			return false;
		} finally {
			// wipe key in memory
			if (skey != null) {
				Arrays.fill(skey, (byte)0);
			}
		}
		return true;
	}
	
	public synchronized void deleteEncryptedFile(String fileName) {
		CryptedFile cf = getFileEntry(fileName);
		if (cf != null) {
			FileUtils.deleteFile( resolvePath(cf.getRandomName1()) );
			FileUtils.deleteFile( resolvePath(cf.getRandomName2()) );

			@SuppressWarnings("unchecked")
			HashMap<String, Object> fileList = (HashMap<String, Object>)store.get("fghij");
			if (fileList!=null) {
				fileList.remove(fileName);
			}
		}
		// Persisted even when the name is unknown.
		persist();
	}
	
	/**
	 * Whether an encrypted file is present for the given file name
	 * 
	 * @param fileName
	 * @return true if data is present
	 */
	public boolean hasEncryptedFile(String fileName) {
		CryptedFile cf = getFileEntry(fileName);
		return (cf != null
			&& (FileUtils.exists(resolvePath(cf.getRandomName1()))
			|| FileUtils.exists(resolvePath(cf.getRandomName2())) ));
	}
	
	@SuppressWarnings("unchecked")
	private CryptedFile getFileEntry(String fileName) {
		HashMap<String, Object> fileList = (HashMap<String, Object>)store.get("fghij");
		if (fileList==null) {
			return null;
		} else {
			Object cf = fileList.get(fileName);
			if (cf==null) {
				return null;
			} else {
				return (CryptedFile)cf;
			}
		}
	}
	
	/**
	 * Decodes asymetrically a bytes array. A valid key must be provided.
	 * 
	 * @param bytes - Array of bytes to decrypt
	 * @param key - RSA key to use for decoding
	 * @return decoded data
	 */
	public byte[] decodeBytesAsymetric(byte[] bytes, Key key) {
		byte[] ret = null;
		try {
			if (key==null) {
				throw new NullPointerException("A key must be provided !");
			}
			ret = CUtils.decodeBytes("RSA", "ECB", "PKCS1Padding", key, null, bytes);
		} catch (Exception e) {
			e.getMessage();
		}
		return ret;
	}
	
	/**
	 * Encodes asymetrically a bytes array. A valid key must be provided.
	 * 
	 * @param bytes - Array of bytes to encrypt
	 * @param key - RSA key to use for encoding
	 * @return encoded data
	 */
	public byte[] encodeBytesAsymetric(byte[] bytes, Key key) {
		byte[] ret = null;
		try {
			if (key==null) {
				throw new NullPointerException("A key must be provided !");
			}
			ret = CUtils.encodeBytes("RSA", "ECB", "PKCS1Padding", key, null, bytes);
		} catch (Exception e) {
			e.getMessage();
		}
		return ret;
	}

}
