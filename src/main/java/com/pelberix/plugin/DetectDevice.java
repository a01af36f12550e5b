package com.pelberix.plugin;

import android.app.Activity;
import android.content.Context;

import qualalix.QualaLix;
import qualalix.system.Device;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Reports to javascript whether the device is a tablet.
 */
public class DetectDevice extends CordovaPlugin {
  public static boolean isInitialized = false;
  public static String ActionIsTablet = "isTablet";

  @Override
  public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
    boolean result = false;
    // The activity is fetched before any action check, so QualaLix gets set up on whatever call
    // comes first, even one with an unknown action.
    Activity activity = cordova.getActivity();
    Context context = activity.getApplicationContext();

    // This runs only once per process, because the flag is static. Device.isTablet reads from
    // QualaLix, so it has to be set first.
    if(isInitialized == false) {
      QualaLix.setMainActivity(activity);
      QualaLix.setMainContext(context);
      isInitialized = true;
    }

    if (action.equals(ActionIsTablet)) {
      // The result reaches javascript through the callback. The return value only tells Cordova
      // whether the action was recognised.
      result = isTablet(activity, callbackContext);
    }
    return result;
  }

  public boolean isTablet(Activity activity, CallbackContext callbackContext) {
    boolean isTablet = Device.isTablet();
    PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, isTablet);
    callbackContext.sendPluginResult(pluginResult);
    return true;
  }
}
