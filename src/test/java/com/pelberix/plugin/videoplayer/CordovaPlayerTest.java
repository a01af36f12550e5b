/*
 * Plays scripted lines through the Launcher and checks what reached the page for each line; a line
 * is a plugin call, a wait, a click, a navigation or a media rule. Before every test the page
 * registers the three Videoplayer listeners, and the media player is given one clip 4500 long. The
 * tests then prepare and play that clip, follow its position events and drive pause, seek, share
 * and stop. Others check how errors and leaving the activity are reported. step turns each result
 * into its message and prefixes error results with "error ".
 */
package com.pelberix.plugin.videoplayer;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.cytavex.hss.R;
import com.draratro.smc.Launcher;
import com.draratro.smc.MainActivity;

import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.PageBridge;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The page plays the Videoplayer plugin as the start command does; the host's media player knows one clip. */
@RunWith(RobolectricTestRunner.class)
public class CordovaPlayerTest {
    private static final String CLIP = "\"http://media.test/clip.mp4\"";
    /**
     * JUnit makes a new instance for each test, so each test launches its own app.
     */
    private final Launcher app = new Launcher();

    @Before
    public void thePageListens() throws Exception {
        app.launch();
        step("Videoplayer setEventListener []");
        step("Videoplayer setIntEventListener []");
        step("Videoplayer setErrorListener []");
        // Registers the only clip the media player will play; its 4500 appears later as a
        // VIDEO_DURATION of 4.
        step("media http://media.test/clip.mp4 4500");
    }

    @Test
    public void aClearStreamPlaysPausesSeeksAndEnds() throws Exception {
        // The arguments are a title, 0, the clip URL, an empty licence URL and true; prepare
        // answers onReady at once.
        assertEquals(Arrays.asList("onReady"), step("Videoplayer prepare [\"Clip\", 0, " + CLIP + ", \"\", true]"));
        assertEquals(Arrays.asList("PLAYER_READY", "PLAYBACK_RESUMED"), step("Videoplayer play []"));
        // 2500 ms of play brings the duration and a single position event, at 1.
        assertEquals(Arrays.asList("{\"event\":\"VIDEO_DURATION\",\"value\":4}", position(1)), step("wait 2500"));
        assertEquals(Arrays.asList("PLAYBACK_PAUSED"), step("Videoplayer pause []"));
        // One more position event, at 2, still arrives in the second after the pause.
        assertEquals(Arrays.asList(position(2)), step("wait 1000"));
        step("Videoplayer seek [3]");
        // Playback goes on from the seek to 3, so the 2000 ms wait below brings positions 3 and 4
        // and then the end.
        assertEquals(Arrays.asList("PLAYBACK_RESUMED"), step("Videoplayer resume []"));
        // the end: the player reports it is ready again, then the activity stops and is paused
        assertEquals(Arrays.asList(position(3), position(4), "PLAYBACK_COMPLETED", "PLAYER_READY", "PLAYBACK_STOPPED",
                "PLAYBACK_PAUSED"), step("wait 2000"));
        // After the end the player screen is gone and MainActivity is in front again.
        assertEquals(MainActivity.class, app.foreground().getClass());
    }

    @Test
    public void withSharingOnTheShareButtonSharesAndStopClosesThePlayer() throws Exception {
        step("Videoplayer setSocialSharingSettings [true]");
        step("Videoplayer prepare [\"Clip\", 0, " + CLIP + ", \"\", true]");
        step("Videoplayer play []");
        // Clicking share pauses playback before the sharing event is sent.
        assertEquals(Arrays.asList("PLAYBACK_PAUSED", "SOCIAL_SHARING"), step("click shareButton"));
        assertEquals(Arrays.asList("PLAYBACK_STOPPED"), step("Videoplayer stop []"));
        assertEquals(MainActivity.class, app.foreground().getClass());
        // After stop, no more events reach the page, even 3000 ms later.
        assertEquals(Arrays.asList(), step("wait 3000"));
    }

    @Test
    public void aStreamLeftForAnotherActivityPlaysOnWhenTheUserComesBack() throws Exception {
        step("Videoplayer prepare [\"Clip\", 0, " + CLIP + ", \"\", true]");
        step("Videoplayer play []");
        // Opening another page of the app pauses the stream, and going back resumes it.
        assertEquals(Arrays.asList("PLAYBACK_PAUSED"), step("open smc://home"));
        assertEquals(Arrays.asList("PLAYBACK_RESUMED"), step("back"));
    }

    @Test
    public void aPageThatPreparesBeforeItListensGetsTheLaterEvents() throws Exception {
        // Clears the listeners set in thePageListens, so prepare runs with none, and only the
        // events after setEventListener are checked.
        CordovaPlayer.listener.setEventListener(null);
        CordovaPlayer.listener.setIntEventListener(null);
        CordovaPlayer.listener.setErrorListener(null);
        step("Videoplayer prepare [\"Clip\", 0, " + CLIP + ", \"\", true]");
        step("Videoplayer setEventListener []");
        assertEquals(Arrays.asList("PLAYER_READY", "PLAYBACK_RESUMED"), step("Videoplayer play []"));
    }

    @Test
    public void aUrlTheMediaPlayerRefusesReachesTheErrorListener() throws Exception {
        step("Videoplayer prepare [\"Missing\", 0, \"http://media.test/missing.mp4\", \"\", true]");
        // A URL the media player does not know fails on play with an error result carrying
        // UNKNOWN_ERROR.
        assertEquals(Arrays.asList("error UNKNOWN_ERROR"), step("Videoplayer play []"));
        assertEquals(Arrays.asList(), step("wait 2000"));
        // Nothing follows the failure, and the player screen's status view shows the media
        // player's error text.
        assertEquals("Playback error -1 (0)", status());
    }

    @Test
    public void aProtectedStreamEndsInTheDrmError() throws Exception {
        // With a licence URL and a Manifest stream, play fails with the same error result, and the
        // status view shows the DRM message.
        step("Videoplayer prepare [\"Protected\", 0, \"http://media.test/drm.ism/Manifest\", \"http://licence.test/rightsmanager.asmx\", true]");
        assertEquals(Arrays.asList("error UNKNOWN_ERROR"), step("Videoplayer play []"));
        assertEquals("DRM error: this video cannot be played", status());
    }

    /** What came back to the page for a line: each result's message, an error's marked as one. */
    private List<String> step(String line) throws Exception {
        List<String> messages = new ArrayList<>();
        for (PageBridge.Result result : app.step(line)) {
            // Status is compared by ordinal because Result holds the raw status number sent over
            // the bridge.
            messages.add((result.status == PluginResult.Status.ERROR.ordinal() ? "error " : "") + result.message);
        }
        return messages;
    }

    /**
     * position(3), for example, gives {"event":"VIDEO_POSITION","value":3}, the JSON the event
     * listener receives.
     */
    private static String position(int seconds) {
        return "{\"event\":\"VIDEO_POSITION\",\"value\":" + seconds + "}";
    }

    private String status() {
        // The foreground activity must have a statusView, or this throws a NullPointerException.
        return ((TextView) app.foreground().findViewById(R.id.statusView)).getText().toString();
    }
}
