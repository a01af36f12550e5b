/*
 * Bridges javascript commands to the static video player. The "prepare" action fills the shared
 * Settings from five positional arguments, registers this plugin as the player's IListener and the
 * shared VideoPlayerListener with ToHaxe, then calls VideoPlayer.prepare. Most other actions
 * change one setting or forward a playback command. The three set...Listener actions store the
 * caller's callback, so later player events reach javascript through it.
 */
package com.pelberix.plugin.videoplayer;

import android.app.Activity;

import com.pelberix.keyos.player.IListener;
import com.pelberix.keyos.player.Settings;
import com.pelberix.keyos.player.VideoPlayer;
import com.pelberix.videoplayer.event.ToHaxe;
import com.pelberix.videoplayer.util.MassiveUtil;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Exposes the video player to javascript.
 */
public class CordovaPlayer extends CordovaPlugin implements IListener {
  public static final String ModuleName = "Videoplayer";

  static final String Protocol_SetErrorListener = "setErrorListener";
  static final String Protocol_SetEventListener = "setEventListener";
  static final String Protocol_SetIntEventListener = "setIntEventListener";

  public static final String ActionPrepare = "prepare";
  public static final String ActionSetCloseCaptionSource = "setCloseCaptionSource";
  public static final String ActionSetEnableCaption = "setEnableCaption";
  public static final String ActionSetSocialSharingSettings = "setSocialSharingSettings";
  public static final String ActionPlay = "play";
  public static final String ActionPause = "pause";
  public static final String ActionResume = "resume";
  public static final String ActionSeek = "seek";
  public static final String ActionStop = "stop";

  /**
   * Static, so the callbacks stored in it are shared by every plugin instance and survive between
   * prepare calls.
   */
  static final VideoPlayerListener listener = new VideoPlayerListener();

  public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
    boolean response = true;

    // The listener actions need a context to store; without one they fall through to the else
    // branch and return false.
    boolean hasCallbackContext = callbackContext != null;
    // Arguments by index 0 to 4 are title, start position, source, license URL and autoPlay; a
    // missing or mistyped entry throws JSONException before any setting changes.
    if(action.equals(ActionPrepare)) {
      String title = args.getString(0);
      int startPosition = args.getInt(1);
      String source = args.getString(2);
      String licenseUrl = args.getString(3);
      boolean autoPlay = args.getBoolean(4);
      Activity activity = cordova.getActivity();

      Settings.setActivity(activity);
      Settings.setStartPosition(startPosition);
      Settings.setSource(source);
      Settings.setLicenseUrl(licenseUrl);
      Settings.setTitle(title);
      Settings.setListener(this);
      Settings.setDebug(false);
      Settings.setAutoPlay(autoPlay);

      ToHaxe.setListener(listener);
      VideoPlayer.prepare();
    } else if(action.equals(ActionSetCloseCaptionSource)) {
      String source = args.getString(0);
      Settings.setSubtitleUrl(source);
    } else if(action.equals(ActionSetEnableCaption)) {
      boolean enableCaption = args.getBoolean(0);
      Settings.setCaptionEnabled(enableCaption);
    } else if(action.equals(ActionSetSocialSharingSettings)) {
      boolean enableSocialSharing = args.getBoolean(0);
      Settings.setAllowSharing(enableSocialSharing);
    } else if(action.equals(ActionPlay)) {
      VideoPlayer.play();
    } else if(action.equals(ActionPause)) {
      VideoPlayer.pause();
    } else if(action.equals(ActionResume)) {
      VideoPlayer.resume();
    } else if(action.equals(ActionSeek)) {
      // Read with getInt, so a fractional position from javascript is truncated, for example 12.9
      // becomes 12.
      int position = args.getInt(0);
      VideoPlayer.seek(position);
    } else if(action.equals(ActionStop)) {
      VideoPlayer.stop();
    } else if (action.equals(Protocol_SetIntEventListener) && hasCallbackContext) {
      CordovaPlayer.listener.setIntEventListener(callbackContext);
    } else if (action.equals(Protocol_SetEventListener) && hasCallbackContext) {
      CordovaPlayer.listener.setEventListener(callbackContext);
    } else if (action.equals(Protocol_SetErrorListener) && hasCallbackContext) {
      CordovaPlayer.listener.setErrorListener(callbackContext);
    } else {
      response = false;
    }

    return response;
  }

  /**
   * Invoked through the IListener registered during prepare, and forwards the readiness as the
   * plain event "onReady".
   */
  public void onKeyOsReady() {
    MassiveUtil.trace("onKeyOsReady ::: " + listener);

    if(CordovaPlayer.listener != null) {
      // If no event listener has been registered yet, onEvent drops the event.
      CordovaPlayer.listener.onEvent("onReady");
    }
  }
}
