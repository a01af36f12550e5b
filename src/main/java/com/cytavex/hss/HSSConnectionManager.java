package com.cytavex.hss;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import com.cytavex.hss.data.HSSError;
import com.cytavex.hss.listeners.HSSRequestListener;
import com.cytavex.hss.xml.IsAuthorizedNetworkHandler;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

/**
 * Connection Manager
 * 
 *         Singleton class that provides information about network state and
 *         manage network confirmations
 * 
 */
public class HSSConnectionManager implements HSSRequestListener {

	/**
	 * Names returned by getBearer, one for each CODE_CONNECTION_* value below.
	 */
	public static final String CONNECTION_OFF = "OFF";
	public static final String CONNECTION_GPRS = "GPRS";
	public static final String CONNECTION_EDGE = "EDGE";
	public static final String CONNECTION_3G = "3G";
	public static final String CONNECTION_LTE = "LTE";
	public static final String CONNECTION_WIFI = "WIFI";
	public static final String CONNECTION_WIMAX = "WIMAX";
	public static final String CONNECTION_ETHERNET = "ETH";
	public static final String CONNECTION_CDMA = "CDMA";
	public static final String CONNECTION_BLUETOOTH = "BTH";
	public static final String CONNECTION_OTHER = "OTH";
	
	/**
	 * Holds the application context, so the singleton never keeps an Activity alive.
	 */
	private Context context = null;

	// Support variables
	private ConnectivityManager connectivityManager = null;
	private WifiManager wifiManager = null;
	private TelephonyManager telephonyManager = null;
	private PowerManager powerManager = null;

	private WifiManager.WifiLock wifiLock = null;
	private PowerManager.WakeLock wakeLock = null;

	// HashMap containing bearer network confirmation
	private HashMap<Integer, Integer> confirmationByBearer = null;

	// HashMap containing wi-fi APs confirmation
	private HashMap<String, Integer> confirmationByWifiAp = null;

	// Device request factory
	private DeviceRequestBuilder requestFactory = null;

	// Network confirmation listeners
	private Set<ConnectionManagerListener> listeners = new HashSet<>();
	/**
	 * -1 means no confirmation request is in flight. Any other value is the id from
	 * HSSRequestManager.addServiceRequest.
	 */
	private int pendingRequestId = -1;

	/**
	 * Together with confirmingWifiBssid, this describes the network the pending request is about.
	 * Both are passed to every listener notification.
	 */
	private int confirmingBearerCode = -1;
	private String confirmingWifiBssid = null;

	// Network confirmation states
	public static final int NETWORK_CONFIRMED = 0;
	public static final int NETWORK_UNKNOWN = 1;
	public static final int NETWORK_FORBIDDEN = 2;

	// Bearers codes
	public static final int CODE_CONNECTION_OFF = 0;
	public static final int CODE_CONNECTION_GPRS = 1;
	public static final int CODE_CONNECTION_EDGE = 2;
	public static final int CODE_CONNECTION_3G = 3;
	public static final int CODE_CONNECTION_LTE = 4;
	public static final int CODE_CONNECTION_CDMA = 5;
	public static final int CODE_CONNECTION_WIFI = 6;
	public static final int CODE_CONNECTION_WIMAX = 7;
	public static final int CODE_CONNECTION_ETHERNET = 8;
	public static final int CODE_CONNECTION_BLUETOOTH = 9;
	public static final int CODE_CONNECTION_OTHER = 10;
	
	// Instance
	public static HSSConnectionManager sInstance = null;

	/**
	 * Stores the application context, so the singleton never keeps an Activity alive.
	 */
	private HSSConnectionManager(Context context) {
		this.context = context.getApplicationContext();
		this.connectivityManager = (ConnectivityManager) this.context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		this.telephonyManager = (TelephonyManager) this.context
				.getSystemService(Context.TELEPHONY_SERVICE);
		this.powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		this.wifiManager = (WifiManager) this.context
				.getSystemService(Context.WIFI_SERVICE);
		confirmationByBearer = new HashMap<>();
		confirmationByWifiAp = new HashMap<>();
		requestFactory = new DeviceRequestBuilder();
	}

	/**
	 * Returns null until initialize has run.
	 */
	synchronized static HSSConnectionManager getInstance() {
		return sInstance;
	}

	/**
	 * Only the first call creates the instance. Contexts passed on later calls are ignored.
	 */
	static void initialize(Context context) {
		if (sInstance == null)
			sInstance = new HSSConnectionManager(context);
	}

	/**
	 * Get the current bearer
	 * 
	 * @return the HSS corresponding bearer
	 */
	public String getBearer() {
		// The default is the same text as CONNECTION_OTHER. Every code detectBearerCode can return
		// has a case below.
		String res = CONNECTION_OTHER;
		switch (detectBearerCode()) {
		case HSSConnectionManager.CODE_CONNECTION_OFF:
			res = HSSConnectionManager.CONNECTION_OFF;
			break;
		case HSSConnectionManager.CODE_CONNECTION_GPRS:
			res = HSSConnectionManager.CONNECTION_GPRS;
			break;
		case HSSConnectionManager.CODE_CONNECTION_EDGE:
			res = HSSConnectionManager.CONNECTION_EDGE;
			break;
		case HSSConnectionManager.CODE_CONNECTION_3G:
			res = HSSConnectionManager.CONNECTION_3G;
			break;
		case HSSConnectionManager.CODE_CONNECTION_LTE:
			res = HSSConnectionManager.CONNECTION_LTE;
			break;
		case HSSConnectionManager.CODE_CONNECTION_CDMA:
			res = HSSConnectionManager.CONNECTION_CDMA;
			break;
		case HSSConnectionManager.CODE_CONNECTION_WIFI:
			res = HSSConnectionManager.CONNECTION_WIFI;
			break;
		case HSSConnectionManager.CODE_CONNECTION_WIMAX:
			res = HSSConnectionManager.CONNECTION_WIMAX;
			break;
		case HSSConnectionManager.CODE_CONNECTION_BLUETOOTH:
			res = HSSConnectionManager.CONNECTION_BLUETOOTH;
			break;
		case HSSConnectionManager.CODE_CONNECTION_ETHERNET:
			res = HSSConnectionManager.CONNECTION_ETHERNET;
			break;
		case HSSConnectionManager.CODE_CONNECTION_OTHER:
			res = HSSConnectionManager.CONNECTION_OTHER;
			break;
		}
		return res;
	}

	/**
	 * Get the bearer HSS code
	 * 
	 * @return a HSS defined code representing the current bearer
	 */
	public int getBearerCode() {
		return detectBearerCode();
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	final int detectBearerCode() {
		// A missing or disconnected active network gives OFF. Mobile connections are refined by
		// the telephony network type, e.g. HSPA gives CODE_CONNECTION_3G (3). Unlisted types give
		// OTHER.
		int res = CODE_CONNECTION_OTHER;
		NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
		if (ni != null && ni.isConnected()) {
			if (ni.getType() == ConnectivityManager.TYPE_WIFI)
				res = CODE_CONNECTION_WIFI;
			else if (ni.getType() == ConnectivityManager.TYPE_WIMAX)
				res = CODE_CONNECTION_WIMAX;
			else if (ni.getType() == ConnectivityManager.TYPE_ETHERNET)
				res = CODE_CONNECTION_ETHERNET;
			else if (ni.getType() == ConnectivityManager.TYPE_BLUETOOTH)
				res = CODE_CONNECTION_BLUETOOTH;
			else if (ni.getType() == ConnectivityManager.TYPE_MOBILE) {
				switch (telephonyManager.getNetworkType()) {
				case TelephonyManager.NETWORK_TYPE_CDMA:
					res = CODE_CONNECTION_CDMA;
					break;

				case TelephonyManager.NETWORK_TYPE_GPRS:
					res = CODE_CONNECTION_GPRS;
					break;

				case TelephonyManager.NETWORK_TYPE_LTE:
					res = CODE_CONNECTION_LTE;
					break;

				case TelephonyManager.NETWORK_TYPE_UMTS:
				case TelephonyManager.NETWORK_TYPE_HSDPA:
				case TelephonyManager.NETWORK_TYPE_HSPA:
				case TelephonyManager.NETWORK_TYPE_HSPAP:
				case TelephonyManager.NETWORK_TYPE_HSUPA:
					res = CODE_CONNECTION_3G;
					break;

				case TelephonyManager.NETWORK_TYPE_EDGE:
					res = CODE_CONNECTION_EDGE;
					break;

				default:
					res = CODE_CONNECTION_OTHER;
					break;
				}
			} else
				res = CODE_CONNECTION_OTHER;
		} else
			res = CODE_CONNECTION_OFF;
		return res;
	}

	/**
	 * Test if the current connection is using Wi-Fi
	 * 
	 * @return true if the bearer is Wi-Fi, false if not
	 */
	public boolean isConnectedInWifi() {
		return getBearer().equals(CONNECTION_WIFI);
	}

	/**
	 * Test if the device currently has network connection of any type
	 * 
	 * @return true if the device has network connection of any type, false if
	 *         not
	 */
	public boolean isConnected() {
		NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
		return (ni != null && ni.isConnected());
	}

	/**
	 * Test if the device currently has mobile network connection
	 * 
	 * @return true if the device has mobile network connection, false if Wi-Fi
	 *         connection or no connection
	 */
	public boolean isConnectedInMobile() {
		boolean res = false;
		NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
		// Any active non-Wi-Fi connection counts, but only if telephony reports one of these
		// types. IDEN counts here even though detectBearerCode maps it to OTHER.
		if (ni != null && ni.isConnected()
				&& ni.getType() != ConnectivityManager.TYPE_WIFI) {
			switch (telephonyManager.getNetworkType()) {
			case TelephonyManager.NETWORK_TYPE_CDMA:
			case TelephonyManager.NETWORK_TYPE_GPRS:
			case TelephonyManager.NETWORK_TYPE_EDGE:
			case TelephonyManager.NETWORK_TYPE_IDEN:
			case TelephonyManager.NETWORK_TYPE_UMTS:
			case TelephonyManager.NETWORK_TYPE_HSDPA:
			case TelephonyManager.NETWORK_TYPE_HSPA:
			case TelephonyManager.NETWORK_TYPE_HSPAP:
			case TelephonyManager.NETWORK_TYPE_HSUPA:
			case TelephonyManager.NETWORK_TYPE_LTE:
				res = true;
				break;
			}
		}
		return res;
	}

	private String getCurrentBssid() {
		// Null when there is no connection info or no BSSID. Callers treat null as "cannot key a
		// Wi-Fi verdict".
		return (wifiManager.getConnectionInfo()==null || wifiManager.getConnectionInfo().getBSSID()==null)?null:String.valueOf(wifiManager.getConnectionInfo().getBSSID());
	}

	@SuppressLint("NewApi")
	final void acquireLocks() {
		// Both locks are created together, so testing wifiLock alone also covers wakeLock.
		if(wifiLock == null) {
			// WIFI_MODE_FULL_HIGH_PERF exists from API 12. Older versions fall back to
			// WIFI_MODE_FULL.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
				wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, context.getPackageName());
			else
				wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, context.getPackageName());
			wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, context.getPackageName());
		}

		// The isHeld checks keep repeated calls from stacking extra acquires on the locks.
		if(!wifiLock.isHeld())
			wifiLock.acquire();
		if(!wakeLock.isHeld())
			wakeLock.acquire();
	}

	final void releaseLocks() {
		if(wifiLock != null) {
			// Releases until nothing is held, so any count of earlier acquires is undone. Nulling
			// the fields makes the next acquireLocks build fresh locks.
			while(wifiLock.isHeld())
				wifiLock.release();
			wifiLock = null;
		}

		if(wakeLock != null) {
			while(wakeLock.isHeld())
				wakeLock.release();
			wakeLock = null;
		}
	}

	/**
	 * Test if the current network connection is confirmed
	 * 
	 * @return {@link #NETWORK_CONFIRMED} if the current network is confirmed, {@link #NETWORK_UNKNOWN} if we don't know if the current network is confirmed or not, {@link #NETWORK_FORBIDDEN} if we know using network confirmation mechanism that the network is not confirmed
	 */
	public int isCurrentNetworkConfirmed() {
		return isNetworkConfirmed(getBearerCode());
	}

	/**
	 * Test if an given network connection is confirmed
	 * @param bearerCode a bearer code like defined in {@link #CODE_CONNECTION_3G}, {@link #CODE_CONNECTION_CDMA}, {@link #CODE_CONNECTION_EDGE}, {@link #CODE_CONNECTION_ETHERNET}, {@link #CODE_CONNECTION_GPRS}, {@link #CODE_CONNECTION_LTE}, {@link #CODE_CONNECTION_OFF}, {@link #CODE_CONNECTION_OTHER}, {@link #CODE_CONNECTION_WIFI}
	 * @return {@link #NETWORK_CONFIRMED} if the given bearer is confirmed, {@link #NETWORK_UNKNOWN} if we don't know if the given bearer is confirmed or not, {@link #NETWORK_FORBIDDEN} if we know using network confirmation mechanism that the given bearer is not confirmed
	 */
	public int isNetworkConfirmed(int bearerCode)  {
		// Wi-Fi verdicts are kept per access point, not per bearer. So the WIFI code is answered
		// from the current BSSID.
		if(bearerCode == CODE_CONNECTION_WIFI)
			return isCurrentWifiAPConfirmed();
		else {
			Integer confirmed = confirmationByBearer.get(bearerCode);
			// A bearer that was never confirmed, or whose answer had no verdict, reports
			// NETWORK_UNKNOWN.
			return (confirmed==null)?NETWORK_UNKNOWN:confirmed;
		}
	}

	/**
	 * Test if the current network you're connected to in wifi is confirmed
	 * @return {@link #NETWORK_CONFIRMED} if the given bearer is confirmed, {@link #NETWORK_UNKNOWN} if we don't know if the given bearer is confirmed or not, {@link #NETWORK_FORBIDDEN} if we know using network confirmation mechanism that the given Wi-Fi AP (BSSID) is not confirmed
	 */
	public int isCurrentWifiAPConfirmed() {
		String bssid = getCurrentBssid();
		// With no BSSID there is no key to look up, so the state is UNKNOWN.
		if(bssid == null)
			return NETWORK_UNKNOWN;
		else {
			Integer confirmed = confirmationByWifiAp.get(bssid);
			return (confirmed==null)?NETWORK_UNKNOWN:confirmed;
		}
	}
	
	/**
	 * Register an Connection Manager Listener
	 * 
	 * @param listener
	 *            a {@link ConnectionManagerListener} to register
	 */
	public void registerListener(ConnectionManagerListener listener) {
		// The set is shared with notifyListeners, which copies it under the same lock.
		synchronized(listeners) {
			listeners.add(listener);
		}
	}

	/**
	 * Unregister an Connection Manager Listener
	 * 
	 * @param listener
	 *            a {@link ConnectionManagerListener} to unregister
	 */
	public void unregisterListener(ConnectionManagerListener listener) {
		synchronized(listeners) {
			listeners.remove(listener);
		}
	}

	/**
	 * Asks for network confirmation of the current network, will notify registered {@link ConnectionManagerListener}
	 */
	public synchronized void confirmCurrentNetwork() {
		// Only one confirmation runs at a time. Calls made while a request is pending do nothing;
		// callers learn the result through their listeners.
		if(pendingRequestId < 0) {
			confirmingBearerCode = getBearerCode();
			if(confirmingBearerCode == CODE_CONNECTION_WIFI) {
				confirmingWifiBssid = getCurrentBssid();
				// A Wi-Fi answer is stored by BSSID. Without one there is nothing to store it
				// under, so UNKNOWN is reported at once and no request is sent.
				if(confirmingWifiBssid == null) {
					notifyListeners(NETWORK_UNKNOWN);
					return;
				}
			} else
				confirmingWifiBssid = null;

			HSSRequestManager rm = HSSRequestManager.getInstance();
			// Registered before the request is queued, so its completion is delivered to this
			// object.
			rm.registerListener(this);

			pendingRequestId = rm.addServiceRequest(
					"IsNetworkConfirmed",
					null, requestFactory.buildIsAuthorizedNetworkRequest(),
					null);
		}
	}

	private void notifyListeners(int status) {
		ArrayList<ConnectionManagerListener> arrListeners;
		synchronized(listeners) {
			// Callbacks run on a copy, outside the lock. A listener may therefore register or
			// unregister from inside its callback.
			arrListeners = new ArrayList<>(listeners);
		}

		for(ConnectionManagerListener listener : arrListeners)
			listener.onNetworkConfirmationUpdate(confirmingBearerCode, confirmingWifiBssid, status);
	}

	@Override
	public void onHSSRequestComplete(int reqId, byte[] data, String filepath) {
		// Completions for every request of the shared request manager arrive here. Only the one
		// this manager issued is handled.
		if(pendingRequestId == reqId) {
			// Ensure that the connection didn't change since we asked for confirmation
			if(confirmingBearerCode == getBearerCode()) {
				// A pending Wi-Fi request always has a non-null confirmingWifiBssid, because
				// confirmCurrentNetwork returns early when the BSSID is null.
				if(confirmingBearerCode != CODE_CONNECTION_WIFI || (confirmingWifiBssid.equals(getCurrentBssid()))) {
					SAXParserFactory spFactory = SAXParserFactory.newInstance();
					try {
						// Do not resolve external entities from the server response
						spFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
						spFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
						SAXParser sp = spFactory.newSAXParser();
						IsAuthorizedNetworkHandler handler = new IsAuthorizedNetworkHandler();
						sp.parse(new ByteArrayInputStream(data), handler);

						// Null means the response held no verdict. It is reported as UNKNOWN and
						// nothing is cached, so a later confirmation asks again.
						Boolean confirmed = handler.isConfirmed();
						if(confirmed != null) {
							// Wi-Fi verdicts are keyed by BSSID and other bearers by code,
							// matching how isNetworkConfirmed reads them back.
							if(confirmingBearerCode == CODE_CONNECTION_WIFI)
								confirmationByWifiAp.put(confirmingWifiBssid, (confirmed.booleanValue())?NETWORK_CONFIRMED:NETWORK_FORBIDDEN);
							else
								confirmationByBearer.put(confirmingBearerCode, (confirmed.booleanValue())?NETWORK_CONFIRMED:NETWORK_FORBIDDEN);
							
							// Unregisters and clears the pending id before notifying, so a
							// listener can start a new confirmation from its callback.
							HSSRequestManager.getInstance().unregisterListener(HSSConnectionManager.this);
							pendingRequestId = -1;
							notifyListeners((confirmed.booleanValue())?NETWORK_CONFIRMED:NETWORK_FORBIDDEN);
						} else {
							HSSRequestManager.getInstance().unregisterListener(HSSConnectionManager.this);
							pendingRequestId = -1;
							notifyListeners(NETWORK_UNKNOWN);
						}
					} catch (Exception e) {
						e.printStackTrace();
						// Any parse failure is treated like a response without a verdict.
						pendingRequestId = -1;
						HSSRequestManager.getInstance().unregisterListener(HSSConnectionManager.this);
						notifyListeners(NETWORK_UNKNOWN);
					}
				}
			}
			// the network changed since the request: its answer is not kept
			if(pendingRequestId == reqId) {
				pendingRequestId = -1;
				HSSRequestManager.getInstance().unregisterListener(this);
				notifyListeners(NETWORK_UNKNOWN);
			}
		}
	}

	@Override
	public void onHSSRequestError(int reqId, HSSError error) {
		if(pendingRequestId == reqId) {
			// Request errors report UNKNOWN and leave cached verdicts untouched.
			pendingRequestId = -1;
			HSSRequestManager.getInstance().unregisterListener(this);
			notifyListeners(NETWORK_UNKNOWN);
		}
	}
	
	/**
	 * Connection Manager listener
	 */
	public static interface ConnectionManagerListener {

		/**
		 * Called every time a network confirmation status is updated
		 * 
		 * @param bearerCode an HSS bearer code like defined in {@link #CODE_CONNECTION_3G}, {@link #CODE_CONNECTION_CDMA}, {@link #CODE_CONNECTION_EDGE}, {@link #CODE_CONNECTION_ETHERNET}, {@link #CODE_CONNECTION_GPRS}, {@link #CODE_CONNECTION_LTE}, {@link #CODE_CONNECTION_OFF}, {@link #CODE_CONNECTION_OTHER}, {@link #CODE_CONNECTION_WIFI}
		 * @param bssid if you're connected to a WiFi AP, contains it's BSSID , null otherwise
		 * @param status a network status like defined in {@link #NETWORK_CONFIRMED}, {@link #NETWORK_UNKNOWN}, {@link #NETWORK_FORBIDDEN}
		 */
		public void onNetworkConfirmationUpdate(int bearerCode, String bssid, int status);
	}
}
