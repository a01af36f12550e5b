/*
 * Turns app calls into parameter maps, queues them on the shared HSSRequestManager, and routes
 * each finished or failed request back to registered listeners by the int id that
 * addServiceRequest returns. Catalog, register, activate, deactivate and deactivate-and-activate
 * each use a single id slot, which holds -1 when idle, so only one of each kind can be pending.
 * Token, heartbeat and the five data operations keep id-keyed maps, which let many requests be in
 * flight at once. The inner RequestListener receives every outcome. It clears the slot or map
 * entry and parses the newline-separated text answer, whose first line is a status such as "ok" or
 * "E<code>". It then notifies copies of the listener maps.
 */
package com.cytavex.hss;

import android.text.TextUtils;

import com.cytavex.hss.data.HSSError;
import com.cytavex.hss.data.Movie;
import com.cytavex.hss.exceptions.DeviceIdUnavailableException;
import com.cytavex.hss.listeners.HSSRequestListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class HSSServiceManager
{
	/**
	 * Values a caller may pass as deviceType to registerDeviceForUser, which sends that argument
	 * as "device-type" only when it is non-empty.
	 */
	public static final String DEVICE_TYPE_CONNECTED_TV = "CONNECTED_TV";
	public static final String DEVICE_TYPE_PHONE_TAB = "PHONE_TAB";
	public static final String DEVICE_TYPE_CONSOLE = "CONSOLE";

	/**
	 * Codes to compare with the errorCode listeners receive. In the register, activate,
	 * deactivate, heartbeat and data paths, a status line not starting with "E" yields 0, and "E0"
	 * is turned into -1 so it cannot look like success.
	 */
	public static final int CODE_SUCCESS = 0;
	public static final int CODE_GEOBLOCKED = 9;
	public static final int CODE_DEVICE_NEED_RIGHT_ACCESS_SERVICE = 110;
	public static final int CODE_DEVICE_NEED_RIGHT_LIVE_STREAM = 111;

	/**
	 * Created on the first getInstance call and reused after that.
	 */
	static private HSSServiceManager instance = null;

	private HSSRequestManager requestManager = null;
	/**
	 * Request id to content id, so the token answer can be reported with the cid it was asked for.
	 * The entry is removed on completion or error.
	 */
	private HashMap<Integer, String> tokenRequests = new HashMap<Integer, String>();
	/**
	 * Request id to the send time that doHeartBeat returned, so callers can match
	 * onHeartBitComplete to their call.
	 */
	private HashMap<Integer, Long> heartBeatRequests = new HashMap<Integer, Long>();
	/**
	 * Request id to {path, offset, limit}. dataRequestDone casts elements 1 and 2 back to Integer,
	 * so this order must stay.
	 */
	private HashMap<Integer, Object[]> dataListRequests = new HashMap<Integer, Object[]>();
	/**
	 * Request id to the path of a pending append, read, write or unlink, in these four maps. The
	 * path is reported back to data listeners.
	 */
	private HashMap<Integer, String> dataAppendRequests = new HashMap<Integer, String>();
	private HashMap<Integer, String> dataReadRequests = new HashMap<Integer, String>();
	private HashMap<Integer, String> dataWriteRequests = new HashMap<Integer, String>();
	private HashMap<Integer, String> dataUnlinkRequests = new HashMap<Integer, String>();
	/**
	 * The listener is its own key, so registering it twice keeps one entry and one unregister
	 * removes it.
	 */
	private HashMap<HSSServiceListener, HSSServiceListener> listeners = new HashMap<HSSServiceListener, HSSServiceListener>();
	private HashMap<HSSServiceDataListener, HSSServiceDataListener> dataListeners= new HashMap<HSSServiceDataListener, HSSServiceDataListener>();
	/**
	 * The one object registered with the request manager. It receives the outcome of every request
	 * this class sends.
	 */
	private RequestListener requestListener = new RequestListener();

	/**
	 * Pending request id per single-slot operation, or -1 when idle. Each slot is set from the
	 * returned id when the request is sent and is reset to -1 before any listener is called. The
	 * register and activate/deactivate methods throw IllegalStateException while their slot is
	 * set.
	 */
	private int registerDeviceRequestId = -1;
	private int catalogRequestId = -1;
	private int activateDeviceRequestId = -1;
	/**
	 * The right sent with the latest activate request. The reply does not carry it, so it is
	 * handed back to listeners here. It is overwritten only by the next activate call.
	 */
	private String activateRight = null;
	private int deactivateDeviceRequestId = -1;
	private String deactivateRight = null;
	private int deactivateAndActivateRequestId = -1;
	private String deactivateAndActivateRight = null;

	private HSSServiceManager() {
		// Registering here means every outcome reaches RequestListener as soon as the singleton
		// exists.
		requestManager = HSSRequestManager.getInstance();
		requestManager.registerListener(requestListener);
	}

	public static HSSServiceManager getInstance()
	{
		// Creates the instance on first use. After that, every call returns the same instance.
		if (instance == null) {
			instance = new HSSServiceManager();
		}
		
		return instance;
	}
	
	public void registerListener(HSSServiceListener listener)
	{		
		// A listener registered during a callback is not called for the outcome being delivered,
		// because each delivery loops over a copy of the map.
		listeners.put(listener, listener);
	}
	
	public void unregisterListener(HSSServiceListener listener)
	{
		listeners.remove(listener);
	}
	
	public void registerDataListener(HSSServiceDataListener listener)
	{		
		dataListeners.put(listener, listener);
	}
	
	public void unregisterDataListener(HSSServiceDataListener listener)
	{
		dataListeners.remove(listener);
	}
	
	/**
	 * Get the list of items for the given path
	 */
	public void dataListForPath(String path, int offset, int limit)
	{
		// A null path throws before anything is queued. Offset and limit are not checked and are
		// sent as decimal strings.
		if (path == null) throw new IllegalArgumentException();


		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("e", "data");
		parameters.put("m", "data");
		parameters.put("x", "list");
		parameters.put("offset", String.valueOf(offset));
		parameters.put("limit", String.valueOf(limit));
		parameters.put("path", path);
				
		int requestId;
		
		// The send and the put happen under the map's lock. dataRequestDone takes the same lock,
		// so a completion handled on another thread cannot look up the id before it is stored.
		synchronized (dataListRequests) {
			requestId = requestManager.addServiceRequest("data_list", "play/tsr", null, parameters, null, null);
			// Boxed as Integer here, which is what dataRequestDone casts back to.
			Object[] args = new Object[]{path, offset, limit};
			dataListRequests.put(requestId, args);
		}
	}
	
	public void dataListForPath(String path)
	{
		// Lists from offset 0 and passes -1 as the limit, as it stands.
		dataListForPath(path, 0, -1);
	}

	public void dataUnlink(String path)
	{
		// The result comes back through onDataUnlinkResult with the path and the parsed status
		// code.
		if (path == null) throw new IllegalArgumentException();


		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("e", "data");
		parameters.put("m", "data");
		parameters.put("x", "unlink");
		parameters.put("format", "text");
		parameters.put("path", path);
		
		int requestId;
		
		synchronized (dataUnlinkRequests) {
			requestId = requestManager.addServiceRequest("data_unlink", "play/tsr", null, parameters, null, null);			
			dataUnlinkRequests.put(requestId, path);
		}
	}
	
	public void dataRead(String path)
	{
		// On success, onDataRead receives the answer's lines after the status line, rejoined with
		// "\n".
		if (path == null) throw new IllegalArgumentException();


		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("e", "data");
		parameters.put("m", "data");
		parameters.put("x", "get");
		parameters.put("format", "text");
		parameters.put("path", path);
		
		
		int requestId;
		
		synchronized (dataReadRequests) {			
			requestId = requestManager.addServiceRequest("data_read", "play/tsr", null, parameters, null, null);
			dataReadRequests.put(requestId, path);
		}
	}
	
	public void dataWrite(String path, String value)
	{
		// Both arguments are required. The value travels as the request body, not as a parameter.
		if (path == null || value == null) throw new IllegalArgumentException();
		
		
		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("e", "data");
		parameters.put("m", "data");
		parameters.put("x", "put");
		parameters.put("format", "text");
		parameters.put("path", path);
		
		
		int requestId;
		
		synchronized (dataWriteRequests) {			
			// The body is the value's bytes in the platform default charset. The map keeps only
			// the path, which is all onDataWrite reports.
			requestId = requestManager.addServiceRequest("data_write", "play/tsr", value.getBytes(), parameters, null, null);
			dataWriteRequests.put(requestId, path);
		}
	}
	
	public void dataAppend(String path, String value)
	{
		// Same as dataWrite, except for the "append" operation and the onDataAppend callback.
		if (path == null || value == null) throw new IllegalArgumentException();


		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("e", "data");
		parameters.put("m", "data");
		parameters.put("x", "append");
		parameters.put("format", "text");
		parameters.put("path", path);
		
		int requestId;
		
		synchronized (dataAppendRequests) {			
			requestId = requestManager.addServiceRequest("data_append", "play/tsr", value.getBytes(), parameters, null, null);
			dataAppendRequests.put(requestId, path);
		}
	}
		
	public void getCatalog()
	{		
		// While a catalog request is pending, this returns without sending. Every listener gets
		// the one answer when it arrives.
		if (catalogRequestId < 0) {
			HashMap<String, String> parameters = new HashMap<String, String>();
			
			parameters.put("e", "play");
			parameters.put("m", "catalog");
				
			catalogRequestId = requestManager.addServiceRequest("token", "play/tsr", null, parameters, null, null);
		}
	}
	
	public void getTokenForContent(String cid, String productId, String firstName, String lastName, String email, String company, HashMap<String, String> extra)
	{
		// The cid is sent as "c" without a null check. The optional user fields are added only
		// when non-empty.
		HashMap<String, String> parameters = new HashMap<String, String>();
		
		parameters.put("e", "play");
		parameters.put("m", "token");
		
		parameters.put("c", cid);
		
		if (!TextUtils.isEmpty(productId)) {
			parameters.put("p", productId);
		}
		
		if (!TextUtils.isEmpty(firstName)) {
			parameters.put("user,name,first", firstName);
		}
		
		if (!TextUtils.isEmpty(lastName)) {
			parameters.put("user,name,last", lastName);
		}
		
		if (!TextUtils.isEmpty(email)) {
			parameters.put("email", email);
		}
		
		if (!TextUtils.isEmpty(company)) {
			parameters.put("company", company);
		}
		
		if (extra != null) {
			// Extra entries are copied last, so they replace any key set above, including "e", "m"
			// and "c".
			for (String key : extra.keySet()) {
				parameters.put(key, extra.get(key));
			}
		}
		
		int requestId;
		synchronized (tokenRequests) {
			requestId = requestManager.addServiceRequest("token", "play/tsr", null, parameters, null, null);
			// The cid is stored as passed, even if it is null. A null cid cannot be matched in the
			// completion handlers, which treat a null lookup as "not a token request".
			tokenRequests.put(requestId, cid);
		}
	}
	
	public long doHeartBeat(String userI, String right)
	{
		// Uses this device's id from HSSAuthentManager.
		return doHeartBeat(userI, right, null);
	}
	
	public long doHeartBeat(String userI, String right, String aOverride)
	{
		HashMap<String, String> parameters = new HashMap<String, String>();
		
		parameters.put("e", "redline");
		parameters.put("m", "heartbeat-right");

		try {
			// If the device id is unavailable, the stack trace is printed and the heartbeat is
			// still sent, without "device-a".
			parameters.put("device-a", aOverride == null ? HSSAuthentManager.getInstance().getDeviceId() : aOverride);
		} catch (DeviceIdUnavailableException e) {
			e.printStackTrace();
		}
		
		if (!TextUtils.isEmpty(userI))
			parameters.put("user-i", userI);
		
		if (!TextUtils.isEmpty(right))
			parameters.put("right", right);
		
		int requestId;
		// Taken before the lock and returned to the caller. Two heartbeats sent in the same
		// millisecond get equal timestamps, so listeners cannot tell them apart.
		long timeStamp = System.currentTimeMillis();
		synchronized (heartBeatRequests) {
			// Unlike the other requests, this uses the seven-argument overload with
			// MODE_ENCRYPT_NONE and the "redline/clear" route.
			requestId = requestManager.addServiceRequest("heartbit-right", "redline/clear", null, parameters, null, null, HSSRequestManager.MODE_ENCRYPT_NONE);
			heartBeatRequests.put(requestId, timeStamp);
		}
		
		return timeStamp;
	}
	
	public void registerDeviceForUser(String userI, String deviceName, String deviceType) throws IllegalStateException, DeviceIdUnavailableException
	{
		// Uses the device id and device info from HSSAuthentManager.
		registerDeviceForUser(userI, deviceName,deviceType,null, null);

	}
	

    public void registerDeviceForUser(String userI, String deviceName, String deviceType,String aOverride, String romOverride) throws IllegalStateException, DeviceIdUnavailableException
	{
		// A null user id or a pending register request throws before any device lookups.
		if (userI == null) throw new IllegalArgumentException("User ID cannot be null");
		if (registerDeviceRequestId >= 0) throw new IllegalStateException("A register device request is already running");
			
	
		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("e", "redline");
		parameters.put("m", "set");
		parameters.put("user-i", userI);
		// These HSSAuthentManager lookups may throw DeviceIdUnavailableException, which propagates
		// to the caller.
		parameters.put("device-a", aOverride == null ? HSSAuthentManager.getInstance().getDeviceId() : aOverride);
		parameters.put("device-rom-id", romOverride == null ? HSSAuthentManager.getInstance().getDeviceInfo() : romOverride);
		parameters.put("device-id", HSSAuthentManager.getInstance().getRawDeviceId());
		if (deviceName != null && deviceName.length() > 0)
			parameters.put("device-user-name", deviceName);
		if (deviceType != null && deviceType.length() > 0)
			parameters.put("device-type", deviceType);
		
		
		// The slot is assigned only after every parameter has been built. An exception above
		// leaves no request marked pending, so the call can be retried.
		registerDeviceRequestId = requestManager.addServiceRequest("register-device", "redline/tsr", null, parameters, null, null);
	}

	public void activateDeviceForUserAndRight(String userI, String right) throws DeviceIdUnavailableException, IllegalStateException
	{
		// Activates for this device's id.
		activateDeviceForUserAndRight(userI, right, null);
	}

	public void activateDeviceForUserAndRight(String userI, String right, String aOverride) throws DeviceIdUnavailableException, IllegalStateException
	{
		if (userI == null) throw new IllegalArgumentException("User ID cannot be null");
		if (right == null) throw new IllegalArgumentException("right cannot be null");
		// The checks run before activateRight is changed, so a rejected call leaves the pending
		// request's right intact.
		if (activateDeviceRequestId >= 0) throw new IllegalStateException("An activate device request is already running");


		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("e", "redline");
		parameters.put("m", "acquire-right");
		parameters.put("user-i", userI);
		parameters.put("device-a", aOverride == null ? HSSAuthentManager.getInstance().getDeviceId() : aOverride);
		parameters.put("right", right);

		// Set before sending, so the outcome can report the right even if the answer comes back at
		// once.
		activateRight = right;
		activateDeviceRequestId = requestManager.addServiceRequest("activate-device", "redline/tsr", null, parameters, null, null);
	}

	public void deactivateDeviceForUserAndRight(String userI, String right, String aToDeactivate) throws DeviceIdUnavailableException, IllegalStateException
	{
		if (userI == null) throw new IllegalArgumentException("User ID cannot be null");
		if (right == null) throw new IllegalArgumentException("right cannot be null");
		if (aToDeactivate == null) throw new IllegalArgumentException("aToDeactivate cannot be null");
		// The device released is the one named by aToDeactivate, not this device. The right is
		// kept in deactivateRight for the callback.
		if (deactivateDeviceRequestId >= 0) throw new IllegalStateException("A deactivate device request is already running");

		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("e", "redline");
		parameters.put("m", "release-right");
		parameters.put("user-i", userI);
		parameters.put("device-a", aToDeactivate);
		parameters.put("right", right);

		deactivateRight = right;
		deactivateDeviceRequestId = requestManager.addServiceRequest("deactivate-device", "redline/tsr", null, parameters, null, null);
	}

	public void deactivateDeviceAndActivateForUserAndRight(String userI, String right, String aToDeactivate) throws DeviceIdUnavailableException, IllegalStateException
	{
		if (userI == null) throw new IllegalArgumentException("User ID cannot be null");
		if (right == null) throw new IllegalArgumentException("right cannot be null");
		if (aToDeactivate == null) throw new IllegalArgumentException("aToDeactivate cannot be null");
		// This slot is separate from the activate and deactivate slots, so all three kinds can be
		// pending together.
		if (deactivateAndActivateRequestId >= 0) throw new IllegalStateException("A deactivate device request is already running");

		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("e", "redline");
		parameters.put("m", "release-acquire-right");
		parameters.put("user-i", userI);
		parameters.put("device-a", aToDeactivate);
		// Sends this device's own id alongside the device being released. This lookup can throw
		// DeviceIdUnavailableException before the slot is set.
		parameters.put("device-a-to-acquire", HSSAuthentManager.getInstance().getDeviceId());
		parameters.put("right", right);

		deactivateAndActivateRight = right;
		deactivateAndActivateRequestId = requestManager.addServiceRequest("deactivate-activate-device", "redline/tsr", null, parameters, null, null);
	}
	
	/**
	 * Receives every request outcome from HSSRequestManager. It tests the single-slot ids first,
	 * then the token and heartbeat maps, then the data requests'. An id that matches nothing is
	 * ignored.
	 */
	private final class RequestListener implements HSSRequestListener
	{
		/**
		 * Receives the response body in data. The five slot ids are tested first. The else branch
		 * handles the token and heartbeat maps and then the data requests.
		 */
		@Override
		public final void onHSSRequestComplete(int reqId, byte[] data, String filePath)
		{
			if (catalogRequestId == reqId) {
				// Reset before parsing, so a listener may call getCatalog again from its callback.
				catalogRequestId = -1;
				try {					
					// Decoded with the platform default charset. If data is null, the exception
					// lands in the outer catch, and listeners get an INTERNAL_ERROR "Parsing
					// error".
					String[] lines = new String(data).split("\n");
					ArrayList<Movie> movies = new ArrayList<Movie>();
					
					
					// Success needs a first line equal to "ok", ignoring case but not trimmed,
					// plus a header line. For example, "E9" gives code 9 and the message "error
					// from server: E9", while "E0" keeps code 0 here.
					if (lines.length < 2 || !lines[0].equalsIgnoreCase("ok")) {
						int errorCode = 0;
						String errorMsg = "";
						
						if (lines.length > 0) {
							// error status line looks like "E<code>"
							if (lines[0].startsWith("E")) {
								try {
									errorCode = Integer.parseInt(lines[0].substring(1), 10);
								} catch (Exception e) {
								}
							}
							
							errorMsg = lines[0];
						}
						
						// Copying lets listeners register or unregister during the callback. The
						// per-listener try keeps one failing listener from stopping the rest.
						ArrayList<HSSServiceListener> tmpListeners = new ArrayList<HSSServiceListener>(listeners.values());
				        for (final HSSServiceListener listener : tmpListeners)
						{
							try {
								listener.onCatalogReceived(null, new HSSError(HSSError.SERVER_ERROR, errorCode, "error from server: " + errorMsg));
							}
							catch (Exception e) {}
						}
						return;
					}
					
					// second line holds the column names, each following line one movie
					String[] keys = lines[1].split(";");					
					// Each line from the third on becomes one Movie. Fields past the number of
					// keys are ignored.
					for (int i = 2; i < lines.length; i++) {
						HashMap<String, String> map = new HashMap<String, String>();
						// Splits on ";" not preceded by a backslash, and -1 keeps trailing empty
						// fields. For example, with keys "id;title", the line "7;A\;B" gives id=7
						// and title=A;B. A row with fewer fields than keys throws, and the whole
						// catalog is then reported as a parsing error.
						String[] values = lines[i].split("(?<!\\\\);", -1);
						for (int j = 0; j < keys.length; j++) {
							map.put(keys[j], values[j].replace("\\;", ";"));
						}
								
						movies.add(new Movie(map));
					}
					
					ArrayList<HSSServiceListener> tmpListeners = new ArrayList<HSSServiceListener>(listeners.values());
		            for (final HSSServiceListener listener : tmpListeners)
					{
						try {
							listener.onCatalogReceived(movies, null);
						}
						catch (Exception e) {}
					}
				} catch (Exception e) {
					ArrayList<HSSServiceListener> tmpListeners = new ArrayList<HSSServiceListener>(listeners.values());
		            for (final HSSServiceListener listener : tmpListeners)
					{
						try {
							listener.onCatalogReceived(null, new HSSError(HSSError.INTERNAL_ERROR, 0, "Parsing error"));
						}
						catch (Exception ex) {}
					}
				}
			}
			else if (registerDeviceRequestId == reqId)
			{
				// Cleared first, so a listener can start a new registration from its callback.
				registerDeviceRequestId = -1;
				
				try {
					int errorCode = 0;
					String[] lines = new String(data).split("\n");
					// String.split drops trailing empty strings, so this branch is reached when
					// the body holds nothing but newlines. An empty body still gives one empty
					// line.
					if (lines.length <= 0) {
						ArrayList<HSSServiceListener> tmpListeners = new ArrayList<HSSServiceListener>(listeners.values());
			            for (final HSSServiceListener listener : tmpListeners)
						{
							try {
								listener.onRegisterDeviceResult(-1, new HSSError(HSSError.SERVER_ERROR, errorCode, "No response status"));
							}
							catch (Exception e) {}
						}
					} else {
						if (lines.length > 0) {
							// "E110" gives 110 (CODE_DEVICE_NEED_RIGHT_ACCESS_SERVICE) and "E0"
							// gives -1. Text after E that is not a number, or a first line not
							// starting with E, leaves 0.
							if (lines[0].startsWith("E")) {
								try {
									errorCode = Integer.parseInt(lines[0].substring(1), 10);
									errorCode = (errorCode == 0) ? -1 : errorCode;
								} catch (Exception e) {
								}
							}
						}
						
						ArrayList<HSSServiceListener> tmpListeners = new ArrayList<HSSServiceListener>(listeners.values());
						for (final HSSServiceListener l : tmpListeners) {
							try {
								// On an answered request, the error argument is null even when the
								// code is non-zero. Server failures arrive through the code alone.
								l.onRegisterDeviceResult(errorCode, null);
							}
							catch (Exception e) {}
						}
					}
				} catch (Exception e) {
					ArrayList<HSSServiceListener> tmpListeners = new ArrayList<HSSServiceListener>(listeners.values());
		            for (final HSSServiceListener listener : tmpListeners)
					{
						try {
							listener.onRegisterDeviceResult(-1, new HSSError(HSSError.INTERNAL_ERROR, 0, "Parsing error"));
						}
						catch (Exception ex) {}
					}
				}
			}
			else if (activateDeviceRequestId == reqId)
			{
				// Like registration, but the lines after the status line are also passed on.
				activateDeviceRequestId = -1;

				try {
					int httpStatus = 0;
					int errorCode = 0;
					String[] lines = new String(data).split("\n");
					if (lines.length <= 0) {
						ArrayList<HSSServiceListener> tmpListeners = new ArrayList<HSSServiceListener>(listeners.values());
						for (final HSSServiceListener listener : tmpListeners) {
							try {
								listener.onActivateDeviceResult(-1, new HSSError(HSSError.SERVER_ERROR, 0, "No response status"), null, activateRight);
							} catch (Exception e) {
							}
						}
					} else {
						if (lines.length > 0) {
							if (lines[0].startsWith("E")) {
								try {
									// Parsed the same way as in registration, for example "E111"
									// gives 111 and "E0" gives -1.
									httpStatus = Integer.parseInt(lines[0].substring(1), 10);
									errorCode = (httpStatus == 0) ? -1 : httpStatus;
								} catch (Exception e) {
								}
							}
						}

						ArrayList<HSSServiceListener> tmpListeners = new ArrayList<HSSServiceListener>(listeners.values());
						for (final HSSServiceListener l : tmpListeners) {
							try {
								// For "E111\nx\ny", listeners get code 111 and ["x","y"]. A status
								// line alone gives null.
								l.onActivateDeviceResult(errorCode, null, lines.length > 1 ? stripFirstLine(lines) : null, activateRight);
							} catch (Exception e) {
							}
						}
					}
				} catch (Exception e) {
					ArrayList<HSSServiceListener> tmpListeners = new ArrayList<HSSServiceListener>(listeners.values());
					for (final HSSServiceListener listener : tmpListeners) {
						try {
							listener.onActivateDeviceResult(-1, new HSSError(HSSError.INTERNAL_ERROR, 0, "Parsing error"), null, activateRight);
						} catch (Exception ignored) {
						}
					}
				}
			}
			else if (deactivateAndActivateRequestId == reqId)
			{
				// The same parsing as activation, reported through
				// onDeactivateAndActivateDeviceResult with deactivateAndActivateRight.
				deactivateAndActivateRequestId = -1;

				try {
					int httpStatus = 0;
					int errorCode = 0;
					String[] lines = new String(data).split("\n");
					if (lines.length <= 0) {
						ArrayList<HSSServiceListener> tmpListeners = new ArrayList<HSSServiceListener>(listeners.values());
						for (final HSSServiceListener listener : tmpListeners) {
							try {
								listener.onDeactivateAndActivateDeviceResult(-1, new HSSError(HSSError.SERVER_ERROR, 0, "No response status"), null, deactivateAndActivateRight);
							} catch (Exception e) {
							}
						}
					} else {
						if (lines.length > 0) {
							if (lines[0].startsWith("E")) {
								try {
									httpStatus = Integer.parseInt(lines[0].substring(1), 10);
									errorCode = (httpStatus == 0) ? -1 : httpStatus;
								} catch (Exception e) {
								}
							}
						}

						ArrayList<HSSServiceListener> tmpListeners = new ArrayList<HSSServiceListener>(listeners.values());
						for (final HSSServiceListener l : tmpListeners) {
							try {
								l.onDeactivateAndActivateDeviceResult(errorCode, null, lines.length > 1 ? stripFirstLine(lines) : null, deactivateAndActivateRight);
							} catch (Exception e) {
							}
						}
					}
				} catch (Exception e) {
					ArrayList<HSSServiceListener> tmpListeners = new ArrayList<HSSServiceListener>(listeners.values());
					for (final HSSServiceListener listener : tmpListeners) {
						try {
							listener.onDeactivateAndActivateDeviceResult(-1, new HSSError(HSSError.INTERNAL_ERROR, 0, "Parsing error"), null, deactivateAndActivateRight);
						} catch (Exception ignored) {
						}
					}
				}
			}
			else if (deactivateDeviceRequestId == reqId)
			{
				// The same status parsing as registration. No payload lines are passed on, only
				// the code and deactivateRight.
				deactivateDeviceRequestId = -1;

				try {
					int errorCode = 0;
					String[] lines = new String(data).split("\n");
					if (lines.length <= 0) {
						ArrayList<HSSServiceListener> tmpListeners = new ArrayList<HSSServiceListener>(listeners.values());
						for (final HSSServiceListener listener : tmpListeners) {
							try {
								listener.onDeactivateDeviceResult(-1, new HSSError(HSSError.SERVER_ERROR, 0, "No response status"), deactivateRight);
							} catch (Exception e) {
							}
						}
					} else {
						if (lines.length > 0) {
							if (lines[0].startsWith("E")) {
								try {
									errorCode = Integer.parseInt(lines[0].substring(1), 10);
									errorCode = (errorCode == 0) ? -1 : errorCode;
								} catch (Exception e) {
								}
							}
						}

						ArrayList<HSSServiceListener> tmpListeners = new ArrayList<HSSServiceListener>(listeners.values());
						for (final HSSServiceListener listener : tmpListeners) {
							try {
								listener.onDeactivateDeviceResult(errorCode, null, deactivateRight);
							} catch (Exception e) {
							}
						}
					}
				} catch (Exception e) {
					ArrayList<HSSServiceListener> tmpListeners = new ArrayList<HSSServiceListener>(listeners.values());
					for (final HSSServiceListener listener : tmpListeners) {
						try {
							listener.onDeactivateDeviceResult(-1, new HSSError(HSSError.INTERNAL_ERROR, 0, "Parsing error"), deactivateRight);
						} catch (Exception ignored) {
						}
					}
				}
			}
			else
			{
				// Each lookup removes the id, so a request is reported once. An id found in
				// neither map falls through to the data requests.
				String cid = null;
				synchronized (tokenRequests) {
					if (tokenRequests.containsKey(reqId)) {
						cid = tokenRequests.remove(reqId);
					}
				}
				
				Long timestamp = null;
				synchronized (heartBeatRequests) {
					if (heartBeatRequests.containsKey(reqId)) {
						timestamp = heartBeatRequests.remove(reqId);
					}
				}
				
				if (cid != null) {
					String[] lines = null;
					try {						
						lines = new String(data).split("\n");
						
						// The token answer needs "ok" as the first line, trimmed and ignoring
						// case, and the token on the second line.
						if (lines.length < 2 || !"ok".equalsIgnoreCase(lines[0].trim())) {
							int errorCode = 0;
							
							if (lines.length > 0) {
								try {
									// Parses everything after the first character, without
									// checking for "E". "E42" gives 42, while a lone "ok" line
									// leaves 0 because "k" is not a number.
									errorCode = Integer.parseInt(lines[0].substring(1));
								} catch (Exception e) {
								}
							}
							
							ArrayList<HSSServiceListener> tmpListeners = new ArrayList<HSSServiceListener>(listeners.values());
				            for (final HSSServiceListener listener : tmpListeners)
							{
								try {
									listener.onHSSTokenReceived(cid, null, new HSSError(HSSError.SERVER_ERROR, errorCode, "Wrong response status : " + ((lines != null) ? lines[0] : "no response status")));
								}
								catch (Exception e) {}
							}
							// Skips the success delivery below after the error has been reported.
							return;
						}
						
						ArrayList<HSSServiceListener> tmpListeners = new ArrayList<HSSServiceListener>(listeners.values());
			            for (final HSSServiceListener listener : tmpListeners)
						{
							try {
								// Only the second line is the token. Any further lines are
								// ignored.
								listener.onHSSTokenReceived(cid, lines[1], null);
							}
							catch (Exception e) {}
						}
					} catch (Exception e) {
						ArrayList<HSSServiceListener> tmpListeners = new ArrayList<HSSServiceListener>(listeners.values());
			            for (final HSSServiceListener listener : tmpListeners)
						{
							try {
								listener.onHSSTokenReceived(cid, null, new HSSError(HSSError.INTERNAL_ERROR, 0, "Parsing error"));
							} catch (Exception ex) {
							}
						}
					}
				}	
				else if (timestamp != null)
				{			
					try {
						int errorCode = 0;
						String[] lines = new String(data).split("\n");
						if (lines.length <= 0) {
							ArrayList<HSSServiceListener> tmpListeners = new ArrayList<HSSServiceListener>(listeners.values());
				            for (final HSSServiceListener listener : tmpListeners)
							{
								try {
									// The send timestamp stored by doHeartBeat identifies which
									// heartbeat this answer belongs to.
									listener.onHeartBitComplete(timestamp, -1, new HSSError(HSSError.SERVER_ERROR, errorCode, "No response status"), null);
								}
								catch (Exception e) {}
							}
						} else {
							if (lines.length > 0) {
								if (lines[0].startsWith("E")) {
									try {
										errorCode = Integer.parseInt(lines[0].substring(1), 10);
										errorCode = (errorCode == 0) ? -1 : errorCode;
									} catch (Exception e) {
									}
								}
							}

							ArrayList<HSSServiceListener> tmpListeners = new ArrayList<HSSServiceListener>(listeners.values());
							for (final HSSServiceListener l : tmpListeners) {
								try {
									// The code is parsed as in registration. Only the second line,
									// if any, is passed on.
									l.onHeartBitComplete(timestamp, errorCode, null,
											lines.length > 1 ? lines[1] : null);
								}
								catch (Exception e) {}
							}
						}
					} catch (Exception e) {
						ArrayList<HSSServiceListener> tmpListeners = new ArrayList<HSSServiceListener>(listeners.values());
			            for (final HSSServiceListener listener : tmpListeners)
						{
							try {
								listener.onHeartBitComplete(timestamp, -1, new HSSError(HSSError.INTERNAL_ERROR, 0, "Parsing error"), null);
							}
							catch (Exception ex) {}
						}
					}
				}
				else
				{
					// a data request: the status line as in the heartbeat, then its lines
					int errorCode = 0;
					// For example, the read answer "ok\nfoo\nbar\n" splits into
					// ["ok","foo","bar"], so the code is 0 and the lines are ["foo","bar"].
					String[] lines = new String(data).split("\n");
					if (lines.length > 0 && lines[0].startsWith("E")) {
						try {
							errorCode = Integer.parseInt(lines[0].substring(1), 10);
							errorCode = (errorCode == 0) ? -1 : errorCode;
						} catch (Exception e) {
						}
					}
					// A status-only success passes an empty array rather than null. A data
					// listener therefore gets an empty list or "" on success, while null stays
					// reserved for failures. An untracked id reaches dataRequestDone, matches
					// nothing and calls no listener.
					dataRequestDone(reqId, errorCode, null, lines.length > 1 ? stripFirstLine(lines) : new String[0]);
				}
			}
		}
		
		@Override
		public final void onHSSRequestError(int reqId, HSSError error)
		{
			String cid = null;
			synchronized (tokenRequests) {
				if (tokenRequests.containsKey(reqId)) {
					cid = tokenRequests.remove(reqId);
				}
			}
			
			Long timestamp = null;
			synchronized (heartBeatRequests) {
				if (heartBeatRequests.containsKey(reqId)) {
					timestamp = heartBeatRequests.remove(reqId);
				}
			}
			
			if (cid != null) {
				ArrayList<HSSServiceListener> tmpListeners = new ArrayList<HSSServiceListener>(listeners.values());
				for (final HSSServiceListener listener : tmpListeners)
				{
					listener.onHSSTokenReceived(cid, null, error);
				}
			}
			else if (timestamp != null)
			{
				ArrayList<HSSServiceListener> tmpListeners = new ArrayList<HSSServiceListener>(listeners.values());
		        for (final HSSServiceListener listener : tmpListeners)
				{
					// There is no server answer to parse, so the code is -1 and the extra line is
					// null.
					listener.onHeartBitComplete(timestamp, -1, error, null);
				}
			}
			else if (reqId == catalogRequestId) {
				// Cleared, so getCatalog can send again.
				catalogRequestId = -1;

				ArrayList<HSSServiceListener> tmpListeners = new ArrayList<HSSServiceListener>(listeners.values());
			    for (final HSSServiceListener listener : tmpListeners)
				{
					listener.onCatalogReceived(null, error);
				}
			}
			else if (reqId == registerDeviceRequestId) {
				registerDeviceRequestId = -1;

				ArrayList<HSSServiceListener> tmpListeners = new ArrayList<HSSServiceListener>(listeners.values());
			    for (final HSSServiceListener listener : tmpListeners)
				{
					listener.onRegisterDeviceResult(-1, error);
				}
			}
			else if (reqId == activateDeviceRequestId) {
				activateDeviceRequestId = -1;

				ArrayList<HSSServiceListener> tmpListeners = new ArrayList<HSSServiceListener>(listeners.values());
			    for (final HSSServiceListener listener : tmpListeners)
				{
					listener.onActivateDeviceResult(-1, error, null, activateRight);
				}
			}
			else if (reqId == deactivateDeviceRequestId) {
				deactivateDeviceRequestId = -1;

				ArrayList<HSSServiceListener> tmpListeners = new ArrayList<HSSServiceListener>(listeners.values());
			    for (final HSSServiceListener listener : tmpListeners)
				{
					listener.onDeactivateDeviceResult(-1, error, deactivateRight);
				}
			}
			else if (reqId == deactivateAndActivateRequestId) {
				deactivateAndActivateRequestId = -1;

				ArrayList<HSSServiceListener> tmpListeners = new ArrayList<HSSServiceListener>(listeners.values());
			    for (final HSSServiceListener listener : tmpListeners)
				{
					listener.onDeactivateAndActivateDeviceResult(-1, error, null, deactivateAndActivateRight);
				}
			}
			else {
				// Any id not matched above goes to the data maps, with code -1 and null lines.
				dataRequestDone(reqId, -1, error, null);
			}
		}
	}

	/**
	 * Forgets a data request and tells the data listeners of its end. lines are the answer's lines
	 * after its status line, null when the request failed. A list reports its offset and limit.
	 */
	private void dataRequestDone(int reqId, int errorCode, HSSError error, String[] lines) {
		Object[] listArgs;
		String read, write, append, unlink;
		// The id is removed from all five maps, each under its own lock, so whichever map holds it
		// forgets the request.
		synchronized (dataListRequests) { listArgs = dataListRequests.remove(reqId); }
		synchronized (dataReadRequests) { read = dataReadRequests.remove(reqId); }
		synchronized (dataWriteRequests) { write = dataWriteRequests.remove(reqId); }
		synchronized (dataAppendRequests) { append = dataAppendRequests.remove(reqId); }
		synchronized (dataUnlinkRequests) { unlink = dataUnlinkRequests.remove(reqId); }

		// Copied for the same reason as the service listeners, and each call is guarded so one
		// failing listener does not stop the rest.
		ArrayList<HSSServiceDataListener> tmpListeners = new ArrayList<HSSServiceDataListener>(dataListeners.values());
		for (final HSSServiceDataListener l : tmpListeners) {
			try {
				// The first non-null lookup picks the callback, checked in the order list, read,
				// write, append, unlink. A read's lines are rejoined with "\n", so ["foo","bar"]
				// becomes "foo\nbar", and trailing newlines of the body are not kept.
				if (listArgs != null)
					l.onDataListReceived((String) listArgs[0], errorCode, (Integer) listArgs[1], (Integer) listArgs[2], error, lines == null ? null : Arrays.asList(lines));
				else if (read != null)
					l.onDataRead(read, errorCode, error, lines == null ? null : TextUtils.join("\n", lines));
				else if (write != null)
					l.onDataWrite(write, errorCode, error);
				else if (append != null)
					l.onDataAppend(append, errorCode, error);
				else if (unlink != null)
					l.onDataUnlinkResult(unlink, errorCode, error);
			} catch (Exception e) {
			}
		}
	}

	private static String [] stripFirstLine(String[] lines) {
		// Callers pass only arrays of at least two lines, so the result has at least one element.
		// For example, ["E5","a","b"] becomes ["a","b"].
		String [] array = new String[lines.length - 1];
		for (int index = 1; index < lines.length; index++) {
			array[index - 1] = lines[index];
		}

		return array;
	}
}
