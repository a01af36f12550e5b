/*
 * Cordova plugin that forwards JavaScript commands to the shared AdobePass instance and sends its
 * results back through one static listener. initialize binds the listener and the activity.
 * execute maps the action name to a CdvAdobePassAction and sets identifiers directly. It posts
 * initialization, login, logout, authorization and MVPD lookups to the UI thread. These commands
 * return true at once; their outcomes arrive later on the callbacks registered by SetEventListener
 * and SetMvpdDataListener.
 */
package com.pelberix.mdk.adobepass.cordova;

import com.pelberix.adobepass.AdobePass;

import junit.framework.Assert;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

public class CdvAdobePass extends CordovaPlugin {
	//----------------------------------------------------------------------------------------------

    final static CdvAdobePassListener listener = new CdvAdobePassListener();
    final static AdobePass instance = AdobePass.getInstance();
	
    //----------------------------------------------------------------------------------------------
	/* Life cycle */

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		// The listener and activity are set here, before any command reaches execute.
		CdvAdobePass.instance.setResultListener(CdvAdobePass.listener);
		CdvAdobePass.instance.setActivity(cordova.getActivity());
	}

	//----------------------------------------------------------------------------------------------
	/* Commands execution */

	@Override
	public boolean execute(String actionName, JSONArray args, CallbackContext callbackContext) throws JSONException {
		
    	// parse action name
    	
		final String capitalized = Character.toUpperCase(actionName.charAt(0)) + actionName.substring(1);
		CdvAdobePassAction action = CdvAdobePassAction.valueOf(capitalized);
    	
        // process action
		
    	boolean result = false;
    	switch (action) {
    	
			// default
				
    		case SetResourceId:
    			// getString(0) throws JSONException when the first argument is missing, and that
    			// exception leaves execute.
    			CdvAdobePass.instance.setResourceId(args.getString(0));
    			result = true;
    			break;

    		case SetRequestorId:
    			CdvAdobePass.instance.setRequestorId(args.getString(0));
    			result = true;
    			break;
			
    		case Initialize:
				Runnable initializeRunnable = new Runnable() {
					public void run() {
						CdvAdobePass.instance.initialize();
					} 
				};
				// Posted to the UI thread, so true is returned before initialization finishes;
				// success or failure comes later through the listener.
				this.cordova.getActivity().runOnUiThread(initializeRunnable);
    			result = true;
    			break;

    		case SetKeystoreFileName:
    			result = true;
    			break;

    		case SetKeystorePassword:
    			CdvAdobePass.instance.setKeystorePassword(args.getString(0));
    			result = true;
    			break;

			// listeners
				
    		case SetEventListener:
	        	// This command's callback gets no direct answer; it is kept and reused for every
	        	// later AdobePass event.
	        	CdvAdobePass.listener.setCallbackContext(callbackContext);
    			result = true;
    			break;
			
    		case SetMvpdDataListener:
	        	CdvAdobePass.listener.setMvpdCallbackContext(callbackContext);
    			result = true;
    			break;
    			
    		// Login
				
    		case AutoLogin:
				 Runnable autologinRunnable = new Runnable() {
					public void run() {
			    		CdvAdobePass.instance.autoLogin();
					} 
				};
				this.cordova.getActivity().runOnUiThread(autologinRunnable);
    			result = true;
    			break;
			
    		case Login:
				Runnable loginRunnable = new Runnable() {
					public void run() {
			    		CdvAdobePass.instance.login();
					} 
				};
				this.cordova.getActivity().runOnUiThread(loginRunnable);
    			result = true;
    			break;
			
    		case Logout:
				Runnable logoutRunnable = new Runnable() {
					public void run() {
			    		CdvAdobePass.instance.logout();
					} 
				};
				this.cordova.getActivity().runOnUiThread(logoutRunnable);
				result = true;
    			break;

			// Tokens

			case Authorize:
				Runnable authorizeRunnable = new Runnable() {
					public void run() {
						CdvAdobePass.instance.authorize();
					} 
				};
				this.cordova.getActivity().runOnUiThread(authorizeRunnable);
				result = true;
    			break;

			// MVPD 

			case GetMvpdDetails:
				Runnable getMvpdDetailsRunnable = new Runnable() {
					public void run() {
						CdvAdobePass.instance.getMvpdDetails();
					} 
				};
				this.cordova.getActivity().runOnUiThread(getMvpdDetailsRunnable);
				result = true;
				break;
			
			// default
				
    		default:
    			break;
    	}
    	
    	return result;
	}

    //----------------------------------------------------------------------------------------------
    /* Preparation */

    void prepare(String requestorId, String resourceId) throws RuntimeException {
    	
    	// assertNotNull throws AssertionFailedError for a null id before anything is set, so
    	// neither identifier changes in that case.
    	Assert.assertNotNull(requestorId);
    	Assert.assertNotNull(resourceId);
        
        AdobePass instance = AdobePass.getInstance();
        instance.setRequestorId(requestorId);
        instance.setResourceId(resourceId);
    }
}
