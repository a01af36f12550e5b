package com.cytavex.hss;

import com.cytavex.hss.data.HSSError;
import com.cytavex.hss.listeners.HSSRequestListener;
import com.cytavex.hss.xml.LoginHandler;

import java.io.ByteArrayInputStream;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

/**
 * Class used to manage the HSS account login
 */
public class HSSAccountManager {
	/**
	 * Every callback goes to each registered listener; all of them are taken from a snapshot copy
	 * so that a listener can unregister itself during a callback.
	 */
	public interface HSSAccountListener {
		/**
		 * Called when the user has been successfully logged in
		 */
		public void onHSSUserLoggedIn(String i, String externalId, HashMap<String, String> keys);
		
		/**
		 * Called when the login fails
		 */
		public void onHSSUserLoggedInError(int reason, HSSError error);
		
		/**
		 * Called when the user has logged out
		 * @param error The error associated with a logout, if any.
		 */
		public void onHSSUserLoggedOut(HSSError error);
	}
	
	/**
	 * Reported for any failure other than those below.
	 */
	public static final int LOGIN_ERROR_OTHER = 1;
	/** Login could not complete because the login request failed **/
	public static final int LOGIN_ERROR_HSS = 2;
	/** Login was refused by the backend (non-zero response status) **/
	public static final int LOGIN_WRONG_CREDENTIALS = 10;
	
	private static HSSAccountManager instance = null;
	
	private HSSRequestManager requestManager = null;
	private LoginRequestListener requestListener = new LoginRequestListener();
	private int pendingRequestId = -1;
	private String externalId = null;
	
	// keys
	private HashMap<String, String> loginKeys = null;
	
	/**
	 * Used as a set; registering the same listener twice keeps one entry.
	 */
	private HashMap<HSSAccountListener, HSSAccountListener> listeners = new HashMap<HSSAccountListener, HSSAccountListener>();
	
	private HSSAccountManager() {
		requestManager = HSSRequestManager.getInstance();
	}
	
	/**
	 * Lazy singleton with no synchronization, so it must only be reached from one thread.
	 */
	static HSSAccountManager getInstance() {
		if(instance == null)
			instance = new HSSAccountManager();
		return instance;
	}
	
	/**
	 * Requests a user login to HSS (using device credentials)
	 * <p>
	 * This is a non-blocking function, which calls the registered HSSAccountListener callbacks
	 * on login events.
	 * </p>
	 * Calling it while a login request is in progress throws an IllegalStateException.
	 */
	public void requestLogin() {
		requestLogin(null, null);
	}
	
	/**
	 * Logs the user out by clearing the stored user ID
	 */
	public void logout() {
		// Clears the stored I and tells the listeners; the keys and external ID from the last login
		// are kept.
		HSSAuthentManager.getInstance().clearStoredI();
		HSSAccountListener[] listeners = this.listeners.values().toArray(new HSSAccountListener[0]);
		for(HSSAccountListener l : listeners)
			l.onHSSUserLoggedOut(null);
	}
	
	/**
	 * Returns the stored user ID ("I")
	 */
	public String getI() {
		return HSSAuthentManager.getInstance().getStoredI();
	}
	
	/**
	 * Returns the user's external ID if available
	 * <p>Should be called from a {@link HSSAccountListener#onHSSUserLoggedIn(String, String, HashMap)}
	 * callback in order to get the correct value</p>
	 */
	public String getExternalI() {
		return externalId;
	}
	
	/**
	 * Returns the key(s) returned by the backend, or null if not available
	 * <p>Should be called from a {@link HSSAccountListener#onHSSUserLoggedIn(String, String, HashMap)}
	 * callback in order to get the correct value</p>
	 * @return A map containing the keys returned by the backend
	 */
	public HashMap<String, String> getKeys() {
		return loginKeys;
	}

	/**
	 * Registers an HSSAccountListener to receive callbacks on login/logout events
	 * @param l The listener to register
	 */
	public void registerListener(HSSAccountListener l) {
		listeners.put(l, l);
	}
	
	/**
	 * Unregisters a registered listener
	 * @param l The listener to unregister
	 */
	public void unregisterListener(HSSAccountListener l) {
		listeners.remove(l);
	}
	
	/**
	 * Requests a user login to HSS (using device credentials and the specified username & password).
	 * <p>
	 * This is a non-blocking function, which calls the registered HSSAccountListener callbacks
	 * on login events.
	 * </p>
	 * Calling it while a login request is in progress throws an IllegalStateException.
	 * @param username The user login/username
	 * @param password The user password
	 */
	public void requestLogin(String username, String password) {
		// A pending id of -1 means no login is in progress; both completion paths reset it to -1.
		if(pendingRequestId >= 0) {
			// already doing a request
			throw new IllegalStateException("A login request is already in progress");
		}
		
		// Registered per request and removed once the matching response or error arrives.
		requestManager.registerListener(requestListener);
		pendingRequestId = requestManager.addServiceRequest("login", null, DeviceRequestBuilder.buildLoginRequest(username, password), null);
	}
	
	private final class LoginRequestListener implements HSSRequestListener {
		@Override
		public final void onHSSRequestComplete(int requestId, byte[] response, String filePath) {
			// The same request manager serves other callers too, so responses with other ids are
			// ignored.
			if(pendingRequestId == requestId) {
				// this request has been done by HSSAccountManager: handle the response
				requestManager.unregisterListener(this);
				// cleared before the callbacks, so a listener may start a new login from them
				pendingRequestId = -1;
				// set once the response is read: a listener's own failure after that is no login error
				boolean parsed = false;
				try {
					// get the response
					SAXParserFactory spf = SAXParserFactory.newInstance();
					// Turning off external entities stops the server response from pulling in
					// outside resources during parsing.
					spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
					spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					SAXParser sp = spf.newSAXParser();
					LoginHandler loginHandler = new LoginHandler();
					sp.parse(new ByteArrayInputStream(response), loginHandler);
					parsed = true;
					
					// Only status 0 counts as success; any other status is reported as wrong
					// credentials without an HSSError.
					if(loginHandler.getResponseStatus() == 0) {
						// OK!
						loginKeys = loginHandler.getKeys();
						externalId = loginHandler.getExternalId();
						// notify the local listeners
						HSSAccountListener[] listeners = HSSAccountManager.this.listeners.values().toArray(new HSSAccountListener[0]);
						for(HSSAccountListener l : listeners)
							l.onHSSUserLoggedIn(getI(), externalId, loginKeys);
					} else {
						// login refused
						HSSAccountListener[] listeners = HSSAccountManager.this.listeners.values().toArray(new HSSAccountListener[0]);
						for(HSSAccountListener l : listeners)
							l.onHSSUserLoggedInError(LOGIN_WRONG_CREDENTIALS, null);
					}
				} catch(Exception e) {
					if(parsed)
						return;
					// notify the local listeners
					HSSAccountListener[] listeners = HSSAccountManager.this.listeners.values().toArray(new HSSAccountListener[0]);
					for(HSSAccountListener l : listeners)
						l.onHSSUserLoggedInError(LOGIN_ERROR_OTHER, new HSSError(HSSError.INTERNAL_ERROR, 0, e.getMessage()));
				}
			}
		}
	
		@Override
		public final void onHSSRequestError(int requestId, HSSError error) {
			if(pendingRequestId == requestId) {
				// this request has been done by HSSAccountManager: handle the response
				requestManager.unregisterListener(this);
				pendingRequestId = -1;
				// notify the local listeners
				HSSAccountListener[] listeners = HSSAccountManager.this.listeners.values().toArray(new HSSAccountListener[0]);
				for(HSSAccountListener l : listeners)
					l.onHSSUserLoggedInError(LOGIN_ERROR_HSS, error);
			}
		}
	}
}
