/*
 * Bridges an AdobePassHelper to app code by listening to the helper's property-change events and
 * re-publishing them under this class's own event names. Public action methods set the helper's
 * task type and then call the helper. The outcome arrives later through propertyChange, which maps
 * each known helper key to one event and passes it through notifyListeners to every registered
 * listener. Login and logout page URLs are not loaded here; they are forwarded as
 * LOGIN_DISPLAY_WEBVIEW or LOGOUT_DISPLAY_WEBVIEW events that carry the URL.
 */
package com.pelberix.adobepass.utilities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.adobe.adobepass.accessenabler.api.AccessEnabler;
import com.adobe.adobepass.accessenabler.models.Mvpd;
import com.pelberix.adobepass.api.AdobePassHelper;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URLDecoder;
import java.util.LinkedList;
import java.util.List;

public class Authorizer implements PropertyChangeListener {

	// inter class events
	public static final String AUTHORIZATION_FAIL = "AUTHORIZATION_FAIL";
	public static final String LOGIN_FAIL = "LOGIN_FAIL";
	public static final String LOGOUT_FAIL = "LOGOUT_FAIL";
	public static final String LOGIN_DISPLAY_WEBVIEW = "LOGIN_DISPLAY_WEBVIEW";
	public static final String LOGOUT_DISPLAY_WEBVIEW = "LOGOUT_DISPLAY_WEBVIEW";
	public static final String SELECTED_PROVIDER_INFOS = "SELECTED_PROVIDER_INFOS";
	public static final String AUTHORIZATION_SUCCESS = "AUTHORIZATION_SUCCESS";
	public static final String LOGIN_SELECT_PROVIDER = "LOGIN_SELECT_PROVIDER";
	public static final String LOGIN_SUCCESS = "LOGIN_SUCCESS";
	public static final String LOGOUT_SUCCESS = "LOGOUT_SUCCESS";
	public static final String INITIALIZATION_SUCCESS = "INITIALIZATION_SUCCESS";
	public static final String INITIALIZATION_FAILED = "INITIALIZATION_FAILED";

	/**
	 * Registered receivers. The LinkedList keeps registration order, and addPropertyChangeListener
	 * rejects duplicates.
	 */
	List<PropertyChangeListener> propertyChangeListeners = new LinkedList<PropertyChangeListener>();
	AdobePassHelper adobePass;
	Context context;

	/**
	 * Creates the helper and subscribes to it, so helper events reach propertyChange from this
	 * point on. Any exception from the helper constructor propagates, and no Authorizer is built.
	 */
	public Authorizer(Context context) throws Exception {
		this.context = context;
		this.adobePass = new com.pelberix.adobepass.api.AdobePassHelper(context);
		this.adobePass.addPropertyChangeListener(this);
	}

	/**
	 * Login, cancel, provider and token calls all preset the login task type before acting.
	 * authorize presets the playback type instead, so both flows use requestAuthorizationToken and
	 * differ only in that preset.
	 */
	public void login() throws Exception {
		adobePass.setTaskType(AdobePassHelper.TaskType.RequestAuthorizationTokenForLogin);
		adobePass.requestAuthorizationToken();
	}

	public void cancelLogin() throws Exception {
		adobePass.setTaskType(AdobePassHelper.TaskType.RequestAuthorizationTokenForLogin);
		// Cancels by handing the helper a null provider id.
		adobePass.setSelectedProvider(null, false);
	}
	
	public void getSelectedProvider() {
		adobePass.getSelectedProvider();
	}

	public void selectProvider(Mvpd mvpd) throws Exception {
		adobePass.setTaskType(AdobePassHelper.TaskType.RequestAuthorizationTokenForLogin);
		// mvpd must be non-null, because its id is read before the helper is called.
		adobePass.setSelectedProvider(mvpd.getId(), false);
	}

	public void getAuthenticationToken() throws Exception {
		adobePass.setTaskType(AdobePassHelper.TaskType.RequestAuthorizationTokenForLogin);
		adobePass.getAuthenticationToken();
	}

	public void initialize() throws Exception {
		adobePass.initialize();
	}

	public void authorize() throws Exception {
		adobePass.setTaskType(AdobePassHelper.TaskType.RequestAuthorizationTokenForPlayback);
		adobePass.requestAuthorizationToken();
	}

	public void logout() throws Exception {
		adobePass.setTaskType(AdobePassHelper.TaskType.Logout);
		adobePass.logout();
	}

	/**
	 * Returns true only on an exact match with the URL-decoded redirect URL. A null url throws
	 * NullPointerException.
	 */
	public boolean isSuccessUrl(String url) {
		return url.equals(URLDecoder.decode(AccessEnabler.ADOBEPASS_REDIRECT_URL));
	}

	/**
	 * Outgoing events use this object as the source. Keys that match no branch are silently
	 * ignored, and a null property name throws NullPointerException.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent evt) {

		String key = evt.getPropertyName();

		// info about the selected provider
		if (key.equals("Authorizer.SELECTED_PROVIDER_INFOS")) {
			Bundle data = (Bundle) evt.getNewValue();
			notifyListeners(new PropertyChangeEvent(this, SELECTED_PROVIDER_INFOS, null, data));
		} 
		else if (key.equals("Authorizer.PROPERTY_SUCCESS_SET_REQUESTOR_ID")) {
			notifyListeners(new PropertyChangeEvent(this, INITIALIZATION_SUCCESS, null, null));
		}
		else if (key.equals("Authorizer.PROPERTY_ERROR_SET_REQUESTOR_ID")) {
			notifyListeners(new PropertyChangeEvent(this, INITIALIZATION_FAILED, null, null));
		}
		// list that user has to choose from
		else if (key.equals("Authorizer.PROPERTY_DISPLAY_PROVIDERS")) {
			Bundle data = (Bundle) evt.getNewValue();
			notifyListeners(new PropertyChangeEvent(this, LOGIN_SELECT_PROVIDER, null, data));
		}
		// target url to navigate to, that contains the ui for the selected
		// provider
		else if (key.equals("Authorizer.PROPERTY_PROVIDER_SET")) {
			String data = (String) evt.getNewValue();
			navigateToUrl(data, false);
		} 
		// login successful
		else if (key.equals("Authorizer.PROPERTY_AUTHORIZATION_TOKEN_FOR_LOGIN")) {
			// Metadata is requested before listeners hear LOGIN_SUCCESS, so the request is issued
			// whatever the listeners do in response.
			adobePass.getMetaData();
			notifyListeners(new PropertyChangeEvent(this, LOGIN_SUCCESS, null, null));
		} else if (key.equals("Authorizer.PROPERTY_AUTHORIZATION_TOKEN_FOR_PLAYBACK")) {
			notifyListeners(new PropertyChangeEvent(this, AUTHORIZATION_SUCCESS, null, null));
		} 
		else if (key.equals("Authorizer.PROPERTY_ERROR_NOT_AUTHORIZED")) {
			// The helper's value is forwarded as a string. A null value here throws
			// NullPointerException.
			notifyListeners(new PropertyChangeEvent(this, AUTHORIZATION_FAIL, null, evt.getNewValue().toString()));
		} 
		// logout action
		else if (key.equals("Authorize.PROPERTY_LOGOUT")) {
			String data = (String) evt.getNewValue();
			navigateToUrl(data, true);
		} 
		// successful logout
		else if (key.equals("Authorize.PROPERTY_LOGGED_OUT")) {
			notifyListeners(new PropertyChangeEvent(this, LOGOUT_SUCCESS, null, null));
		}
	}

	/**
	 * Only routes the URL to listeners; isLogout decides which event is sent. For example, a
	 * PROPERTY_PROVIDER_SET URL arrives with false and goes out as LOGIN_DISPLAY_WEBVIEW.
	 */
	void navigateToUrl(String url, Boolean isLogout) {
		Log.i("Authorizer", "navigate to " + url);
		if (isLogout) {
			notifyListeners(new PropertyChangeEvent(this, LOGOUT_DISPLAY_WEBVIEW, null, url));
		} else {
			notifyListeners(new PropertyChangeEvent(this, LOGIN_DISPLAY_WEBVIEW, null, url));
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	private WebView createWebView() {
		WebView webview = new WebView(context);

		WebSettings settings = webview.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);

		webview.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.equals(URLDecoder.decode(AccessEnabler.ADOBEPASS_REDIRECT_URL))) {
					notifyListeners(new PropertyChangeEvent(this, LOGOUT_SUCCESS, null, null));
				}
				return false;
			}
		});

		return webview;
	}

	/**
	 * Duplicates are detected with contains, so a listener added twice is still notified once per
	 * event.
	 */
	public void addPropertyChangeListener(PropertyChangeListener listener) {

		if (!this.propertyChangeListeners.contains(listener)) {
			this.propertyChangeListeners.add(listener);
		}
	}

	/**
	 * Removing a listener that is not registered does nothing.
	 */
	public void removePropertyChangeListener(Object listener) {

		if (this.propertyChangeListeners.contains(listener)) {
			this.propertyChangeListeners.remove(listener);
		}
	}

	/**
	 * Calls each listener synchronously on the caller's thread, in registration order. If a
	 * listener adds or removes listeners during this loop, a ConcurrentModificationException is
	 * thrown. An exception from one listener also stops delivery to the listeners after it.
	 */
	void notifyListeners(PropertyChangeEvent e) {
		for (PropertyChangeListener listener : this.propertyChangeListeners) {
			listener.propertyChange(e);
		}
	}
}
