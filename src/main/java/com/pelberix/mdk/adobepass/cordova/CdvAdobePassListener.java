/*
 * Receives AdobePass results and forwards them to JavaScript over two kept Cordova callbacks. Most
 * results are sent on callbackContext as the bare message name, such as "LoginSuccess".
 * Authorization failures with details are sent instead as a JSON object holding event, description
 * and sometimes code. The selected MVPD's details go on mvpdCallbackContext as JSON. Each callback
 * must be set before a result that uses it arrives, since sending on a null context throws
 * NullPointerException.
 */
package com.pelberix.mdk.adobepass.cordova;

import com.adobe.adobepass.accessenabler.models.Mvpd;
import com.pelberix.adobepass.interfaces.AdobePassListener;

import java.util.HashMap;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;

public class CdvAdobePassListener implements AdobePassListener {
    //----------------------------------------------------------------------------------------------

    CallbackContext callbackContext;
    /**
     * Set through SetMvpdDataListener; only onSelectedMvpdInfos sends on it.
     */
    CallbackContext mvpdCallbackContext;
    
    //----------------------------------------------------------------------------------------------
    /* Setters */
    
    public void setCallbackContext(CallbackContext value) {
    	this.callbackContext = value;
    }
    
    public void setMvpdCallbackContext(CallbackContext value) {
    	this.mvpdCallbackContext = value;
    }
    
    //----------------------------------------------------------------------------------------------
    /* Dispatcher */
    
    void dispatchEvent(CdvAdobePassMessage value) {
    	PluginResult pr;
    	// An enum's toString gives its constant name, so LoginFailed is sent as "LoginFailed".
    	String event = value.toString();
    	pr = new PluginResult(PluginResult.Status.OK, event);
    	// Keeping the callback open lets one JavaScript callback receive the whole sequence of
    	// events.
    	pr.setKeepCallback(true);
    	this.callbackContext.sendPluginResult(pr);
    }
    
    //----------------------------------------------------------------------------------------------
    /* Implementations */
    
	@Override
	public void onInitializationSuccess() {
		this.dispatchEvent(CdvAdobePassMessage.InitializationSuccess);
	}

	@Override
	public void onInitializationFailed() {
		this.dispatchEvent(CdvAdobePassMessage.InitializationFailed);
	}

	@Override
	public void onAuthorizationSuccess() {
		this.dispatchEvent(CdvAdobePassMessage.AuthorizationSuccess);
	}

	@Override 
	public void onAuthorizationFailed() {
		this.dispatchEvent(CdvAdobePassMessage.AuthorizationFailed);
	}

	@Override
	public void onAuthorizationFailed(Exception e) {
    	String event = CdvAdobePassMessage.AuthorizationFailed.toString();
        // Example message: {"event":"AuthorizationFailed","description":"java.io.IOException:
        // timeout"}, where the description is the exception's class name and message.
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("event", event);
        data.put("description", e.toString());
        JSONObject json = new JSONObject(data);
    	String message = json.toString();
        PluginResult pr = new PluginResult(PluginResult.Status.OK, message);
        pr.setKeepCallback(true);
        this.callbackContext.sendPluginResult(pr);
	}

	@Override
	public void onAuthorizationFailed(String code, String description) {
    	String event = CdvAdobePassMessage.AuthorizationFailed.toString();
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("event", event);
        data.put("code", code);
        data.put("description", description);
        JSONObject json = new JSONObject(data);
    	String message = json.toString();
        PluginResult pr = new PluginResult(PluginResult.Status.OK, message);
        pr.setKeepCallback(true);
        this.callbackContext.sendPluginResult(pr);
	}

	@Override
	public void onSelectedMvpdInfos(Mvpd mvpd) {
        HashMap<String, String> data = new HashMap<String, String>();
        // The four Mvpd fields become one flat JSON object, sent only to the MVPD callback.
        data.put("id", mvpd.getId());
        data.put("displayName", mvpd.getDisplayName());
        data.put("logoUrl", mvpd.getLogoUrl());
        data.put("spUrl", mvpd.getSpUrl());
        JSONObject json = new JSONObject(data);
    	String message = json.toString();
        PluginResult pr = new PluginResult(PluginResult.Status.OK, message);
        pr.setKeepCallback(true);
        this.mvpdCallbackContext.sendPluginResult(pr);
	}

	@Override
	public void onLoginCanceled() {
		this.dispatchEvent(CdvAdobePassMessage.LoginCanceled);
	}

	@Override
	public void onLoginSuccess() {
		this.dispatchEvent(CdvAdobePassMessage.LoginSuccess);
	}

	@Override
	public void onLoginFailed() {
		this.dispatchEvent(CdvAdobePassMessage.LoginFailed);
	}

	@Override
	public void onLoginFailed(Exception e) {
		// The exception is dropped here; JavaScript receives only "LoginFailed", unlike
		// onAuthorizationFailed(Exception), which adds a description.
		this.dispatchEvent(CdvAdobePassMessage.LoginFailed);
	}

	@Override
	public void onLogoutSuccess() {
		this.dispatchEvent(CdvAdobePassMessage.LogoutSuccess);
	}

	@Override
	public void onLogoutFailed() {
		this.dispatchEvent(CdvAdobePassMessage.LogoutFailed);
	}

	@Override
	public void onLogoutFailed(Exception e) {
		this.dispatchEvent(CdvAdobePassMessage.LogoutFailed);
	}
	
}
