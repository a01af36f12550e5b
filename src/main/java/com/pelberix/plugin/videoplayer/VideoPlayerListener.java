/*
 * Keeps one javascript callback per kind of player event and sends each event to it with
 * keepCallback set. This lets a single registered callback receive every later event rather than
 * only the first. Events that arrive before a callback is registered are dropped.
 */
package com.pelberix.plugin.videoplayer;

import com.pelberix.videoplayer.event.CordovaListener;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

class VideoPlayerListener implements CordovaListener {
  CallbackContext intEventCallback;
  CallbackContext eventCallback;
  CallbackContext errorCallback;

  /**
   * A new callback replaces the old one, and the replaced javascript callback receives no further
   * errors.
   */
  public void setErrorListener(CallbackContext value) {
    this.errorCallback = value;
  }

  public void setEventListener(CallbackContext value) {
    this.eventCallback = value;
  }

  public void setIntEventListener(CallbackContext value) {
    this.intEventCallback = value;
  }

  public void onIntEvent(String event, int value) {
    JSONObject json = new JSONObject();
    try {
      json.put("event", event);
      json.put("value", value);
    } catch (JSONException exception) {
      exception.printStackTrace();
    }

    PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, json);
    pluginResult.setKeepCallback(true);
    // Dropped while javascript has not called setIntEventListener yet.
    if (intEventCallback != null) intEventCallback.sendPluginResult(pluginResult);
  }

  public void onEvent(String event) {
    PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, event);
    pluginResult.setKeepCallback(true);
    if (eventCallback != null) eventCallback.sendPluginResult(pluginResult);
  }

  public void onError(String error) {
    // The ERROR status makes these arrive on the failure side of the javascript callback.
    PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, error);
    pluginResult.setKeepCallback(true);
    if (errorCallback != null) errorCallback.sendPluginResult(pluginResult);
  }
}
