package com.cytavex.hss;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import ch.boye.httpclientandroidlib.Header;

import com.cytavex.hss.data.HSSRequest;
import com.cytavex.hss.data.HSSUpdate;
import com.cytavex.hss.exceptions.DeviceIdUnavailableException;
import com.cytavex.hss.listeners.HSSRequestListener;
import com.cytavex.hss.utils.HSSUtils;
import com.cytavex.tools.requests.RequestManager;
import com.cytavex.tools.requests.handlers.RequestErrors;
import com.cytavex.tools.requests.listeners.IRequestStateChangeListener;
import com.cytavex.tools.security.CryptoManager;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

import javax.xml.parsers.SAXParserFactory;

/**
 * Sends queued service requests and the connect requests to the HSS one at a time.
 * pendingRequestId holds the one request in flight, and this class also receives the request
 * manager's callbacks for it.
 */
public class HSSRequestManager implements IRequestStateChangeListener {

    // id for the next addRequest 
    private int nextRequestId = 0;
    /**
     * Packed id of the request in flight, or -1 when none. The low 32 bits hold the request
     * manager's id. Bit 61 marks a connect request and bits 32 to 39 hold its type. Bit 60 marks a
     * service request and bit 59 marks one sent unencrypted.
     */
    private long pendingRequestId = -1;
    // queue for the service requests waiting to be sent
    private LinkedBlockingQueue<ServiceRequest> serviceRequestQueue;
    // our list of listeners
    private HashMap<HSSRequestListener, HSSRequestListener> requestListeners = new HashMap<HSSRequestListener, HSSRequestListener>();
    protected HSSAuthentManager mAuthentManager = null;
    private RequestManager requestManager = null;
    private DeviceRequestBuilder requestBuilder = null;
    
    // the agent who is also using us
    private HSSAgent agent = null;
    // counter for hss status errors received in a row
    private int hssErrorCount = 0;
    /**
     * Once hssErrorCount reaches this value, the next launch attempt fails the whole queue with
     * lastError instead of retrying.
     */
    protected static final int MAX_HSS_ERRORS = 3;
    /**
     * Number of 500 ms retries allowed while the security manager is still starting, about 5
     * seconds in all.
     */
    protected static final int MAX_DELAY_LAUNCH = 10;
    // last error received
    private HSSStatusError lastError = null;
    // if provisioning update is pending
    private boolean updatePending = false;
    // if security update is pending
    private boolean securityPending = false;
    // if proxy requires activation
    private boolean activationPending = false;
    // first launch save value
    private boolean firstLaunch = true;
    private int unusedCounter = 0;
    private String pendingHostName = null;
    private List<Device> devices = null;
    // hashmap of any customization sent by the server
    protected HashMap<String, String> mCustoms = null;
    // hostname received from the connect request
    protected String mCUHostName = null;
    // pending update information
    private HSSUpdate pendingUpdate = null;
    // encryption
    public static final int MODE_ENCRYPT_ALL = 0;
    /**
     * The encryption mode is compared only against MODE_ENCRYPT_NONE. Every other value encrypts
     * both the query string and the body.
     */
    public static final int MODE_ENCRYPT_REQUEST = 1;
    public static final int MODE_ENCRYPT_NONE = 2;

    // server status
    protected final static int STATUS_ERROR_UNKNOWN = 1;
    protected final static int STATUS_AUTHENTICATION_UNKNOWN = 2;
    protected final static int STATUS_AUTHENTICATION_FAILED = 3;
    protected final static int STATUS_IDENTIFICATION_UNKNOWN = 4;
    protected final static int STATUS_IDENTIFICATION_FAILED = 5;
    protected final static int STATUS_GEOLOC_ERROR = 6;
    protected final static int STATUS_REQ_SIGNATURE_ERROR = 7;
    protected final static int STATUS_APP_SIGNATURE_ERROR = 8;
    
    // singleton pattern
    protected static HSSRequestManager sInstance = null;
    
    // http headers
    protected static final String HEADER_DATE = "Date";
    protected static final String HEADER_STATUS = "X-Lgy-Hss-Status";
    protected static final String HEADER_REQUEST_NAME = "X-Lgy-Hss-Request";
    protected static final String HEADER_REQUEST_SIG = "X-Lgy-Hss-Request-Signature";
    protected static final String HEADER_ACCEPT_ENCODING = "Accept-Encoding";
    protected static final String HEADER_LANG = "X-Lgy-Hss-Lang";
    protected static final String HEADER_INITIAL = "X-Lgy-Hss-Initial";
    protected static final String HEADER_ROM_ID = "X-Lgy-Hss-Rom-Id";
    protected static final String HEADER_VERSION = "X-Lgy-Hss-Version";
    protected static final String HEADER_NONCE = "X-Lgy-Hss-Nonce";
    protected static final String HEADER_AID = "X-Lgy-Hss-Aid";
    protected static final String HEADER_SIGNATURE = "X-Lgy-Hss-Signature";
    protected static final String HEADER_APP_HF = "X-Lgy-Hss-App-HF";
    protected static final String HEADER_ROM_HF = "X-Lgy-Hss-Rom-HF";
    
    protected static final String HEADER_ROAMING = "X-Lgy-Hss-Roaming";
	public static final String HEADER_SERVICE_ACTION = "X-Lgy-HSS-Service-Action";
    protected static final String HEADER_SERVICE_ID = "X-Lgy-Hss-Service-Id";
    protected static final String HEADER_SALT = "X-Lgy-Hss-Salt";
    protected static final String HEADER_PASSWORD = "X-Lgy-Hss-Password";
	public static final String HEADER_I = "X-Lgy-Hss-I";
    protected static final String ENCODING_GZIP = "gzip;q=1.0, identity; q=0.5, *;q=0.2";
    // device security manager
    private SecurityManager securityManager = null;
    // clock manager for timestamp
    private HSSClockManager clockManager = HSSClockManager.getInstance();
    // default options for requests
    private HSSDefaultRequestSettings requestSettings = null;
    // count of attempts to wait the initialization of the SecurityManager
    private int securityWaitCount = 0;
    // salt created for the last http request
    private String salt = null;
    private boolean ready = true;
    
    // handler for launching queue request or authentication
    private Handler handler = new Handler() {
        // Both message ids are posted by this class. The delayed launch clears pending copies of
        // its id so that only one retry is queued.
        @Override
        public final void handleMessage(Message msgObj) {
            switch (msgObj.what) {
                case 229401: {
                    launchAuthenticationProcedure();
                    break;
                }
                case 228400: {
                    launchRequestQueue();
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * 
     * @param agent
     */
    protected HSSRequestManager(HSSAgent agent) {
        mAuthentManager = HSSAuthentManager.getInstance();
        this.securityManager = SecurityManager.getInstance();

        requestManager = RequestManager.getInstance();
        requestManager.registerStateChangeListener(this);
        requestBuilder = new DeviceRequestBuilder();
        serviceRequestQueue = new LinkedBlockingQueue<ServiceRequest>();
        this.requestSettings = new HSSDefaultRequestSettings(agent.getAppContext(), agent.getParams().certStoreResource);
        this.agent = agent;
        // restore the saved state
        loadPreferences();
    }


    /**
     * init method
     * @param agent
     */
    static void init(HSSAgent agent) {
    	// Only the first agent is used. Later calls keep the existing instance.
    	if (sInstance == null) {
    		sInstance = new HSSRequestManager(agent);
    	}
    }

    static HSSRequestManager getInstance() {
        return sInstance;
    }


    public void registerListener(HSSRequestListener listener) {
        requestListeners.put(listener, listener);
    }

    public void unregisterListener(HSSRequestListener listener) {
        requestListeners.remove(listener);
    }

    /**
     * Layout written: int version 5, host name ("" when null), customs map, firstLaunch, HSS url
     * ("" when null). loadPreferences must read the fields in this same order.
     */
    @SuppressWarnings("unchecked")
    protected void savePreferences() {
        ByteArrayOutputStream outHost = new ByteArrayOutputStream();
        try {
            @SuppressWarnings("rawtypes")
			HashMap map = new HashMap();
            // Placeholder entry, so a map is always written in the customs slot even when mCustoms
            // is null.
            map.put("empty", "empty");
            ObjectOutputStream oOut = new ObjectOutputStream(outHost);
            // first write version 
            oOut.writeInt(5);
            oOut.writeObject(mCUHostName == null ? new String() : mCUHostName);
            // write the placeholder map when there are no customs
            if (this.mCustoms == null || map.size() == 0) {
                oOut.writeObject(map);
            } else {
                oOut.writeObject(mCustoms);
            }
            oOut.writeBoolean(firstLaunch);
            oOut.writeObject(this.agent.getHssUrl() == null? "" : this.agent.getHssUrl()  );
            oOut.flush();
            // Saved before close. Any exception is only printed, so a failed save leaves the
            // earlier file in place.
            CryptoManager.getInstance().saveFile(outHost.toByteArray(), "hssReqManData");
            oOut.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Restores the state written by savePreferences. Version 4 has no url field. Any version below
     * 5, or a stored url that differs from the current HSS url, clears the host name and the
     * nonce, so a new connect is needed.
     */
    @SuppressWarnings("unchecked")
	protected void loadPreferences() {
        CryptoManager cryptoManager = CryptoManager.getInstance();
        if (cryptoManager == null) {
            return;
        }
        try {
            if(!cryptoManager.hasEncryptedFile("hssReqManData")) {
                return;
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        try {
            byte[] content = cryptoManager.loadFile("hssReqManData", false);
            // The second argument asks for the backup copy. If that is also null, the stream
            // constructor below throws and the outer catch only logs it.
            if (content == null) {
                // try at least to load backup
                content = cryptoManager.loadFile("hssReqManData", true);
                // report the failure
                if (content == null && SecurityManager.getInstance() != null) {
                    SecurityManager.getInstance().reportSecurityEvent(3, "HSSRequestManager could not load its preferences");
                }
            }
            // A null content ends here in the outer catch, with nothing restored.
            ByteArrayInputStream inHost = new ByteArrayInputStream(content);
            ObjectInputStream oIn = new ObjectInputStream(inHost);
            // first read version
            int version = oIn.readInt();
            if (version >= 4) {
                this.mCUHostName = (String) oIn.readObject();
                HSSLog.d("HSSRequestManager", "loaded cu name");
                try {
                    this.mCustoms = (HashMap<String, String>) oIn.readObject();
                } catch (Exception e) {
                    HSSLog.e("HSSRequestManager", "could not load customs");
                }
                try {
                    // This field and the customs field fail independently, so a partly unreadable
                    // file still keeps the host name.
                    this.firstLaunch = oIn.readBoolean();
                } catch (Exception e) {
                    HSSLog.e("HSSRequestManager", "could not load first time");
                }
            }
            if (version >= 5) {
                String hssAddressPrevious = null;
            	try {
            		hssAddressPrevious = (String) oIn.readObject();
				} catch (Exception e) {
					HSSLog.e("HSSRequestManager", "could not load old hss url");
				}
            	// The comparison ignores case. A missing stored url counts as a server change.
            	if (hssAddressPrevious == null || !hssAddressPrevious.equalsIgnoreCase(this.agent.getHssUrl())) {
                    // server changed, the nonce is not valid anymore: we will need to do connection again
                    HSSLog.d("HSSRequestManager", "new HSS url, will need to do connect again");
                    this.mCUHostName = null;
                    mAuthentManager.clearNonce();
            	}
            } else {
                // reset, we will need to do connection again
                HSSLog.d("HSSRequestManager", "old version, will need to do connect again");
                this.mCUHostName = null;
                mAuthentManager.clearNonce();
            }
            oIn.close();
        } catch (Exception e) {
            HSSLog.e("HSSRequestManager", "error loading preferences");
        }
    }

    /**
     * Launch a service request (coming from a HSSCaller) if device is authenticated, else perform authentication.
     */
    protected synchronized void launchRequestQueue() {
        // Runs on the handler thread. It returns early at every gate (security start, device id,
        // pending update, nonce) and reaches processNextServiceRequest only when all of them pass.
        boolean doAuth = true;
        // for now this method only run the first request of the queue        
        if (!hasPendingRequest()) {
            if (this.securityManager.isStarting()) {
                // we wait until the initialisation is done to launch the request
                if (this.securityWaitCount++ < MAX_DELAY_LAUNCH) {
                    scheduleLaunchDelayed();
                } else {
                    // we waited forever
                    HSSLog.e("HSSRequestManager", "Security action pending");
                    this.cancellRequestsWithError(false, new HSSStatusError(2, 0, null));
                }
                return;
            } else if (!this.securityManager.isInitialized()) {
                // if initialisation has failed we return an error
                HSSLog.e("HSSRequestManager", "Security manager not initialized");
                this.cancellRequestsWithError(false, new HSSStatusError(2, 0, null));
                return;
            }
            
            // Without a device id no request can be signed, so the id check is restarted and the
            // queue is failed with error 7.
            if (!this.mAuthentManager.isDeviceIdAvailable()) {
            	HSSLog.e("HSSRequestManager", "no A available");
                HSSAuthentManager.getInstance().checkDeviceId();
                this.cancellRequestsWithError(false, new HSSStatusError(7, 0, null));
            	return;
            }
           
        	// if an update is pending, cancel all pending requests:
            if ((pendingUpdate != null) && (pendingUpdate.getStatusCode() == 1)) {
            	HSSLog.e("HSSRequestManager", "update pending");
                // this will trigger all pending requests to return with pending update error
                if (serviceRequestQueue.size() > 0) {
                    this.cancellRequestsWithError(false, new HSSStatusError(1, 0, null));
                }
            } else {
                // If there is no nonce, ensureAuthenticated may already have started the connect
                // request. The queue then waits for that request's callback to relaunch it.
                if (!this.ensureAuthenticated()) {
                	doAuth = false;
                }
            }
        }

        if (!doAuth) {
            return;
        }

        processNextServiceRequest();
    }

    private void scheduleLaunch() {
        // Posted to the handler, not called directly, so launches run on the handler thread after
        // the current callback returns.
        handler.sendEmptyMessage(228400);
    }

    private void scheduleLaunchDelayed() {
        handler.removeMessages(228400);
        handler.sendEmptyMessageDelayed(228400, 500);
    }

    private synchronized boolean hasPendingRequest() {
        return (pendingRequestId != -1);
    }

    private synchronized boolean hasQueuedRequests() {
        return !(serviceRequestQueue.isEmpty());
    }

    protected void increaseHSSErrorCount() {
        hssErrorCount++;
    }

    protected void resetHSSErrorCount() {
        hssErrorCount = 0;
    }

    /**
     * Ensure the specified content to be executed on HSS
     * @param name
     * @param node
     * @param postData
     * @param getParams
     * @param headers
     * @param path
     * @param mode encryption mode
     * @return the id of the request
     */
    public synchronized int addServiceRequest(String name, String node, byte[] postData, HashMap<String, String> getParams, HashMap<String, String> headers, String path, int mode) {
        // The id is assigned before nextRequestId is incremented. Example: the first call returns
        // 0 and the next returns 1.
        ServiceRequest sreq = new ServiceRequest(nextRequestId, name, node, postData, getParams, path, headers, mode);

        try {
            serviceRequestQueue.put(sreq);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        
        // A new request arriving while nothing is in flight starts with a clean error count, so
        // earlier failures do not cancel it.
        if (!hasPendingRequest()) {
            resetHSSErrorCount();
        }
            
        scheduleLaunch();

        // Returned value equals the id stored in the ServiceRequest, which listeners see through
        // getRequestId().
        return nextRequestId++;
    }

    /**
     * Ensure the specified content to be executed on HSS.
     * @param name
     * @param node
     * @param postData
     * @param getParams
     * @param headers
     * @param path
     * @return the id of the request
     */
    public synchronized int addServiceRequest(String name, String node, byte[] postData, HashMap<String, String> getParams, HashMap<String, String> headers, String path) {
        return addServiceRequest(name, node, postData, getParams, headers, path, HSSRequestManager.MODE_ENCRYPT_ALL);
    }

    /**
     * Ensure the specified content to be executed on HSS.
     * @param name
     * @param node
     * @param postData
     * @param headers
     * @return the id of the request
     */
    public synchronized int addServiceRequest(String name, String node, byte[] postData, HashMap<String, String> headers) {
        return addServiceRequest(name, node, postData, null, headers, null);
    }

    /**
     * Returns false whenever there is no nonce. The connect request is only started when something
     * is queued.
     */
    protected synchronized boolean ensureAuthenticated() {
        boolean authenticated = true;
        if (!mAuthentManager.hasNonce()) {
            authenticated = false;
            // launch authentication if we have a queued request
            if (hasQueuedRequests()) {
                launchAuthenticationProcedure();
            }
        }

        return authenticated;
    }

    protected synchronized void launchAuthenticationProcedure() {
        // Verify that we are not already pending
        if (hasPendingRequest() || !this.mAuthentManager.isDeviceIdAvailable()) {
            return;
        } 
        
        // if we have too many consecutive authentication errors, we flush the queue 
        // and return an error for each request
        if (hssErrorCount >= MAX_HSS_ERRORS) {
            // The nonce is cleared so the next attempt starts with a fresh connect. The counter is
            // reset so later requests can be tried again.
            this.mAuthentManager.clearNonce();
            this.cancellRequestsWithError(false, lastError);
            resetHSSErrorCount();
            return;
        }
        
        // A connect is needed when there is no nonce or no host name. With both present, the queue
        // is launched directly.
        HSSRequest req = getNextAuthentRequest();
        if (req == null) {
            // already authenticated
            launchRequestQueue();
        } else {
        	launchHSSRequest(req);
        }
        
    }

    /**
     * Tells HSS Request Manager to schedule a provisioning update.
     */
    protected void scheduleUpdateRequest() {
        updatePending = true;
        scheduleLaunch();
    }

    /**
     * Tells HSS Request Manager to schedule a security update.
     */
    protected void scheduleSecurityRequest() {
        // Only sets the flag. Nothing in this class schedules a launch for it.
        securityPending = true;
    }

    /**
     * Tells HSS Request Manager to schedule an activation request.
     */
    protected void scheduleActivationRequest() {
        activationPending = true;
    }

    /**
     * Launch a private HSS request in background
     * 
     * @param req
     */
    protected synchronized void launchHSSRequest(HSSRequest req) {
    	
        // Guard against overwriting pendingRequestId while another request is in flight. Its
        // callback would then never match.
        if (hasPendingRequest()) {
            return;
        }

    	// addHSSHeaders sets this.salt, and the encryption and signature below use it, so the
    	// headers must be built first.
    	HashMap<String, String> headers = new HashMap<String, String>(); 
        try {
			headers = addHSSHeaders(req, headers);
		} catch (DeviceIdUnavailableException e1) {
			HSSLog.e("HSSRequestManager", "device id unavailable");
            this.cancellRequestsWithError(false, new HSSStatusError(7, 0, null));
            return;
		}
        
        try {
	        byte[] content = getContentForHSSRequest(req);
	        String url = getUrlForHSSRequest(req);
	        
	        HSSLog.i("HSSRequestManager", "Sending request " + req.getName() + " to url " + url);
	        HSSLog.i("HSSRequestManager", "content : ");
	        if (content != null) {
	        	HSSLog.i("HSSRequestManager", new String(content));
	        }

			// The body goes out as the hex text of the CTR-encrypted content, and the signature is
			// computed over that hex text. The server is assumed to sign the same bytes.
			byte[] encContent = HSSUtils.getHexString((HSSAuthentManager.cryptCtr(content, this.salt))).getBytes();
	        headers.put(HEADER_SIGNATURE, 
	        		this.mAuthentManager.computeSignedHash(this.salt, encContent));
	        HSSLog.i("HSSRequestManager", "headers are : ");
	        Set<String> keys = headers.keySet();
	        for (String key : keys) {
	        	HSSLog.i("HSSRequestManager", key + " : " + headers.get(key));
	        }
            
            // Example of the packed id: addRequest returns 7 and req.type is 0, giving 7 |
            // 0x2000000000000000. The callbacks compare only the low 32 bits with 7, then read bit
            // 61 and the type back out.
            requestSettings.setKeepInMemory(true);
            // high bits flag an HSS request and carry its type
	        this.pendingRequestId = (requestManager.addRequest(req.getName(), url, 
                    (content != null) ? 1 : 0, encContent , 0, 
                    requestSettings, 
                    true, headers)) 
                    | 0x2000000000000000L
                    | (long) req.type << 32; 
        } catch (DeviceIdUnavailableException e) {
        	e.printStackTrace();
        	HSSLog.e("HSSRequestManager", "device id unavailable");
            this.cancellRequestsWithError(false, new HSSStatusError(7, 0, null));
            return;
        }
        
    }

    /**
     * Procedure to launch a service request on HSS
     */
    protected synchronized void processNextServiceRequest() {
        // check if no pending request exists 
        if (hasPendingRequest()) {
            return;
        }
        
        if (serviceRequestQueue.isEmpty()) {
            return;
        }
                
        // peek, not poll. The request stays queued until a successful response polls it, so a
        // failure can still report it through cancellRequestsWithError.
        ServiceRequest sreq = serviceRequestQueue.peek();

        String url = sreq.getNode();
        
        // no hostname available yet
        if (mCUHostName == null) {
        	// Without a host name the url becomes "", so the request is still issued. Its failure
        	// then goes through onRequestError, which clears the nonce.
        	url = null;
        } else if (url == null || !url.startsWith("http")) {
        	if (mCUHostName.endsWith("/")) {
        		// append the path to the host
        		url = String.format("https://%s%s", mCUHostName, TextUtils.isEmpty(url) ? "device" : url);
        	} else {
        		// we add the device part
        		url = String.format("https://%s/%s", mCUHostName, TextUtils.isEmpty(url) ? "device" : url);
        	}
        }
        
        if (url == null) {
        	url = "";
        }

        // too many errors in a row, give up on the queue
        if (hssErrorCount >= MAX_HSS_ERRORS) {
            HSSLog.e("HSSRequestManager", "too many HSS errors");
            this.cancellRequestsWithError(false, lastError);
            resetHSSErrorCount();
            return;
        }

        // add headers
        HashMap<String, String> headers = new HashMap<String, String>();
        try {
			// Sets this.salt and the password hash from it. Encryption and signing below depend on
			// this salt, so this must happen before them.
			addServiceHeaders(headers);
		} catch (DeviceIdUnavailableException e) {
		    this.cancellRequestsWithError(false, new HSSStatusError(7, 0, null));
			return;
		}
        // Caller headers are copied last and replace common headers with the same name.
        if (sreq.getHeaders() != null) {
            headers.putAll(sreq.getHeaders());
        }
        // responses are kept in memory only for requests without file path
        if (sreq.getFilePath() == null) {
            requestSettings.setKeepInMemory(true);
        } else {
            requestSettings.setKeepInMemory(false);
        }

        HSSLog.i("HSSRequestManager", "Sending request " + sreq.getServiceName() + " to url " + url);
        HSSLog.i("HSSRequestManager", "content : ");
        if (sreq.getData() != null){
        	HSSLog.i("HSSRequestManager", new String(sreq.getData()));
        }
        
        String get_params = "";
        // add get parameters to URL if needed
        if (sreq.getParams() != null) {
			StringBuilder sb = new StringBuilder();
			// build the query string
			for (String key : sreq.getParams().keySet()) {
				// Null values are skipped, but the "&" has already been added for them. The
				// one-argument URLEncoder.encode uses the platform default charset.
				if (sb.length() > 0) {
					sb.append("&");
				}
				String value = sreq.getParams().get(key);
                if(value != null) {
                    sb.append(String.format("%s=%s", URLEncoder.encode(key), URLEncoder.encode(value)));
                }
			}
			// add the parameters to the path, encrypted unless encryption is disabled
			if (sreq.getEncryptionMode() != MODE_ENCRYPT_NONE) {
			    byte[] d = HSSAuthentManager.cryptCtr(sb.toString().getBytes(), this.salt);
                HSSLog.i("HSSRequestManager", "added get params : " + sb.toString());                
    			get_params = HSSUtils.getHexString(d);
                url += "?" + get_params;
            } else {
                // if encryption is disabled the params are sent in clear
                url += "?" + sb.toString();
                // Kept empty so no query string is included in any signature for this mode.
                get_params = "";
            }
			HSSLog.i("HSSRequestManager", "url will be : " + url);
		}
        
        // encrypt request content if needed
        byte[] encContent = null;
        if (sreq.getEncryptionMode() != MODE_ENCRYPT_NONE && sreq.getData() != null) {
            encContent = HSSUtils.getHexString(
                    HSSAuthentManager.cryptCtr(sreq.getData(),
                            this.salt)).getBytes();
            // create a byte array composed of get params and request content
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream(get_params.length() + encContent.length);
            try {
                outputStream.write(get_params.getBytes());
                outputStream.write(encContent);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // set signature header
            headers.put(HEADER_SIGNATURE,
                    this.mAuthentManager.computeSignedHash(
                            this.salt, outputStream.toByteArray()));
        } else {
            // With no body, only the hex query string is signed. It is empty when there were no
            // params.
            if (sreq.getEncryptionMode() != MODE_ENCRYPT_NONE) {
                headers.put(HEADER_SIGNATURE,
                        this.mAuthentManager.computeSignedHash(this.salt,
                        		get_params.getBytes()));
            }
        }

        HSSLog.i("HSSRequestManager", "headers are : ");
        Set<String> keys = headers.keySet();
        for (String key : keys) {
        	// The password header value is masked in the log. Other values are logged as they are.
        	HSSLog.i("HSSRequestManager", key + " : " + (HEADER_PASSWORD.equals(key) ? "***" : headers.get(key)));
        }
        
        // high bits flag a service request and whether its content is unencrypted
        pendingRequestId = (requestManager.addRequest((sreq.getFilePath() == null) ? sreq.getServiceName() : sreq.getFilePath(),
               url, (sreq.getData() == null) ? 0 : 1,
               (sreq.getEncryptionMode() == MODE_ENCRYPT_NONE) ? sreq.getData() : encContent, 0, requestSettings,
               true, headers))
                | 0x1000000000000000L
                | ((sreq.getEncryptionMode() == MODE_ENCRYPT_NONE) ? 0x800000000000000L : 0L);

    }

    /**
     * onlyFirst drops just the head of the queue. Otherwise every queued request is reported to
     * every listener, then the queue is cleared. Listeners are copied first so they may unregister
     * during the callback.
     */
    protected void cancellRequestsWithError(boolean onlyFirst, HSSStatusError error) {
        if (onlyFirst) {
            ServiceRequest sreq = this.serviceRequestQueue.poll();
            if (sreq != null) {
                ArrayList<HSSRequestListener> listeners = new ArrayList<HSSRequestListener>(requestListeners.values());
                for (HSSRequestListener listener : listeners) {
                    listener.onHSSRequestError(sreq.getRequestId(), HSSStatusError.toHssError(error));
                }
            }
        } else {
            ArrayList<HSSRequestListener> listeners = new ArrayList<HSSRequestListener>(requestListeners.values());
            for (ServiceRequest sreq : serviceRequestQueue) {
                for (HSSRequestListener listener : listeners) {
                    listener.onHSSRequestError(sreq.getRequestId(), HSSStatusError.toHssError(error));
                }
            }
            this.serviceRequestQueue.clear();
        }
    }

    /**
     * Only type 0 is handled. Any other type returns null.
     */
    protected synchronized String getUrlForHSSRequest(HSSRequest req) {
        String reqUrl = null;
        switch(req.type) {
            case HSSRequest.CONNECT:
                reqUrl = this.agent.getHssUrl() + "/device";
            break;
        }
        return reqUrl;
    }

    // build the content of an HSS request
    protected synchronized byte[] getContentForHSSRequest(HSSRequest req) throws DeviceIdUnavailableException {
        StringBuffer buf = null;
        switch(req.type) {
            case HSSRequest.CONNECT:
                buf = new StringBuffer()
                    .append("X-Lgy-Hss-Device-Id: " + mAuthentManager.getRawDeviceId())
                    .append('\n')
                    .append(HSSRequestManager.HEADER_INITIAL + ": " + firstLaunch)
                    .append('\n')
                    .append(HSSRequestManager.HEADER_ROM_ID + ": " + mAuthentManager.getDeviceInfo())
                    .append('\n')
                    .append(HSSRequestManager.HEADER_VERSION + ": 4")
                    .append('\n')
                    .append("X-Lgy-Hss-Sdk-Version: 4.8.90(dede0fc)");
            break;
        }
        return buf == null? "".getBytes() : buf.toString().getBytes();
    }

    /**
     * Add HSS header that are common to CaP and HSS communication
     * @param headers
     * @throws DeviceIdUnavailableException 
     */
    private void addCommonHeaders(HashMap<String, String> headers) throws DeviceIdUnavailableException {
        // language
    	headers.put(HEADER_LANG, Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry());
        // Gzip
    	headers.put(HEADER_ACCEPT_ENCODING, ENCODING_GZIP);
        // Authentication headers
        headers.put("X-Lgy-Hss-A", mAuthentManager.getDeviceId());
        headers.put(HEADER_AID, mAuthentManager.getAid());
        // service id
        headers.put(HEADER_SERVICE_ID, agent.getHssServiceId());
        headers.put("X-Lgy-Hss-Sdk-Version", "4.8.90(dede0fc)");
        // salt
        this.salt = mAuthentManager.getTimestamp();
        headers.put(HEADER_SALT, this.salt);
    }

    /**
     * Add HSS headers to a request to the HSS
     * @param req
     * @param headers
     * @throws DeviceIdUnavailableException 
     */
    protected synchronized HashMap<String, String> addHSSHeaders(HSSRequest req, HashMap<String, String> headers) throws DeviceIdUnavailableException {
    	addCommonHeaders(headers);
    	switch (req.type) {
    	case HSSRequest.CONNECT:
    		// add request name
    		headers.put(HEADER_REQUEST_NAME, req.getName());
    		break;
    	default:
    		break;
    	}
    	
    	return headers;
    }

    /**
     * Add HSS headers to a request to the CaP
     * @param headers the list of headers to customize 
     * @throws DeviceIdUnavailableException 
     */
    protected void addServiceHeaders(HashMap<String, String> headers) throws DeviceIdUnavailableException {
        addCommonHeaders(headers);
        // Computed from the salt set just above, so it must follow addCommonHeaders.
        headers.put(HEADER_PASSWORD, this.mAuthentManager.computeNonceHash(this.salt));
    }

    /**
     * Returns the connect request when authentication is needed.
     * Return null if device is already authenticated
     * @return
     */
    protected HSSRequest getNextAuthentRequest() {
    	// An empty host name counts as missing, the same as a null one.
    	if (!this.mAuthentManager.hasNonce() || TextUtils.isEmpty(this.mCUHostName)) {
    		return new HSSRequest(HSSRequest.CONNECT);
    	}

        return null;
    }

    /**
     * Handle the HSS headers of a response and return the resulting status error
     * 
     * @param headers
     * @return
     */
    protected HSSStatusError processHeaders(Header[] headers, byte[] content) {
        HSSStatusError status = null;
        boolean contained = false;

        try {
            if (headers != null) {
                for (Header h : headers) {
                    if (h.getName().equalsIgnoreCase(HEADER_NONCE)) {
                        // update or store new nonce from server
                        this.mAuthentManager.setNonce(h.getValue());
                    } else if (h.getName().equalsIgnoreCase(HEADER_STATUS)) {
                        // retrieve status from server
                        status = processResponseStatus(Long.valueOf(h.getValue()));
                        contained = true;
                    } else if (h.getName().equalsIgnoreCase(HEADER_DATE)) {
                        // update clock
                        clockManager.setSecureDateFromHSS(h.getValue());
                    } else if (h.getName().equalsIgnoreCase(HEADER_I)) {
                        // store the I value
                        this.mAuthentManager.setStoredI(h.getValue());
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!contained) {
            status = new HSSStatusError(8, -1, "No response status");
            return status;
        }

        return status;
    }

    /**
     * Process response status returned by HSS
     * 
     * @param statusInt
     * @return
     */
    protected HSSStatusError processResponseStatus(long statusInt) {
        // extract error code
        HSSStatusError error = null;

        // bit 31: the request was refused, cancel the queue
        if ( (( statusInt >>> 31 ) & 0x01 ) == 1 ) {
            // Bit 30 is checked before bit 29, so only one refusal reason is reported.
            if ((( statusInt  >>> 30 ) & 0x01) == 1) {
                error = new HSSStatusError(1, 0, null);
                this.cancellRequestsWithError(false, error);
                // the status is the update's answer: the refusal makes it mandatory
                pendingUpdate = new HSSUpdate(HSSUpdate.STATUS_UPDATE_MANDATORY, null, null, null);
                scheduleUpdateRequest();                
            } else if ((( statusInt  >>> 29 ) & 0x01) == 1) {
                error = new HSSStatusError(2, 0, null);
                this.cancellRequestsWithError(false, error);
                scheduleSecurityRequest();
            } else {
                // hss error
                error = new HSSStatusError(4, (int)( statusInt & 0xFFFF ), null);
                this.cancellRequestsWithError(false, error);
            }
        } else {
            // check if we have a pending update
        	if ( (( statusInt  >>> 30 ) & 0x01) == 1) {
                pendingUpdate = new HSSUpdate(HSSUpdate.STATUS_UPDATE_OPTIONAL, null, null, null);
                scheduleUpdateRequest();
        	}
        	// check if we have a pending security update
        	if ( (( statusInt  >>> 29 ) & 0x01) == 1) {
        		scheduleSecurityRequest();
        	}
        	// check if an activation is required
        	if ( (( statusInt  >>> 28 ) & 0x01) == 1) {
        		scheduleActivationRequest();
        		// The error can be replaced by the low-16-bit switch below. With code 0 it
        		// survives as error 5.
        		error = new HSSStatusError(5, 0, "activation required");
        	}
        	// check what the errors are
            int errorCode = (int)( statusInt & 0xFFFF );
            switch(errorCode) {
                case STATUS_ERROR_UNKNOWN: {
                    break;
                }
                case STATUS_AUTHENTICATION_UNKNOWN: {
                    // Clearing the nonce makes ensureAuthenticated start a new connect before the
                    // next service request.
                    mAuthentManager.clearNonce();
                    break;
                }
                case STATUS_AUTHENTICATION_FAILED: {
                    mAuthentManager.clearNonce();
                    break;
                }
                case STATUS_IDENTIFICATION_UNKNOWN: {
                    error = new HSSStatusError(12, 0, null);
                    break;
                }
                case STATUS_IDENTIFICATION_FAILED: {
                    error = new HSSStatusError(12, 1, null);
                    break;
                }
                case STATUS_GEOLOC_ERROR: {
                    error = new HSSStatusError(3, 0, null);
                    // if this one is launched, it is better to cancell the requests now
                    hssErrorCount = HSSRequestManager.MAX_HSS_ERRORS +1;
                    break;
                }
                case STATUS_REQ_SIGNATURE_ERROR: {
                    error = new HSSStatusError(10, 0, null);
                    break;
                }
                case STATUS_APP_SIGNATURE_ERROR: {
                    error = new HSSStatusError(11, 0, null);
                    // we do not want to resend request
                    hssErrorCount = HSSRequestManager.MAX_HSS_ERRORS +1;
                    // we report it to the security manager
                    this.securityManager.reportSecurityEvent(12, "Server refused the app");
                    break;
                }
                // Codes 1 to 3 leave error as it is, so they fall to the generic error 4 below
                // unless an activation error was already set.
                default:

            }
            // if not initial status and no error set a generic error
            if (errorCode != 0 && error == null) {
                // other status
                error = new HSSStatusError(4, errorCode, null);
            }
        }

        return error;
    }

    /**
     * extract hostname from http response content
     * @return
     */
    private boolean parseHostName(byte[] content) {
        boolean found = false;

        try {
            BufferedReader bufReader = new BufferedReader( new InputStreamReader( new ByteArrayInputStream(content) ) );
            while(true){
                String line = bufReader.readLine();
                if(TextUtils.isEmpty(line)){
                    break;
                }

                int pos = line.indexOf(':');
                // a content with a key should have a value after ": " -> length is key length + 2
                if (pos >= 0 && (pos + 2) < line.length()) {
                    String key = line.substring(0, pos);
                    String value = line.substring(pos + 2);

                    if ("Hostname".equalsIgnoreCase(key)) {
                        if (value != null && value.length() > 0) {
                            this.mCUHostName = value;
                            Log.d("HSSRequestManager", "Found hostname : " + mCUHostName);
                            found = true;
                            break;
                        }
                    }
                }
            }
        } catch(Exception e) { }
        return found;
    }

    /**
     * Process content returned by a request sent to HSS
     * @param req
     * @param content
     * @return
     */
    protected HSSStatusError processHSSRequest(HSSRequest req, byte[] content) {
        HSSStatusError error = null;
    	SAXParserFactory spf = SAXParserFactory.newInstance();
    	
        try {
        	switch (req.type) {
        	case HSSRequest.CONNECT:
                // A connect response must carry a host name. Without one the error is counted like
                // any HSS error.
                if ( !this.parseHostName(content) ) {
                    // we consider this as an hss error
                    return new HSSStatusError(4, 0, "No Hostname received from proxy");
                }

                if (firstLaunch){
                    firstLaunch = false;
                }
                
                // Saved after firstLaunch changes so the initial flag is sent only until the first
                // successful connect.
                savePreferences();
                
        		break;        	
        	}
        } catch (Exception e) {
            e.printStackTrace();

            // error occurred, we convert exception into HSSStatusError
            error = new HSSStatusError(6, 0, e.getMessage());
            
            switch (req.type) {
            // Any exception while processing a connect drops the host name and the nonce, so the
            // next launch connects again.
            case HSSRequest.CONNECT:
                // log out!
                this.mCUHostName = null;
                this.mAuthentManager.clearNonce();
            default:
                break;
            }
        }
        return error;
    }
    
    public void clearCookies()  {
        this.requestSettings.getCookieStore().clear();
        this.requestSettings.saveCookies();
    }

    @Override
    public void onRequestStarted(int reqId, String filePath) {
    }

    /**
     * Only the low 32 bits of pendingRequestId are compared with reqId. Callbacks for any other
     * request are ignored. Content is decrypted unless bit 59 marks the request as unencrypted.
     */
    @Override
    public void onRequestComplete(int reqId, byte[] content, String filePath, Header[] headers) {
    	// make sure its the current request that has returned
    	if ((pendingRequestId & 0xffffffffL) == reqId) {
            // if the request has been hss encrypted, we need to decrypt it before handling it
            HSSLog.d("HSSRequestManager", "new hss request received with content :\n");
            if (content != null && ((pendingRequestId & 0x800000000000000L) == 0)) {
    			// Response bodies are hex text of the CTR-encrypted data, decrypted with the salt
    			// of the request in flight.
    			content = HSSAuthentManager.cryptCtr(HSSUtils.parseHexString(new String(content)), this.salt);
		        if (content != null) {
                    try {
                        HSSLog.d("HSSRequestManager", "" + new String(content));
                    } catch (Exception e) {
                    }
		        }
            }

	        if (headers != null) {
	        	HSSLog.i("HSSRequestManager", "headers for this request were :");
	        	for (Header h : headers) {
	        		HSSLog.i("HSSRequestManager", "nname : " + h.getName() + " : " + h.getValue());
	        	}
	        }

            HSSStatusError error = processHeaders(headers, content);
            if ((pendingRequestId & 0x2000000000000000L) == 0x2000000000000000L) {
                // Type comes back from bits 32 to 39 of the packed id.
                HSSRequest req = new HSSRequest( (int) ((pendingRequestId & 0x000000FF00000000l) >>> 32 ));
                if (error == null) {
                    // if we do not have an error already, parse response
                    error = processHSSRequest(req, content);
                }

                // Connect failures only increase the count. launchAuthenticationProcedure fails
                // the queue once MAX_HSS_ERRORS is reached.
                if (error != null) {
                    lastError = error;
                    increaseHSSErrorCount();
                } 

                pendingRequestId = -1;
                scheduleLaunch();
            } else {
            	
	            // if updatePending is TRUE, a background update has been scheduled,
	            // we need to wait for success and check it
	            if (updatePending && pendingUpdate == null) {
	                // The request stays queued and is sent again after 500 ms while the update is
	                // still pending.
	                pendingRequestId = -1;
                    // retry a bit later
                    scheduleLaunchDelayed();
	                return;
	            }
	
	            ArrayList<HSSRequestListener> listeners = new ArrayList<HSSRequestListener>(requestListeners.values());
	            
	            // if HSSError occurred
	            if (error != null && error.type != 8) {
                    lastError = error;
                    increaseHSSErrorCount();
                } else {
                    // reset error counter
                    resetHSSErrorCount();                    
                    // serviceRequestQueue should not be empty here
                    ServiceRequest sreq = serviceRequestQueue.poll();
                    if (sreq == null) {
                        // no pending request -> we should not be here
                        return;
                    }

                    for (HSSRequestListener listener : listeners) {
                    	listener.onHSSRequestComplete(sreq.getRequestId(), content, sreq.getFilePath());
                    }
	            }

                // Cleared before scheduling so the next launch is not blocked by
                // hasPendingRequest.
                pendingRequestId = -1;
	        	// schedule new launch NOW
	        	scheduleLaunch();
            }
    	}
    }


    @Override
    public void onRequestError(int reqId, RequestErrors error, String message, byte[] content, Header[] headers) {

    	// make sure its the current request that has returned
    	if ((pendingRequestId & 0xffffffffL) == reqId) {
	        HSSLog.w("HSSRequestManager", "new hss request received, but in error :\n");
            // if the request has been hss encrypted, we need to decrypt it before handling it
            if (content != null && ((pendingRequestId & 0x800000000000000L) == 0)) {
                // As in onRequestComplete, the body of an unencrypted request is kept as it is.
                content = HSSAuthentManager.cryptCtr(HSSUtils.parseHexString(new String(content)), this.salt);
		        if (content != null) {
                    try {
                        HSSLog.d("HSSRequestManager", "" + new String(content));
                    } catch (Exception e) {
                    }
		        }
            }

	        if (headers != null) {
	        	HSSLog.i("HSSRequestManager", "headers for this request were :");
	        	for (Header h : headers) {
	        		HSSLog.i("HSSRequestManager", "nname : " + h.getName() + " : " + h.getValue());
	        	}
	        	
	        	// we want to process the headers even in error 
	        	processHeaders(headers, content);
	        }
                        
	        // A failed connect counts an error and goes straight back to the connect procedure.
	        // Once MAX_HSS_ERRORS is reached, that procedure fails the queue.
	        if ((pendingRequestId & 0x2000000000000000L) == 0x2000000000000000L) {
                increaseHSSErrorCount();
                // Error code 0 carries the transport error's ordinal as its detail.
                lastError = new HSSStatusError(0, 
                                                error.ordinal(), message);
                
                pendingRequestId = -1;
                handler.sendEmptyMessage(229401);
                return;
            } 

            // The queued request stays in place and is retried by the next launch until the error
            // count cancels the queue.
            pendingRequestId = -1;
            if (content != null) {
                // invalidate host name if we could not parse it
                if (!this.parseHostName(content)) {
                    mCUHostName = null;
                    this.mAuthentManager.clearNonce();
                }
            } else {
                mCUHostName = null;
                this.mAuthentManager.clearNonce();
            }
			lastError = new HSSStatusError(0,
					error.ordinal(), message);
			increaseHSSErrorCount();
			scheduleLaunch();
	        return;
    	}
    }

}
