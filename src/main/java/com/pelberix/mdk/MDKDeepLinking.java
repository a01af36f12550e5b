/*
 * Cordova plugin that keeps the latest launch or new intent in a static field and reports its
 * scheme, host and path to JavaScript as a JSON string. The intent is read from the activity when
 * the plugin initializes and is replaced on each onNewIntent. If a listener callback is
 * registered, each new intent is pushed to it at once. JavaScript can register or remove that
 * listener, clear the stored intent, or ask for the current data, which also makes the caller the
 * listener.
 */
package com.pelberix.mdk;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MDKDeepLinking extends CordovaPlugin {
    //----------------------------------------------------------------------------------------------
	
	static final String ActionClear = "clear";
	static final String ActionGetDatas = "getDatas";
	static final String ActionSetListener = "setOnNewIntentListener";
	static final String ActionRemoveListener = "removeOnNewIntentListener";
	
	/**
	 * Shared by all plugin instances; while it is null, onNewIntent only stores the intent.
	 */
	static CallbackContext listener;
	
    //----------------------------------------------------------------------------------------------
	
    public static Intent intent = null;
    
    //----------------------------------------------------------------------------------------------
    /* Plugin */
    
    @Override
    protected void pluginInitialize() {
    	super.pluginInitialize();
    	MDKDeepLinking.intent = cordova.getActivity().getIntent();
    }
    
    @Override
    public void onNewIntent(Intent value) {
        super.onNewIntent(value);
        MDKDeepLinking.intent = value;
        if(listener != null) {
        	dispatchIntentToListener();
        }
    }

    //----------------------------------------------------------------------------------------------
    /* Dispatcher */

    void dispatchIntentToListener() {
    	// prepare plugin result
		PluginResult pr;    	
    	// A cleared intent, or one without a scheme, is sent as an ERROR result with no data.
    	if(intent != null && intent.getScheme() != null) {
    		JSONObject message = serializeIntent(intent);
    		pr = new PluginResult(PluginResult.Status.OK, message.toString());
    	}
    	else {
    		pr = new PluginResult(PluginResult.Status.ERROR);
    	}
    	// Keeping the callback open lets the same listener receive later intents as well.
    	pr.setKeepCallback(true);
    	// dispatch
    	listener.sendPluginResult(pr);
    }

    //----------------------------------------------------------------------------------------------
    /* Command execution */
    
    @Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
    	boolean result = false;
    	// Unmatched actions leave result false, which Cordova reports to JavaScript as an invalid
    	// action.
    	if(action.equals(ActionClear)) {
    		MDKDeepLinking.intent = null;
    		result = true;
    	}
    	else if(action.equals(ActionSetListener)) {
    		// The callback stays open with no answer yet; each later intent is sent to it.
    		MDKDeepLinking.listener = callbackContext;
    		result = true;
    	}
    	else if(action.equals(ActionRemoveListener)) {
    		MDKDeepLinking.listener = null;
    		result = true;
    	}
    	else if(action.equals(ActionGetDatas)) {
    		// This replaces any listener set earlier, so later intents also go to the caller of
    		// getDatas.
    		MDKDeepLinking.listener = callbackContext;
    		dispatchIntentToListener();
    		result = true;
    	}
		return result;
	}
    
    //----------------------------------------------------------------------------------------------
    /* Json encoding */
    
    JSONObject serializeIntent(Intent intent) {
    	
    	JSONObject data = new JSONObject();
    	
    	if(intent != null ) {
    		try {
    			data.put("scheme", intent.getScheme());
                Uri uri = intent.getData();
                if(uri != null) {
        			data.put("host", uri.getHost());
        			data.put("path", uri.getPath());
                }
			} catch (JSONException e) {
				// A failed put is only logged, and the partly filled object is still returned.
				e.printStackTrace();
			}
    	}
    	return data;
    }

    //----------------------------------------------------------------------------------------------
   	/* Debug */
    
   	public static void trace(String value) {
   		Log.d("MDKDeepLinking", value);
       }
}
