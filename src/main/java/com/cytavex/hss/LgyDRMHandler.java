package com.cytavex.hss;

import android.content.Context;
import android.content.res.AssetManager;

import com.cytavex.drm.Constraints;
import com.cytavex.drm.MSDrmWrapper;
import com.cytavex.hss.exceptions.DeviceIdUnavailableException;
import com.cytavex.splayer.DRMCredentialsHandler;
import com.cytavex.splayer.LgySDRMPlayer;
import com.cytavex.tools.data.utils.FileUtils;
import com.cytavex.tools.security.CryptoManager;
import com.cytavex.tools.security.utils.CUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Internal class to handle DRM certificates in HSS lib.
 */
class LgyDRMHandler extends DrmHandler implements DRMCredentialsHandler {

	private static LgyDRMHandler instance = null;
		
	private Context context = null;
	private String cachedName = null;
	private int drmContext = 0;
	private MSDrmWrapper drmWrapper = null;
	
	/**
	 * The lgyhss native library is loaded once, when the singleton is created.
	 */
	private LgyDRMHandler(Context context)
	{
		this.context = context;
		
		// load libs
		System.loadLibrary("lgyhss");
	}
	
	/**
	 * Initializes singleton instance of Lgy DRM Handler
	 * @param context
	 */
	public static void init(Context context)
	{
		if(instance == null)
		{
			instance = new LgyDRMHandler(context);
			
			// try to make sure the drm structure is okay
			try
			{
				new File(context.getFilesDir().toString() + "/drm").mkdirs();
			}
			catch(Exception e)
			{}
			
		}
	}

	/**
	 * @return singleton instance of Lgy DRM Handler, or {@code null} if {@link #init(Context)} has not been called yet
	 */
	public static LgyDRMHandler getInstance()
	{
		return instance;
	}

	/**
	 * native method to get a reference to the native library callback
	 * @return
	 */
	private native int jni_get_lib_callback();
	
	/**
	 * Loads all the native libraries required for the DRM to be ready
	 * @return
	 */
	@Override
	public final boolean ensureAgentReady()
	{
		boolean ret = true;
		// A non-zero drmContext means setup already succeeded, so the library loading below runs
		// at most once after success.
		if(drmContext != 0)
		{
			HSSLog.d("LgyDRMHandler ", "ensure agent ready : already loaded");
		}
		else
		{
			HSSLog.d("LgyDRMHandler ", "ensure agent ready : will prepare splayer context");
			try
			{
				new File(context.getFilesDir().toString() + "/drm").mkdirs();
				// The order of loads follows library dependencies; for example avformat is loaded
				// after avcodec and avutil.
				NativeLibraryLoader.loadVerifiedLibrary(context, "openssl");
				NativeLibraryLoader.loadLibraryAndCheck(context, "avutil");
				NativeLibraryLoader.loadLibraryAndCheck(context, "avcodec");
				NativeLibraryLoader.loadLibraryAndCheck(context, "avformat");
				NativeLibraryLoader.loadLibraryAndCheck(context, "swscale");
				NativeLibraryLoader.loadLibraryAndCheck(context, "swresample");
				NativeLibraryLoader.loadLibraryAndCheck(context, "avfilter");
				NativeLibraryLoader.loadLibraryAndCheck(context, "avdevice");
				NativeLibraryLoader.loadVerifiedLibrary(context, "lgyplayer");
				NativeLibraryLoader.loadVerifiedLibrary(context, "lgysplayer");
				
				// The store is keyed by a SHA-1 of the raw device ID; a missing ID throws and the
				// method returns false.
				drmContext = LgySDRMPlayer.createStandaloneSDRMContext(context.getFilesDir().toString() + "/drm", CUtils.sha1HashRaw(HSSAuthentManager.getInstance().getRawDeviceId()), context);
				if(drmContext != 0)
				{
					LgySDRMPlayer.setCustomDRMCredentialsHandler(drmContext, this);
					int drmNativeContext = LgySDRMPlayer.retrieveDRMContext(drmContext);
					if(drmNativeContext != 0)
					{
						drmWrapper = new MSDrmWrapper(drmNativeContext);
					}
				}
				else
				{
					// If creation fails, sdrm.dat is deleted and creation is tried once more from
					// an empty store.
					HSSLog.e("LgyDRMHandler ", "could not create SDRM context, try to delete store and retry");
					FileUtils.deleteFile(context.getFilesDir().toString() + "/drm/sdrm.dat");
					new File(context.getFilesDir().toString() + "/drm").mkdirs();
					drmContext = LgySDRMPlayer.createStandaloneSDRMContext(context.getFilesDir().toString() + "/drm", CUtils.sha1HashRaw(HSSAuthentManager.getInstance().getRawDeviceId()), context);
					if(drmContext != 0)
					{
						LgySDRMPlayer.setCustomDRMCredentialsHandler(drmContext, this);
						int drmNativeContext = LgySDRMPlayer.retrieveDRMContext(drmContext);
						if(drmNativeContext != 0)
						{
							drmWrapper = new MSDrmWrapper(drmNativeContext);
						}
					}
					else
					{
						HSSLog.e("LgyDRMHandler ", "oups, we really corrupted, aren't we ?");
					}
				}
			}
			catch (DeviceIdUnavailableException e)
			{
				e.printStackTrace();
				ret = false;
			}
			
			// True only when a context exists; drmWrapper can still be null if the native context
			// could not be retrieved.
			if(0 == drmContext)
				ret = false;
		}
		
		return ret;
	}
	
	/**
	 * Generates the DRM challenge to be sent for a license request
	 * @param drmHeader DRM header of the corresponding media content
	 * @param customData
	 * @param[out] sspPrivateData storage for sspPrivateData (might be null)
	 * @return the challenge or {@code null} if one error occured
	 */
	@Override
	public final String createChallenge(byte[] drmHeader, byte[] customData, StringBuffer sspPrivateData)
	{
		String challenge = null;
		
		// The result is ignored; a null drmWrapper makes this method return null.
		ensureAgentReady();
		
		// generate challenge
		if(drmWrapper != null)
		{
			int openResult = drmWrapper.open(drmHeader);
			if(0 == openResult)
			{
				// empty custom data is passed as null instead
				if(customData != null && customData.length == 0)
				{
					HSSLog.w("LgyDRMHandler ", "fixing bug with empty custom data");
					customData = null;
				}
				
				StringBuffer challengeSB = new StringBuffer();
				// A throwaway buffer is used when the caller passes null for sspPrivateData.
				StringBuffer localSspPrivateData = sspPrivateData == null ? new StringBuffer() : sspPrivateData;
				StringBuffer bckdLicUrl = new StringBuffer();
				int err = drmWrapper.generateChallenge(customData, challengeSB, localSspPrivateData, bckdLicUrl);
				// The wrapper is closed on every path after a successful open, before the result
				// is checked.
				drmWrapper.close();
				if(err == 0)
				{
					challenge = challengeSB.toString();
				}
			}
		}
		
		return challenge;
	}
	
	/**
	 * Requires a prior successful ensureAgentReady, because drmWrapper is used without a null
	 * check.
	 */
	public final int installLicense(byte[] licenseResponse)
	{
		return drmWrapper.installLicense(licenseResponse, new StringBuffer());
	}
	
	@Override
	public final void deleteLicenses(String kid)
	{
		if(null != kid)
		{
			int nbDeleted = drmWrapper.deleteLicenses(kid);
			HSSLog.d("LgyDRMHandler ", "deleted " + nbDeleted + " licenses for content " + kid);
		}
	}
	
	/**
	 * Returns null when checkRights reports a non-zero code; the wrapper is not closed here.
	 */
	public final HSSDownloadRights checkRights(byte[] drmHeader)
	{
		drmWrapper.open(drmHeader);
		Constraints rights = new Constraints();
		int ret = drmWrapper.checkRights(rights);
		if(0 != ret)
			return null;
		
		return new HSSDownloadRights(rights.getCount(),
				rights.getStart(), rights.getEnd(),
				drmWrapper.getKID(),
				rights.isChangeAfterFirstPlay());
	}

	@Override
	public void saveData(String fileName, byte[] toSave)
	{
		HSSLog.d("LgyDRMHandler ", "saving certs though HSS : " + fileName);
		CryptoManager.getInstance().saveFile(toSave, fileName);
	}

	@Override
	public byte[] getData(String fileName)
	{
		byte[] ret = null;
		
		HSSLog.d("LgyDRMHandler ", "getting certs though HSS : " + fileName);

		// Without local certificates, a failed load is retried with the .encr extension, but only
		// for the four certificate names.
		if(!HSSAgent.hasLocalCertificates())
		{
			// when not using local certificates, just try to find the file
			// if it's not found, try again with encr file extension
			ret = CryptoManager.getInstance().loadFile(fileName, false);
			if(ret == null)
			{
				HSSLog.d("LgyDRMHandler ", "trying with encr extension");
				if (fileName.equals("bgroupcert.dat"))
					fileName = fileName.replace(".dat", ".encr");
				else if (fileName.equals("devcerttemplate.dat"))
					fileName = fileName.replace(".dat", ".encr");
				else if (fileName.equals("priv.dat"))
					fileName = fileName.replace(".dat", ".encr");
				else if (fileName.equals("zgpriv.dat"))
					fileName = fileName.replace(".dat", ".encr");
				
				ret = CryptoManager.getInstance().loadFile(fileName, false);
			}
		}
		else
		{
			// When using local certificates, the cert files
			// devcerttemplate.dat, priv.dat, zgpriv.dat, bgroupcert.dat are read raw from the assets.
			boolean isRawCert = false;
			if (fileName.equals("bgroupcert.dat"))
				isRawCert = true;
			else if (fileName.equals("devcerttemplate.dat"))
				isRawCert = true;
			else if (fileName.equals("priv.dat"))
				isRawCert = true;
			else if (fileName.equals("zgpriv.dat"))
				isRawCert = true;				
				
			// other files are read from the crypto container when they exist there
			if (!isRawCert && CryptoManager.getInstance().hasEncryptedFile(fileName))
			{
				HSSLog.d("LgyDRMHandler ", "getting certs (from storage) though HSS : " + fileName);
				ret = CryptoManager.getInstance().loadFile(fileName, false);
				if(ret == null)
				{
					// still try again w/o asking for device dir
					ret = CryptoManager.getInstance().loadFile(fileName, true);
				}
			}
			else if (isRawCert) {
				HSSLog.d("LgyDRMHandler ", "getting certs (from assets) though HSS : " + fileName);
				ret = readAsset(fileName);
			}
		}
		
		return ret;
	}
	
	/**
	 * Reads an asset to byte array
	 * @param fileName
	 * @return byte array containing the file data or {@code null} if an error occured
	 */
	private byte[] readAsset(String fileName)
	{
		byte[] result = null;
		
		// for files stored in assets, load them from there
		AssetManager assetMgr = context.getAssets();
		
		// Reads in 64-byte chunks until read returns zero or -1; an IOException yields null.
		byte[] buff = new byte[64];
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		try
		{
			InputStream ins = assetMgr.open(fileName);
			int nread;
			while ((nread = ins.read(buff, 0, buff.length)) > 0) {
				buffer.write(buff, 0, nread);
			}
			result = buffer.toByteArray();
		}
		catch(IOException e)
		{
			
		}
		
		return result;
	}
	
	@Override
	public long getTime()
	{
		// The DRM layer uses the secure clock rather than the device clock.
		return HSSClockManager.getInstance().getSecureTimeMillis();
	}
}
