/*
 * Sets up a process-wide singleton: it installs license bytes, runs a native license check, then
 * starts a chain of static managers (crypto, requests, clock, connection, stats, authentication,
 * security, library, DRM, downloads) and acts as the gateway to them. Callers must run initialize
 * first, because the static accessors throw IllegalStateException while no instance exists.
 * Permission flags for root, TV output and each DRM come from native methods, and the security
 * manager's answer is used when it exists. License requests can be handed to an application
 * delegate, and each response is matched back to its stored callback by an incrementing id kept
 * under a shared lock.
 */
package com.cytavex.hss;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.IntentFilter;
import android.media.MediaDrm;
import android.net.ConnectivityManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.cytavex.hss.exceptions.DeviceIdUnavailableException;
import com.cytavex.hss.handlers.HSSSecurityHandler;
import com.cytavex.hss.receivers.ConnectionChangeReceiver;
import com.cytavex.tools.key.LgyKeyTool;
import com.cytavex.tools.requests.RequestManager;
import com.cytavex.tools.security.CryptoManager;
import com.cytavex.tools.security.utils.CUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class HSSAgent {

	private static final String TAG = "HSSAgent";

	/**
	 * Distinct powers of two, so getSupportedDrmAgents can OR them together; Marlin plus Widevine
	 * level 3 gives 2 | 8 = 10.
	 */
	public final static int DRM_PLAYREADY_1_2 = 1;
	public final static int DRM_MARLIN = 2;
	public final static int DRM_VERIMATRIX = 4;
	public final static int DRM_WIDEVINE_LEVEL_3 = 8;
	public final static int DRM_PLAYREADY_3_0 = 16;
	public final static int DRM_WIDEVINE_LEVEL_2 = 32;
	public final static int DRM_WIDEVINE_LEVEL_1 = 64;

	/**
	 * Values stored in initializeFailedReason; check_context can also store any nonzero code it
	 * returns, and initialize uses -1 when nothing more specific was recorded.
	 */
	public final static int HSS_FAILED_NO_LICENSE_KEY = 0x01;
	public final static int HSS_FAILED_NO_LICENSE = 0x02;
	public final static int HSS_FAILED_EXPIRED = 0x03;
	public final static int HSS_FAILED_WRONG_PARAMETERS = 0x04;
	public final static int HSS_FAILED_CORRUPTED = 0x05;

	/**
	 * Assigned only when initialize constructs an agent successfully; while it is null, the gated
	 * static getters throw.
	 */
	static HSSAgent instance = null;

	/**
	 * Static so the reason survives a constructor that throws; nothing resets it, so a later
	 * attempt that fails without setting a reason reports the earlier one.
	 */
	private static int initializeFailedReason = 0;

	private Context appContext;

	protected HSSSecurityHandler mSecurityHandler;
	protected DrmHandler mDrmHandler;
	protected HSSParams mParams;

	/**
	 * The constructor sets this to the requested value only for an app with a debug signature;
	 * otherwise it is forced to false.
	 */
	static boolean logsEnabled = false;
	static
	{
		// Runs once when the class is initialized, before any native method below can be called.
		try {
			System.loadLibrary("lgykeytool");
			System.loadLibrary("lgys");
			System.loadLibrary("lgyhss");
		} catch (Exception e) {			
		}

	}
	private native static String hss_url();
	private native static String hss_service_id();
	/**
	 * Called by the constructor with the package name, device model and files directory; 0 means
	 * success and any other value becomes the failure reason.
	 */
	private native static int check_context(String packageName, String deviceType, String as);
	private native static String client_version();
	private native static String client();
	private native static boolean is_root_allowed();
	private native static boolean is_tv_output_allowed();
    private native static boolean is_marlin_allowed(); 
    private native static boolean is_playready_allowed(); 
	private native static boolean is_verimatrix_allowed();

    private native static int fingerprint_frequency();
    private native static int fingerprint_tolerance();
    private native static boolean fingerprint_mandatory();
	private native static int stats_level();
	private native static boolean local_certificates();


	public static int getInitializeFailedReason() {
		return initializeFailedReason;
	}

	private HSSAgent(Context context, HSSParams params, HSSSecurityHandler appSecurityHandler) {

		Log.i(TAG, "HSS version 4.8.90");
		Log.i(TAG, "built on 20161007-164938 (dede0fc)");
		
		//if context is null, we can't even start
		mParams = params;
		mSecurityHandler = appSecurityHandler;
		if (context == null) {
			initializeFailedReason = HSS_FAILED_WRONG_PARAMETERS;

			throw new IllegalArgumentException(
					"Context must not be null");
		}
		if (mParams == null) {
			initializeFailedReason = HSS_FAILED_WRONG_PARAMETERS;
			throw new IllegalArgumentException("A HSSParams instance must be provided");
		}
		
		//update boolean for logs 
		if (SecurityChecks.hasDebugSignature(context))
			logsEnabled = mParams.hssLogsEnabled;
		else
			logsEnabled = false;
		//checks if security handler is provided
		if (mSecurityHandler == null) {
			initializeFailedReason = HSS_FAILED_WRONG_PARAMETERS;
			throw new IllegalArgumentException("A HSSSecurityHandler instance must be provided");
		}
				
		// Later steps use the application context instead of the context passed in.
		appContext = context.getApplicationContext();
		
		HSSLog.d(TAG,"files dir: "+appContext.getFilesDir().toString());
		
		// A nonzero result aborts construction; initialize catches the IllegalStateException and
		// returns false.
		int ret = HSSAgent.check_context(appContext.getPackageName(), android.os.Build.MODEL, appContext.getFilesDir().toString());
		if(ret!=0)
		{
			initializeFailedReason = ret;		              	
			throw new IllegalStateException("No valid license found"); 
		}
		
		// Crypto storage goes in a subdirectory, for example <filesDir>/hss.
		String storagePath = appContext.getFilesDir().getAbsolutePath();
		storagePath += File.separator + "hss";		
		// If CryptoManager fails, the reason is set to HSS_FAILED_CORRUPTED but construction
		// continues, so initialize can still return true while the reason stays set.
		try {			
			CryptoManager.initialize(appContext, storagePath);			
		} catch (Exception e) {			
			initializeFailedReason = HSS_FAILED_CORRUPTED;
			e.printStackTrace();
			Log.e(TAG, "Could not initialize CryptoManager");

		}

		RequestManager.initialize(appContext, mParams.certStoreResource);		
		RequestManager.getInstance().setCategoryHandler(
				new HSSRequestCategoryHandler(3));


		// The stats, authentication, security, request, library and download managers get this
		// agent while its constructor is still running, so they see only the fields assigned so
		// far; mDrmHandler is assigned just before the download manager.
		HSSClockManager.init();
		//initialize connexion manager
		HSSConnectionManager.initialize(appContext);
		
		// create the StatsManager instance
		HSSStatsManager.init(appContext, this);		
		// create the authentManager
		HSSAuthentManager.init(appContext, this);
		//Security manager
		SecurityManager.initialize(appContext, this);
		// create the RequestManager instance
		HSSRequestManager.init(this);
		// create the LibraryManager instance
		HSSLibraryManager.init(this, mParams);

		LgyDRMHandler.init(appContext);
		mDrmHandler = LgyDRMHandler.getInstance();
		HSSDownloadManager.initialize(appContext, this);
		
		// An exception from registering the connectivity receiver is ignored so it cannot fail
		// construction.
		try {
			appContext.registerReceiver(ConnectionChangeReceiver.getInstance(),
					new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		} catch (Exception e) {			
		}		
	}

	/**
	 * Once an instance exists this returns true immediately, without installing the license again.
	 * A null license makes the ByteArrayInputStream constructor throw, which is caught and turned
	 * into false with reason -1.
	 */
	public static boolean initialize(Context context, HSSParams params,
			HSSSecurityHandler appSecurityHandler, byte[] license) {    	
		if (instance == null) {
			
			try {
				LgyKeyTool.installFromStream(context, new ByteArrayInputStream(license));
				instance = new HSSAgent(context, params, appSecurityHandler);
		
				return true;
			} catch (Exception e) {
				if (initializeFailedReason == 0)
					initializeFailedReason = -1;
				e.printStackTrace();
				return false;
			}
		}	
		return true;

	}

	/**
	 * This and the other gated getters throw IllegalStateException before initialize succeeds;
	 * several also require the connection manager even when they return something else.
	 */
	public static HSSDownloadManager getDownloadManager() {
		if (instance == null  ) {
			throw new IllegalStateException();
		}
		if (HSSConnectionManager.getInstance() == null) {
			throw new IllegalStateException();
		}
		return HSSDownloadManager.getInstance();
	}

	public static HSSRequestManager getRequestManager() {
		if (instance == null  ) {
			throw new IllegalStateException();
		}
		if (HSSConnectionManager.getInstance() == null) {
			throw new IllegalStateException();
		}
		return HSSRequestManager.getInstance();
	}
	
	public static HSSConnectionManager getConnectionManager() {
		if (instance == null  ) {
			throw new IllegalStateException();
		}
		if (HSSConnectionManager.getInstance() == null) {
			throw new IllegalStateException();
		}
		return HSSConnectionManager.getInstance();
	}

	/**
	 * Here the second check is on the account manager itself.
	 */
	public static HSSAccountManager getAccountManager() {
		if (instance == null  ) {
			throw new IllegalStateException();
		}
		if (HSSAccountManager.getInstance() == null) {
			throw new IllegalStateException();
		}
		return HSSAccountManager.getInstance();
	}

	public static Date getDate() {
		if (instance == null  ) {
			throw new IllegalStateException();
		}
		if (HSSConnectionManager.getInstance() == null) {
			throw new IllegalStateException();
		}
		return HSSClockManager.getInstance().getDate();
	}
	
	/**
	 * Returns the clock manager's secure time in milliseconds, in place of the device clock.
	 */
	public static long getTime() {
		if (instance == null  ) {
			throw new IllegalStateException();
		}
		if (HSSConnectionManager.getInstance() == null) {
			throw new IllegalStateException();
		}
		return HSSClockManager.getInstance().getSecureTimeMillis();
	}

	/**
	 * Returns null until initialize succeeds, with no check; instance() below behaves the same
	 * way.
	 */
	public static HSSAgent getInstance() {
		return instance;
	}

	/**
	 * Used to access the hashed ID of the Device
	 *
	 * @return the hashed Device ID
	 */

	public static String getA() {
		// Returns the authentication manager's hashed device id.
		if (instance == null  ) {
			throw new IllegalStateException();
		}
		if (HSSAuthentManager.getInstance() == null) {
			throw new IllegalStateException();
		}

		return HSSAuthentManager.getInstance().getHashedDeviceId();
	}
	
	/**
	 * Used to access the info about the Device
	 *
	 * @return the device info
	 */

	public static String getRomId() {
		if (instance == null  ) {
			throw new IllegalStateException();
		}
		if (HSSAuthentManager.getInstance() == null) {
			throw new IllegalStateException();
		}

		return HSSAuthentManager.getInstance().getDeviceInfo();
	}

	/**
	 * Used to access the real Device ID before the Hashing performed in this
	 * library
	 *
	 * @return the Device ID (raw, without our hashing)
	 */
	public static String getDeviceId() {
		if (instance == null  ) {
			throw new IllegalStateException();
		}
		if (HSSAuthentManager.getInstance() == null) {
			throw new IllegalStateException();
		}

		// An unavailable device id becomes null instead of an exception.
		try {
			return HSSAuthentManager.getInstance().getRawDeviceId();
		} catch (DeviceIdUnavailableException e) {
			return null;
		}
	}

	/**
	 * Used to access the Verimatrix Device ID 
	 *
	 * @return the verimatrix ID (uppercase without ':')
	 */
	public static String getVerimatrixUniqueId() {
		if (instance == null  ) {
			throw new IllegalStateException();
		}
		if (HSSAuthentManager.getInstance() == null) {
			throw new IllegalStateException();
		}
		try {
			// For example, "ab:cd:ef" becomes "ABCDEF"; any exception, including a null id, yields
			// null.
			return HSSAuthentManager.getInstance().getRawDeviceId().toUpperCase().replace(":", "");
		} catch (Exception e) {
			return null;
		}		
	}

	/**
	 * Starts at 1 and grows by one for each request forwarded to a delegate; it is read and
	 * changed only while holding lock, as is pendingRequests.
	 */
	private static int nextRequestId = 1;
	private static Object lock = new Object();
	private static HSSLicenseAcquisitionDeledate licenseAcquisitionDelegate = null;
	private static HashMap<Integer, ObjectCallback> pendingRequests = new HashMap<Integer, ObjectCallback>();

	/**
	 * forward license requests to library client
	 * 
	 * @param requestType
	 * @param challenge
	 * @param hssMessage
	 * @param contentUrl
	 * @param defaultUrl
	 * @param headers
	 * @param handler
	 * @return true if the request was not handled by the delegate, false otherwise
	 */
	static boolean forwardLicenseRequest(int requestType, byte[] challenge,
			byte[] hssMessage, String contentUrl, String defaultUrl,
			Map<String, String> headers,
			ObjectCallback handler) {
		// With a delegate set, the handler is stored under the current id and the delegate is
		// called with that id before the id is incremented; the first request gets 1 and the next
		// gets 2. The delegate's answer is inverted, so true tells the caller to send the request
		// itself. The handler stays stored whichever way the delegate answers.
		synchronized (lock) {
			if (licenseAcquisitionDelegate != null) {
				pendingRequests.put(nextRequestId, handler);
				return !licenseAcquisitionDelegate
						.onHSSShouldSendLicenseRequest(nextRequestId++, requestType,
								challenge, hssMessage, contentUrl, defaultUrl,
								headers);
			} else {
				return true;
			}
		}
	}

	/**
	 * call this method if your are using the license delegate
	 * 
	 * @param requestId
	 *            the id of the request
	 * @param response
	 *            the response from the server
	 */
	public static void processLicenseResponse(int requestId, byte[] response) {
		ObjectCallback callback = null;
		synchronized (lock) {
			// Removing under the lock means each id is used only once; a second response with the
			// same id finds nothing and is logged. The callback then runs outside the lock.
			callback = pendingRequests.remove(requestId);
		}
		if (callback != null) {
			try {
				callback.accept(response);
			} catch (Exception e) {
				e.printStackTrace();
				HSSLog.e(TAG, "processLicenseResponse: exception when trying to process response with id "+requestId);
			}
		} else {
			HSSLog
					.e(TAG,
							"processLicenseResponse: could not find request id "
									+ requestId);
		}
	}

	/**
	 * Set your delegate to handle license request execution
	 * 
	 * @param delegate
	 *            the delegate. null if you want to use internal license request
	 *            handling
	 */
	public static void setLicenseAcquisitionDelegate(
			HSSLicenseAcquisitionDeledate delegate) {
		// Assigned without the lock, while forwardLicenseRequest reads it inside the lock.
		licenseAcquisitionDelegate = delegate;
	}

	/* internal use -------------------------------- */
	final Context getAppContext() {
		return appContext;
	}

	final DrmHandler getDrmHandler() {
		return mDrmHandler;
	}

	final HSSSecurityHandler getSecurityHandler() {
		return mSecurityHandler;
	}

	public HSSParams getParams() {
		return mParams;
	}
	
	public static boolean isRooted()
	{
		if (instance == null)
			throw new IllegalStateException();
		// Reports rooted if either a superuser app or an su binary is detected.
		return SecurityChecks.hasSuperuserApp(instance.appContext) || CUtils.hasSuBinary();
	}

	public static void addLineOfStats(int priority, Map<String, String> parameters) {
		if (instance == null  ) {
			throw new IllegalStateException();
		}
		if (HSSStatsManager.getInstance() == null) {
			throw new IllegalStateException();
		}
		HSSStatsManager.getInstance().addLineToStats(priority, parameters);
	}
	
	
	public static String getVersion() {
		// TextUtils.isEmpty also treats null as empty; for example, client_version "X" and client
		// "Y" give "HSS X for Y".
		if(!TextUtils.isEmpty(HSSAgent.client_version()))
			return "HSS "+HSSAgent.client_version()+" for "+HSSAgent.client();
		else
			return "HSS 4.8.90 for "+HSSAgent.client();
	}

	static String getHssUrl() {
		return HSSAgent.hss_url();
	}	
	
	static String getHssServiceId() {
		return HSSAgent.hss_service_id();
	}		
	
	public boolean isRootAllowed() {
		// The security manager's answer is preferred; the native flag is used only when no
		// security manager exists, whereas readRootAllowed always reads the native flag.
		SecurityManager sm =SecurityManager.getInstance();
		if(sm!=null)
			return sm.isRootAllowed();
		else
			return HSSAgent.is_root_allowed();
	}
	
	static boolean readRootAllowed(){
		return HSSAgent.is_root_allowed();
	}
	
	public boolean isTVOutputAllowed() {
		SecurityManager sm =SecurityManager.getInstance();
		if(sm!=null)
			return sm.isTvAllowed();
		else
			return HSSAgent.is_tv_output_allowed();
		
	}

	static int getFingerprintFrequency() {
		return HSSAgent.fingerprint_frequency();
	}	
	static int getFingerprintTolerance() {
		return HSSAgent.fingerprint_tolerance();
	}
	static boolean isFingerprintMandatory() {
		return HSSAgent.fingerprint_mandatory();
	}
	static int getStatsLevel() {
		return HSSAgent.stats_level();
	}		

	static boolean hasLocalCertificates() {
		return HSSAgent.local_certificates();
	}	
	static boolean readTvOutputAllowed() {
		return HSSAgent.is_tv_output_allowed();
	}
		
	public boolean isMarlinAllowed() {		
		return HSSAgent.is_marlin_allowed();
	}
	
	public boolean isPlayreadyAllowed() {		
		return HSSAgent.is_playready_allowed();
	}	
	
	public boolean isVerimatrixAllowed() {
		return HSSAgent.is_verimatrix_allowed();
	}
	
	/**
	 * Returns the instance of HSSAgent, or null if it is not instantiated.
	 * Use initialize before if not previously instantiated.
	 * 
	 * @return an instance of HSSAgent
	 */
	public static HSSAgent instance() {
		return instance;
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public int getSupportedDrmAgents() {
		// A device with Widevine reports level 3, the level every Widevine device offers.
		int ret = 0;

		// Each DRM counts only when the native policy allows it and its library file is in the
		// app's native library directory.
		boolean marlin = isMarlinAllowed() && new File(appContext.getApplicationInfo().nativeLibraryDir+ "/libWasabiJni.so").exists();
		boolean playready = isPlayreadyAllowed() && new File(appContext.getApplicationInfo().nativeLibraryDir+ "/liblgymsdrm.so").exists();
		boolean widevine = false;
		boolean verimatrix = isVerimatrixAllowed() && new File(appContext.getApplicationInfo().nativeLibraryDir+ "/libViewRightWebClient.so").exists();

		// MediaDrm exists only from API 18, so Widevine is never reported below that level; any
		// exception from the query also counts as unsupported.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
			widevine = false;
		else {
			try {
				widevine = MediaDrm.isCryptoSchemeSupported(HSSPlayer.WIDEVINE_UUID);
			} catch (Exception e) {
				widevine = false;
			}
		}

		// Only the Marlin, PlayReady 1.2, Verimatrix and Widevine level 3 flags can be set here;
		// for example, Marlin plus Widevine gives 10.
		if(marlin)
			ret |= DRM_MARLIN;
		if(playready)
			ret |= DRM_PLAYREADY_1_2;
		if(verimatrix)
			ret |= DRM_VERIMATRIX;
		if(widevine)
			ret |= DRM_WIDEVINE_LEVEL_3;
		
		return ret;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public boolean isSecureVideoPathAvailable(int drmType) {
		// Only the exact value DRM_WIDEVINE_LEVEL_1 returns true; combined flags such as 64 | 8
		// return false.
		switch (drmType){
		case DRM_WIDEVINE_LEVEL_1:
			return true;
		default:
			return false;
		}
	}
}
