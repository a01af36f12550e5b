package com.cytavex.splayer;

import android.content.Context;
import android.util.Log;

import com.cytavex.player.CheckinManager;
import com.cytavex.player.LgyPlayer;

import java.io.File;
import java.util.HashMap;

/**
 * This class is specialized in SDRM media playback. Static method getSDRMVersion() allows you
 * to retrieve the SDRM version used for the generation of library.
 * <p/>
 * The SDRM library is loaded only when the DRM context is retrieved.
 * <p/>
 * LgySDRMPlayer manages all DRM by itself. If you want to change the way credentials are stored,
 * please use the setCustomDRMCredentialsHandler method to assign a DRMCredentialsHandler.
 * <p/>
 * If you need to set custom URL and data for PlayReady, use setCustomDataAndURLForLicenses.
 *
 * @see DRMCredentialsHandler
 */
public class LgySDRMPlayer extends LgyPlayer {

	/** Playready module */
	public static final int MODULE_PLAYREADY = 1;		
	/** Verimatrix module */
	public static final int MODULE_VERIMATRIX = 2;
	/** Widevine module */
	public static final int MODULE_WIDEVINE = 3;
	/** Marlin module */
	public static final int MODULE_MARLIN = 4;
	/** Widevine module from playready */
	public static final int MODULE_WIDEVINE_FROM_PLAYREADY = 0x301;
	
	/** Info code retrieving license started */
	public static final int INFO_RETRIEVING_LICENSE_STARTED 	= 512;
	/** Info code retrieving license failed */
	public static final int INFO_RETRIEVING_LICENSE_FAILED  	= 513;
	/** Info code valid license was found */
	public static final int INFO_FOUND_VALID_LICENSE 		    = 514;
	/** Info code license renewal successfull */
	public static final int INFO_LICENSE_INSTALLED 			    = 515;
	/** Info code no valid license found */
	public static final int INFO_NO_VALID_LICENSE               = 516;
    
    public static native String getSDRMVersion();

	/**
	 * Set once lgymsdrm is loaded, so retrieveDRMContext loads that library at most once per
	 * process.
	 */
	private static boolean sMSDRMLoaded;

    static
    {
        // Only the player library loads at class init; the SDRM library waits for
        // retrieveDRMContext, which is why the flag starts false.
        System.loadLibrary("lgysplayer");        
		sMSDRMLoaded = false;
    }

    private static native int uninitializePlayer(int playerContext, int sdrmContext);
    private static native int initializePlayer(LgyPlayer p, Context context, String deviceid, byte[] udi, int samplingRate, int nbsamples, int outputLatency);
	public static native void setCustomDRMCredentialsHandler(int sdrmContext, DRMCredentialsHandler handler);
	
	private static native int createSDRMContext(String deviceid, byte[] udi, Context context);
	private static native int createDRMContext(int sdrmContext);
	
	protected int mSDRMContext;
	private DRMCredentialsHandler mCredentialsHandler = null;
	private String mLicenseMessage = null;
	private long mLicenseEndDate = 0;
	
	private SPlayerModuleInitHandler mModuleHandler = null;
	private SPlayerPlayreadyHandler mPlayreadyHandler = null;
	private SPlayerVerimatrixHandler mVerimatrixHandler = null;

	private byte[] mCustomData = null;
	private String mCustomUrl = null;

	private HashMap<String, String> mLicenseParams = null;

	private static final String SDRM_VERSION = "2.2.8";
	private static final String SDRM_BUILD = "aee3007";
	    
    private static final String TAG = "LgySDRMPlayer";
    
    /**
     * Create a new LgySDRMPlayer
     * @param context Context of application
     * @param deviceId Shared secret between SDRM and the device
     * @param udid Unique identifier of device 
     */
    public LgySDRMPlayer(Context context, String deviceId, byte[] udid)
    {
    	super(context, true);
        // The native player context must exist before setParam below, which needs mPlayerContext.
        mPlayerContext = initializePlayer(this, context, deviceId, udid, mSampleRate, mSampleCount, mOutputLatency);
        try 
        {
        	// Any failure while preparing the data path is swallowed, so construction still
        	// succeeds without a data_path.
        	File dataPath = context.getFilesDir();
			if(dataPath.exists() == false)
			{
				dataPath.mkdirs();
			}
			// The trailing slash lets the native side append file names directly to the path.
			setParam(mPlayerContext, "data_path", dataPath.getAbsolutePath() + "/");
		} 
        catch (Exception e) 
        {
		}
    }
	
    /**
     * Set the module handler for the player
     * @param handler handler for the player 
     */
	public void setModuleHandler(SPlayerModuleInitHandler handler)
	{
		mModuleHandler = handler;
	}
	
	/**
	 * @param handler handler for the playready
	 * */
	public void setPlayreadyHandler(SPlayerPlayreadyHandler handler){
		mPlayreadyHandler=handler;
	}
	
	/**
	 * @param handler handler for the verimatrix
	 * */
	public void setVerimatrixHandler(SPlayerVerimatrixHandler handler){
		mVerimatrixHandler=handler;
	}
	
	/*
     * (non-Javadoc)
     * @see com.cytavex.player.LgyPlayer#open(java.lang.String,boolean)
     */
    @Override
    public int open(String url, boolean openAsync) 
    {
    	// Cleared on every open so a previous media's expiry is not reported; license info code 2
    	// fills it again.
    	mLicenseEndDate = 0;

		// Usage is reported before the base open starts, whether or not the open later succeeds.
		mCheckinManager.reportUsage(get_client_name(), CheckinManager.LgyProduct.LGY_SDRM_PLAYER, SDRM_VERSION, SDRM_BUILD, null, true);

    	return super.open(url, openAsync);
    }
    
    /**
     * Create a standalone SDRM context.
     * @param deviceId Shared secret between SDRM and the device
     * @param udid Unique identifier of device
     * @return the standalone context handle
     */
    public static int createStandaloneSDRMContext(String deviceId, byte[] udid, Context context)
    {
        return createSDRMContext(deviceId, udid, context);
    }
    
    /**
     * Delete a standalone SDRM context
     */
    public static void deleteStandaloneSDRMContext(int sdrmcontext)
    {
    	// A player context of 0 asks the native side to release only the SDRM context.
    	uninitializePlayer(0, sdrmcontext);
    }

	/**
	 * Set a custom DRM credentials handler, used to save credentials in a specific location.
	 * Should be called before open().
	 * @param credentialsHandler the handler to be used for credentials
	 */
	public void setCustomDRMCredentialsHandler(DRMCredentialsHandler credentialsHandler)
	{
		// Uses whatever mSDRMContext holds at call time, which is why the handler should be set
		// before open().
		setCustomDRMCredentialsHandler(mSDRMContext, credentialsHandler);
	}
    
    /**
     * Create the actual SDRM Context and dependencies.
     * The SDRM library is loaded on the first call.
     */
    public static int retrieveDRMContext(int sdrmcontext)
    {
		if(sMSDRMLoaded == false)
    	{ 		
    		System.loadLibrary("lgymsdrm");
    		sMSDRMLoaded = true;	
    	}
    	// The library load above must happen before this native call, since createDRMContext lives
    	// in lgymsdrm.
    	return createDRMContext(sdrmcontext);
    }

	/**
	 * @param data the custom data to use
	 * @param url the license URL to use
	 */
	public void setCustomDataAndURLForLicenses(byte[] data, String url)
	{
		// Passing null parameters replaces any HTTP parameters set earlier.
		setCustomDataAndURLAndParamsForLicenses(data, url, null);
	}

	/**
	 * Set custom data, url and parameters to send with the DRM license request.
	 * @param data the license data to be used
	 * @param url the license URL to use
	 * @param httpParams custom http parameters (headers) to add to the license request
	 */
	public void setCustomDataAndURLAndParamsForLicenses(byte[] data, String url, HashMap<String, String> httpParams) {
		// Stored only; the URL and data are read when the native side asks for a license in
		// onPlayreadyLicenseNeeded.
		mCustomUrl = url;
		mCustomData = data;
		mLicenseParams = httpParams;
	}

	// *********************
    // INHERITED FROM LgyPlayer
    // *********************
    @Override
    public void release()
    {
    	// Zero marks a released player, so a second call only logs.
    	if(mPlayerContext == 0)
    	{
    		Log.d(TAG, "Player already released"); 
    	}
    	else
    	{
    		uninitializePlayer(mPlayerContext, mSDRMContext);
    		// Both handles are zeroed so finalize does not release them a second time.
    		mPlayerContext = 0;
    		mSDRMContext = 0;        		
    	}
    }

	/**
	 * Get a human-readable message associated with the current license.
	 * @return the license message for the current license. Returns NULL if no message.
	 */
	public String getLicenseMessage(){
		return mLicenseMessage;
	}

	/**
	 * Get the expiration date for the current license, in milliseconds.
	 * @return the expiration date, in milliseconds. Returns 0 if not relevant.
	 */
	public long getLicenseEndDate(){
		return mLicenseEndDate;
	}

    /*
     * (non-Javadoc)
     * @see java.lang.Object#finalize()
     */
    @Override
    protected void finalize() throws Throwable
    {
    	// Skipped when release() already ran, since release() zeroes mPlayerContext.
    	if(mPlayerContext != 0)
    	{
    		uninitializePlayer(mPlayerContext, mSDRMContext);
    	}
        super.finalize();
    }
    
    // *********************
    // Module init JNI callbacks 
    // *********************
    /*
     * Check with owner of the player if we can proceed with module
     */
    private boolean initModule(int module)
    {
    	// Called from native code; with no module handler every module is allowed.
    	return (mModuleHandler != null) ? (mModuleHandler.canProceedWithModule(module)) : true; 
    }

    /*
     * Ask to the owner of the player which module to choose among a list
     */
    private int selectModule(int[] modules)
    {
    	// Returns -1 when no handler is set, leaving the choice to the native side.
    	return (mModuleHandler != null) ? (mModuleHandler.getPreferedModule(modules)) : -1;
    }
    
    /*
     * Request initialization for specified module
     */
    private int initModuleSession(int module, byte[] moduleData, int[] output_code)
    {
    	// Returns -1 when no handler is set.
    	return (mModuleHandler != null) ? (mModuleHandler.initModule(module, moduleData, output_code)) : -1; 
    }
    
    /*
     * Request release from specified module
     */
    private int closeModuleSession(int module, int moduleContext)
    {
    	// Returns -1 when no handler is set.
    	return (mModuleHandler != null) ? (mModuleHandler.closeModule(module, moduleContext)) : -1;     	 
    }
    
    /*
     * Request data specific from module
     */
    private Object getSpecificData(int module, int moduleContext, int param1)
    {
    	// Returns null when no handler is set.
    	return (mModuleHandler != null) ? (mModuleHandler.getSpecificData(module, moduleContext, param1)) : null;    	  
    }
    
    /*
     * Ask the Verimatrix callback whether logging is enabled
     */
    private boolean getVMXLogging()
    {
    	// Logging stays off when no Verimatrix handler is set.
    	return (mVerimatrixHandler != null) ? (mVerimatrixHandler.enableVMXLogs()) : false; 
    }

    /*
     * Gather VMX handshake values from the Verimatrix callback
     */
    private long[] getVMXHandshake()
    {
    	// Null means the defaults are used, also when no handler is set.
    	return (mVerimatrixHandler != null) ? (mVerimatrixHandler.getVMXHandshake()) : null;    	 
    }
    
    /*
     * Gather VMX device identifier from the Verimatrix callback
     */
    private long[] getVMXDeviceID(long param1)
    {
    	return (mVerimatrixHandler != null) ? (mVerimatrixHandler.getDeviceIdentifier(param1)) : null;    	 
    }   
    
    /*
     * Gather VCAS settings from handler
     */
    private long[] getVMXVCASSettings()
    {
    	return (mVerimatrixHandler != null) ? (mVerimatrixHandler.getVCASSettings()) : null;       	 
    }

	/*
	 * Forward PlayReady license request to callback
	 */
	private int onPlayreadyLicenseRequest(String licurl,
			String headers,
			StringBuffer data)
	{
		// Returns 0 when the handler sent the request itself and 1 to let the player use its own
		// HTTP client, including when no handler is set.
		if(mPlayreadyHandler==null)
			return 1;
		return (mPlayreadyHandler.onPlayreadyLicenseRequest(licurl,headers,data))?0:1;
	}

	/*
	 * Fill in the custom license URL and data unless the PlayReady callback handled the request
	 */
	private int onPlayreadyLicenseNeeded(String headerObject, StringBuffer customUrl, StringBuffer customData)
	{
		// Custom URL and data are appended only when no handler took the request; null or empty
		// values are skipped.
		boolean handled = mPlayreadyHandler == null ? false :  mPlayreadyHandler.onPlayreadyLicenseNeeded(headerObject, customUrl, customData);
		if (!handled)
		{
			// use custom URL if set
			if ((mCustomUrl != null) && mCustomUrl.length() > 0)
			{
				customUrl.append(mCustomUrl);
			}
			// use custom data if set
			if ((mCustomData != null) && (mCustomData.length > 0))
			{
				try {
					// The bytes are decoded with the platform default charset.
					customData.append(new String(mCustomData));
				} catch (Exception e) {
				}
			}
		}
		// Always returns 0, whether or not anything was appended.
		return 0;
	}

	/**
	 * Maps native PlayReady license codes to INFO_ events; code 3 and unknown codes are ignored.
	 * Listener exceptions are caught per case.
	 */
	private void onPlayreadyLicenceInfo(int code, int errorcode, String optionalmessage)
	{
		// process
		switch (code) {
			case 0: {
				try {
					// A new license request clears the expiry and message of the previous one.
					mLicenseEndDate = 0;
					mLicenseMessage = null;
					if (mInfoListener != null) {
						mInfoListener.onInfo(null, INFO_RETRIEVING_LICENSE_STARTED, 0);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} break;
			case 1: {
				try {
					if (mInfoListener != null) {
						mInfoListener.onInfo(null, INFO_RETRIEVING_LICENSE_FAILED, errorcode);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} break;
			case 2: {
				try {
					mLicenseMessage = null;
					if (optionalmessage != null)
					{
						try {
							// The native value is in seconds; "3600" becomes 3600000 ms. A
							// non-numeric value keeps the previous end date.
							mLicenseEndDate = Long.valueOf(optionalmessage) * 1000;
						}
						catch (Exception e)	{
							e.printStackTrace();
						}
					}
					if (mInfoListener != null) {
						mInfoListener.onInfo(null, INFO_FOUND_VALID_LICENSE, errorcode);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} break;
			case 5: {
				try {
					if (mInfoListener != null) {
						mInfoListener.onInfo(null, INFO_LICENSE_INSTALLED, 0);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} break;
			// Code 4 reports the same failure event as code 1 but also keeps the license message
			// when one is given.
			case 4: {
				try {
					if (optionalmessage != null)
					{
						mLicenseMessage = optionalmessage;
					}
					if (mInfoListener != null) {
						mInfoListener.onInfo(null, INFO_RETRIEVING_LICENSE_FAILED, errorcode);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} break;
			default: break;
		}
	}
}
