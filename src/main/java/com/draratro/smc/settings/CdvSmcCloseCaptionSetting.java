/*
 * Cordova plugin whose only action, "open", starts the captions activity on top of the current
 * Cordova activity.
 */
package com.draratro.smc.settings;

import android.app.Activity;
import android.content.Intent;

import com.dallaza.captions.CaptionsActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class CdvSmcCloseCaptionSetting extends CordovaPlugin {
  @Override
  public boolean execute(String actionName, JSONArray args, CallbackContext callbackContext) throws JSONException {
    boolean parseSuccessful = false;

    if (actionName.equals("open")) {
      Activity activity = this.cordova.getActivity();
      Intent intent = new Intent(activity, CaptionsActivity.class);
      activity.startActivity(intent);
      parseSuccessful = true;
    }

    // A false return makes Cordova report an invalid action; even "open" sends no result to its
    // callback.
    return parseSuccessful;
  }
}
