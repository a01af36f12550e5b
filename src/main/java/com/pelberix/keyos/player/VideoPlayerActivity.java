/*
 * Hosts full-screen playback controlled through intents. processIntent maps each action string
 * from VideoPlayer onto play, pause, stop, seek or resume, and play builds a one-item HSS playlist
 * from Settings. When the player view attaches, the player is configured and a MediaPlayerListener
 * starts polling position and duration. Detaching stops that polling. Player state changes, seeks,
 * sharing and back presses become ToHaxe events. System bars are hidden at start and five seconds
 * after the last user interaction.
 */
package com.pelberix.keyos.player;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.SeekBar;

import com.cytavex.hss.HSSPlayer;
import com.cytavex.hss.data.HSSPlaylist;
import com.cytavex.hss.data.HSSPlaylistItem;
import com.cytavex.hss.views.VideoStateListener;
import com.cytavex.player.LgyPlayer;
import com.pelberix.videoplayer.event.ToHaxe;
import com.pelberix.videoplayer.util.MassiveUtil;

//=================================================================================================
// VIDEO PLAYER ACTIVITY
//=================================================================================================
public class VideoPlayerActivity extends FragmentActivity implements LgyPlayer.AdaptiveStreamingListener, View.OnAttachStateChangeListener, SeekBar.OnSeekBarChangeListener, VideoStateListener, MassivePlayerView.SharingListener {

    /**
     * These must equal the strings VideoPlayer sends. processIntent compares them with equals.
     */
    public static final String ActionPlay = "ActionPlay";
    public static final String ActionPause = "ActionPause";
    public static final String ActionStop = "ActionStop";
    public static final String ActionSeek = "ActionSeek";
    public static final String ActionResume = "ActionResume";

    /**
     * The key under which seek carries its position in seconds.
     */
    public static final String ExtraValue = "value";

    MassivePlayerView playerView;
    HSSPlaylistItem item;
    HSSPlayer player;
    /**
     * Set only by play(). resume() uses it to choose between restarting the view and building the
     * playlist.
     */
    boolean playing;

    MediaPlayerListener listener;

    //=============================================================================
    // MAIN
    //=============================================================================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Setup runs only while playerView is unset.
        if (playerView == null) {

            // The layout must contain a MassivePlayerView with id playerView, and its children
            // must carry the ids MassivePlayerView looks up.
            setContentView(R.layout.player);

            // Set the activity in the settings
            Settings.setPlaybackActivity(this);

            playerView = (MassivePlayerView) findViewById(R.id.playerView);
            playerView.setSeekListener(this);
            playerView.setVideoStateListener(this);
            // FragmentActivity returns the object retained across a configuration change here, or
            // null if none was retained.
            playerView.setRetainedNonInstanceStateObject(getLastCustomNonConfigurationInstance());
            playerView.goFullscreen();
            playerView.showDebugInfos(Settings.getDebug());
            playerView.showFullscreenButton(false);
            playerView.setAdaptiveStreamingListener(this);
            playerView.addOnAttachStateChangeListener(this);
            playerView.setAutoPlay(Settings.getAutoPlay());
            playerView.setOnShareListener(this);

            // Commands in the launching intent are applied at once. For example, an ActionPlay
            // intent builds the playlist during onCreate.
            processIntent(getIntent());

            // after the activity have been created
            IListener readyListener = Settings.getListener();
            // The host learns the activity is ready only after the launching intent has been
            // handled.
            if (readyListener != null) readyListener.onKeyOsReady();
        }
    }

    //=================================================================================
    // ACTIVITY MANAGEMENT
    //=================================================================================
    boolean playingBeforeActivityPause;

    /**
     * The playing state is read before pause() runs, since afterwards isPlaying would report false
     * and onResume would never restart playback.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Keep the current player state upon resume to resume audio if the player was playing only
        playingBeforeActivityPause = playerView != null ? playerView.getPlayer().isPlaying() : false;

        // Pause the player while the activity is paused.
        pause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Restore the player state upon resume.
        if (playingBeforeActivityPause) {
            // The flag is cleared so a later resume without a pause in between does not restart
            // playback.
            resume();
            playingBeforeActivityPause = false;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Fired when the user starts dragging a seek bar that reports to this listener. No seek is
        // issued here.
        ToHaxe.dispatchEvent("SEEKING_STARTED");
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        ToHaxe.dispatchEvent("SEEKING_STOPPED");
    }

    //=================================================================================
    // PLAYER LISTENER
    //=================================================================================
    @Override
    public void onViewAttachedToWindow(View v) {
        // Runs on each attach. configurePlayer registers the creation callback so the bitrate
        // parameter is set when the underlying player is built.
        player = playerView.getPlayer();
        configurePlayer(player);

        // Per-level bitrate logging and the on-screen bitrate label are installed only in debug
        // builds.
        if (BuildConfig.DEBUG) {
            addPlayerListeners(player);
        }

        // A new MediaPlayerListener per attach starts its one-second polling loop; the detach stops it.
        listener = new MediaPlayerListener(playerView);
    }

    private void configurePlayer(HSSPlayer player) {
        player.setOnPlayerCreatedListener(new HSSPlayer.OnPlayerCreatedListener() {
            @Override
            public void OnPlayerCreated(Object o, HSSPlayer.HSSPlayerType hssPlayerType) {
                // The cast below is valid only because it runs for this player type alone. Other
                // types get no parameter.
                if (hssPlayerType == HSSPlayer.HSSPlayerType.TYPE_LGYSDRMPLAYER) {

                    // Passed as a string under the max_initial_bitrate key.
                    String param = "200000";
                    MassiveUtil.trace("[HSSPlayer] Set max initial bitrate: " + param);
                    ((LgyPlayer) o).setParam("max_initial_bitrate", param);
                }
            }
        });
    }

    private void addPlayerListeners(HSSPlayer player) {

        player.setAdaptiveStreamingListener(new LgyPlayer.AdaptiveStreamingListener() {
            @Override
            public void onNewAudioLevelSelected(int level, int bandwidth) {
                MassiveUtil.trace("[HSSPlayer] Audio quality level:" + level + " | bitrate: " + bandwidth);
            }

            @Override
            public void onNewVideoLevelSelected(int level, int bandwidth) {
                MassiveUtil.trace("[HSSPlayer] Video quality level:" + level + " | bitrate: " + bandwidth);
                // playerView is null after onDestroy, so late level changes only log.
                if (playerView != null)
                    playerView.setBitRateInfo("Level : " + level + "\nBandwidth = " + bandwidth);
            }
        });
    }

    @Override
    public void onViewDetachedFromWindow(View v) {
        // This cancels the runnable of the listener made at the latest attach, ending its polling
        // loop.
        listener.handler.removeCallbacks(listener.onEverySecond);
    }

    //=================================================================================
    // USER INPUTS
    //=================================================================================
    @Override
    public void onBackPressed() {
        // The event is sent before super closes the activity. The back button, ActionStop and
        // playback completion all arrive here.
        ToHaxe.dispatchEvent("PLAYBACK_STOPPED");
        super.onBackPressed();
    }

    //=================================================================================
    // ON DESTROY
    //=================================================================================
    @Override
    public void onDestroy() {
        super.onDestroy();
        // After this, pause() and resume() find no view and return without acting.
        playerView = null;
        item = null;
    }

    // =============================================================================
    // LOGIC
    // =============================================================================
    public void resume() {
        // If play() already ran, the view simply restarts. Otherwise autoplay is forced on and the
        // playlist is built so playback starts once loaded. For example, calling
        // VideoPlayer.resume before play builds the playlist from Settings.
        if (playerView != null) {
            if (playerView != null && playing) {
                playerView.play();
            } else {
                playerView.setAutoPlay(true);
                play();
            }
        }
    }

    public void play() {
        // Settings must hold the source and license before this runs.
        String contentUrl = Settings.getSource();
        String licenseUrl = Settings.getLicenceUrl();
        String subtitleUrl = Settings.getSubtitleUrl();

        item = HSSPlaylistItem.createWithUrls(contentUrl, licenseUrl, null);
        // The cast applies before the multiply, so a start of 12.7 seconds becomes 12 and then
        // 12000 ms.
        item.setStartPosition((int) Settings.getStartingPosition() * 1000);
        // An empty subtitle URL is treated the same as none.
        if (subtitleUrl != null && !subtitleUrl.isEmpty()) item.setSubtitlesUrl(subtitleUrl);

        HSSPlaylist playlist = playerView.getPlaylist();
        // Each call replaces the playlist's items with this one.
        while (playlist.getSize() > 0) playlist.removeItem(0);
        playlist.addItem(item);

        playing = true;
    }

    public void pause() {
        // There is nothing to pause before onCreate sets the view or after onDestroy clears it.
        if (playerView != null) playerView.pause();
    }

    public void seek(int position) {
        // Seconds become milliseconds, so 90 becomes 90000.
        playerView.getPlayer().setPosition(position * 1000);
    }

    public void stop() {
        // Stopping reuses the back path, so the host receives PLAYBACK_STOPPED and the activity
        // closes.
        onBackPressed();
    }


    //=================================================================================
    // EVENTS FROM NATIVE ACTIVITY TO Player
    //=================================================================================
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent is handled directly. getIntent() still returns the launching one.
        processIntent(intent);
    }

    void processIntent(Intent intent) {
        // A null intent, a missing action or an unknown action does nothing. A seek with no extra
        // goes to 0.
        if (intent != null) {
            String action = intent.getAction();

            if (action != null) {
                if (action.equals(ActionPlay)) {
                    play();
                } else if (action.equals(ActionPause)) {
                    pause();
                } else if (action.equals(ActionStop)) {
                    stop();
                } else if (action.equals(ActionSeek)) {
                    seek(intent.getIntExtra(ExtraValue, 0));
                } else if (action.equals(ActionResume)) {
                    resume();
                }
            }
        }
    }

    @Override
    public void onNewVideoLevelSelected(int currentQuality, int bandwidth) {
        // Integer division by 1024 drops the remainder. For example, 2,560,000 gives 2500.
        MassiveUtil.trace("Now using bandwidth " + (bandwidth / 1024) + "kpbs for video");
    }

    @Override
    public void onNewAudioLevelSelected(int currentQuality, int bandwidth) {
        MassiveUtil.trace("Now using bandwidth " + (bandwidth / 1024) + "kpbs for audio");
    }


    //=================================================================================
    // FULLSCREEN STUFF
    //=================================================================================
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The bars are hidden as soon as the activity finishes creating, before any interaction.
        hideSystemUi();
    }

    /**
     * Five seconds, in milliseconds.
     */
    static final int HIDE_DELAY = 5 * 1000;

    /**
     * Created on the main thread, so hideSystemUi runs there. Every message it receives triggers a
     * hide.
     */
    final Handler hideHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            hideSystemUi();
        }
    };

    void delayedHide(int milliSec) {
        // Dropping any pending message restarts the countdown, so at most one hide is queued. For
        // example, touches at 0 s and 3 s give a single hide at 8 s.
        hideHandler.removeMessages(0);
        hideHandler.sendEmptyMessageDelayed(0, milliSec);
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        MassiveUtil.trace("onUserInteraction");
        // Each interaction reveals the navigation bar and pushes the next hide five seconds out.
        showSystemUi();
        delayedHide(HIDE_DELAY);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Losing focus cancels the pending hide, so the bars are not hidden while another window
        // has focus. Regaining focus restarts the countdown.
        if (hasFocus) {
            delayedHide(HIDE_DELAY);
        } else {
            hideHandler.removeMessages(0);
        }
    }

    void hideSystemUi() {
        setFullScreen(true);
    }

    void setFullScreen(boolean fullscreen) {
        MassiveUtil.trace("setFullScreen :: " + fullscreen);
        // When fullscreen is false, only the fullscreen flag is set: the status bar stays hidden
        // and the navigation bar shows. When it is true, IMMERSIVE keeps the hidden navigation bar
        // hidden until the user swipes it back.
        int visibility = View.SYSTEM_UI_FLAG_FULLSCREEN;
        if (fullscreen) {
            // Hide the nav bar and status bar, content laid out under them
            visibility = View.SYSTEM_UI_FLAG_LOW_PROFILE
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE;
        }

        View decorView = getDecorView();
        decorView.setSystemUiVisibility(visibility);
    }

    void showSystemUi() {
        setFullScreen(false);
    }

    View getDecorView() {
        // The decor view is the window's root, where system UI visibility is applied.
        return getWindow().getDecorView();
    }

    // Flags hiding the system bars.
    public static final int FullScreenOn = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_IMMERSIVE
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    /**
     * Keeps the status bar hidden and the layout extended under the navigation bar, with sticky
     * immersive mode.
     */
    public static final int FullScreenOff = View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    //=================================================================================
    // PLAYER STATE
    //=================================================================================
    @Override
    public void paused() {
        // State callbacks from the player view are forwarded as events. The playing state is
        // reported as PLAYBACK_RESUMED.
        ToHaxe.dispatchEvent("PLAYBACK_PAUSED");
    }

    @Override
    public void playing() {
        ToHaxe.dispatchEvent("PLAYBACK_RESUMED");
    }

    @Override
    public void ready() {
        // Reported when the player view signals it is ready.
        ToHaxe.dispatchEvent("PLAYER_READY");
    }

    @Override
    public void onShare() {
        // Called by MassivePlayerView after it has already paused playback.
        ToHaxe.dispatchEvent("SOCIAL_SHARING");
    }
}
