/*
 * Cordova plugin that tells javascript whether the device is a tablet. Each execute call first
 * makes sure QualaLix holds the activity and application context, guarded by a static flag shared
 * by all instances. It then dispatches on the action name; only "isTablet" is handled, and its
 * answer comes from Device.isTablet as an OK result.
 */
package com.pelberix.plugin.qualalix;

import android.app.Activity;
import android.content.Context;

import qualalix.QualaLix;
import qualalix.system.Device;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class CordovaQualaLix extends CordovaPlugin {
  /**
   * Static and unsynchronized; once true it stays true for the process, so this class hands
   * QualaLix only the first activity it sees.
   */
  public static boolean isInitialized = false;
  public static String ActionIsTablet = "isTablet";

  @Override
  public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
    boolean result = false;
    Activity activity = cordova.getActivity();
    Context context = activity.getApplicationContext();

    // This runs once per process and hands the activity and application context to QualaLix
    // before Device.isTablet is called.
    if(!isInitialized) {
      QualaLix.setMainActivity(activity);
      QualaLix.setMainContext(context);
      isInitialized = true;
    }

    if (action.equals(ActionIsTablet)) {
      result = isTablet(activity, callbackContext);
    }
    return result;
  }

  /**
   * Returns true after sending, which tells Cordova the action was handled.
   */
  public boolean isTablet(Activity activity, CallbackContext callbackContext) {
    boolean isTablet = Device.isTablet();
    PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, isTablet);
    callbackContext.sendPluginResult(pluginResult);
    return true;
  }
}
