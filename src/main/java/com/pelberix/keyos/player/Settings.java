/*
 * Process-wide static configuration that the host fills before starting playback. VideoPlayer uses
 * the stored host activity to send intents. MassivePlayerView reads title, sharing, debug and
 * caption values when inflated or when the player reaches READY. VideoPlayerActivity reads source,
 * license, subtitles, start position, autoplay and the ready listener. Every value is false, null
 * or 0 until set, except allowDimming, which starts true. setActivity must come before any
 * VideoPlayer call, because getContext and sendIntent dereference the stored activity.
 */
package com.pelberix.keyos.player;

import android.app.Activity;
import android.content.Context;

public class Settings {

    /**
     * Notified from VideoPlayerActivity.onCreate after the launching intent has been processed.
     */
    static IListener listener;
    /**
     * Read only when the player view is inflated, so it must be set before the activity opens.
     */
    static boolean allowSharing;
    /**
     * Chooses whether the bitrate label and the base view's debug info are shown.
     */
    static boolean debug;
    /**
     * Set by VideoPlayerActivity to itself in onCreate. It is separate from the host activity
     * below.
     */
    static Activity playbackActivity;

    /**
     * The host activity whose startActivity delivers every player intent.
     */
    static Activity activity;
    static boolean allowDimming = true;

    static String title;
    static String licenseUrl;
    static String source;
    static String subtitleUrl;

    static boolean isCaptionEnabled;
    static boolean autoPlay;
    static boolean loop;
    static boolean allowAirPlay;

    static boolean debugMode;

    public static void setAllowSharing(boolean value) {
        Settings.allowSharing = value;
    }

    public static boolean getAllowSharing() {
        return Settings.allowSharing;
    }

    public static void setDebug(boolean value) { Settings.debug = value; }
    public static boolean getDebug() { return Settings.debug; }

    public static void setListener(IListener listener) { Settings.listener = listener; }
    public static IListener getListener() { return Settings.listener; }

    public static void setPlaybackActivity(Activity value) { Settings.playbackActivity = value; }
    public static Activity getPlaybackActivity() { return Settings.playbackActivity; }

    public static void setActivity(Activity value) { Settings.activity = value; }
    /**
     * Returns the application context of the host activity. This throws if setActivity has not
     * been called.
     */
    public static Context getContext() { return Settings.activity.getApplicationContext(); }
    public static Activity getActivity() { return Settings.activity; }

    public static boolean getAllowDimming() { return Settings.allowDimming; }
    public static void setAllowDimming(boolean value) { Settings.allowDimming = value; }

    public static String getTitle() { return title; }
    public static void setTitle(String value) { Settings.title = value; }

    public static String getSource() { return source; }
    public static void setSource(String value) { Settings.source = value; }

    /**
     * Returns the license URL given to createWithUrls in VideoPlayerActivity.play.
     */
    public static String getLicenceUrl() { return licenseUrl; }
    public static void setLicenseUrl(String value) { Settings.licenseUrl = value; }

    /**
     * A null or empty value means the playlist item gets no subtitles.
     */
    public static void setSubtitleUrl(String value) { Settings.subtitleUrl = value; }
    public static String getSubtitleUrl() { return Settings.subtitleUrl; }

    /**
     * Read when the player reaches READY to style the captions button and decide whether the
     * selector opens.
     */
    public static void setCaptionEnabled(boolean enable) { Settings.isCaptionEnabled = enable; }
    public static boolean getCaptionEnabled() { return Settings.isCaptionEnabled; }

    /**
     * In seconds. play() casts it to int before converting to milliseconds, so any fraction is
     * dropped.
     */
    static float startPosition = 0;
    public static float getStartingPosition() { return startPosition; }
    public static void setStartPosition(float time) { startPosition = time;}

    /**
     * Applied to the player view in onCreate. resume() forces autoplay on when it must build the
     * playlist.
     */
    public static boolean getAutoPlay() { return Settings.autoPlay; }
    public static void setAutoPlay(boolean autoplay) { Settings.autoPlay= autoplay; }

    public static boolean getLoop() { return Settings.loop; }
    public static void setLoop(boolean loop) { Settings.loop= loop; }

    public static boolean getAllowAirPlay() { return Settings.allowAirPlay; }
    public static void setAllowAirPlay(boolean allow) { Settings.allowAirPlay = allow; }

}
