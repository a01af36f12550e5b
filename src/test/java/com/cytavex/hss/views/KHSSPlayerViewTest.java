/*
 * Tests MHSSPlayerView under Robolectric. ShadowMediaPlayer gives each test URL a 3000 ms clip,
 * and the test fires the fake surface holder's callbacks itself. The states the view reports
 * through its VideoStateListener are recorded as words and compared whole. Idling the main looper
 * runs posted work, and idleFor lets playback reach the clip's end. The cases cover starting play,
 * handing the player to a new view through the retained object, restoring saved state, and the
 * static caption fonts not keeping a view alive.
 */
package com.cytavex.hss.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.Parcelable;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.cytavex.hss.R;
import com.cytavex.hss.data.HSSPlaylistItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import java.lang.ref.WeakReference;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KHSSPlayerViewTest {
    private final List<String> states = new ArrayList<>();

    @Test
    public void anItemOpensThenPlaysOnceTheSurfaceIsThereAndIsReadyAgainAtItsEnd() {
        String url = "http://media.test/clip.mp4";
        // MediaInfo gives a 3000 ms duration and no preparation delay, so the clip is prepared on
        // the next idle.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(3000, 0));
        MHSSPlayerView view = attachedView();
        record(view);

        // Play on the empty playlist adds no state. After the item is added, play and idle report
        // only ready, and without a surface the player does not start.
        view.play();
        view.getPlaylist().addItem(HSSPlaylistItem.createWithUrl(url));
        view.play();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("ready"), states);
        assertFalse(view.getPlayer().isPlaying());

        // Once surfaceCreated fires, the play requested earlier starts.
        createSurface(view);
        assertTrue(view.getPlayer().isPlaying());
        view.pause();
        assertFalse(view.getPlayer().isPlaying());
        view.play();
        // Four seconds of idle passes the 3000 ms end, so the view reports playing and then ready
        // at completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));

        assertEquals(Arrays.asList("ready", "playing", "paused", "playing", "ready"), states);
    }
    @Test
    public void aViewRestoredFromTheRetainedObjectHearsItsPlayerAndPlaylist() {
        MHSSPlayerView first = attachedView();
        for (String url : Arrays.asList("http://media.test/retained1.mp4", "http://media.test/retained2.mp4")) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(3000, 0));
            first.getPlaylist().addItem(HSSPlaylistItem.createWithUrl(url));
        }
        // Idling prepares the first item before the retained object is taken, so the handed-over
        // player is ready.
        shadowOf(Looper.getMainLooper()).idle();
        Object retained = first.getRetainNonInstanceStateObject();

        MHSSPlayerView second = attachedView();
        second.setRetainedNonInstanceStateObject(retained);
        // The listener goes on the second view only, so every recorded state is one that reaches
        // the new view after the handover.
        record(second);
        second.play();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));

        // the end reaches the new view, which then opens the playlist's next item
        assertEquals(Arrays.asList("playing", "ready", "ready"), states);
    }

    @Test
    public void aNewViewDoesNotTakeThePlayingStateSavedByAnother() {
        String url = "http://media.test/saved.mp4";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(3000, 0));
        MHSSPlayerView first = attachedView();
        first.getPlaylist().addItem(HSSPlaylistItem.createWithUrl(url));
        shadowOf(Looper.getMainLooper()).idle();
        createSurface(first);
        assertTrue(first.getPlayer().isPlaying());
        // Saved while the first view is playing.
        Parcelable saved = first.onSaveInstanceState();

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MHSSPlayerView second = new MHSSPlayerView(activity);
        record(second);
        // The state is restored before the view is attached or has a surface. With no state
        // recorded even after the surface exists, the new view neither starts playing nor reports
        // ready.
        second.onRestoreInstanceState(saved);
        activity.setContentView(second);
        createSurface(second);

        assertEquals(Arrays.asList(), states);
    }

    @Test
    public void theSharedCaptionFontsDoNotKeepTheFirstSubtitleView() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With the static list cleared, the constructor builds it again, and one view leaves eight
        // fonts in it.
        SubtitleView._sCaptionFonts = null;
        WeakReference<SubtitleView> view = new WeakReference<>(new SubtitleView(activity));
        assertEquals(8, SubtitleView._sCaptionFonts.size());

        // A single gc call need not clear a weak reference, so up to ten are tried. A null result
        // shows nothing static still reaches the view.
        for (int i = 0; i < 10 && view.get() != null; i++) {
            System.gc();
        }
        assertNull(view.get());
    }

    /**
     * Each call builds its own activity, so the views never share a window.
     */
    private MHSSPlayerView attachedView() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MHSSPlayerView view = new MHSSPlayerView(activity);
        activity.setContentView(view);
        return view;
    }

    private void record(MHSSPlayerView view) {
        view.setVideoStateListener(new VideoStateListener() {
            @Override
            public void ready() {
                states.add("ready");
            }

            @Override
            public void paused() {
                states.add("paused");
            }

            @Override
            public void playing() {
                states.add("playing");
            }
        });
    }

    /**
     * The fake surface holder never creates a surface itself, so each registered callback's
     * surfaceCreated is called by hand.
     */
    private static void createSurface(MHSSPlayerView view) {
        SurfaceView surface = view.findViewById(R.id.surfaceView);
        for (SurfaceHolder.Callback callback : ((ShadowSurfaceView.FakeSurfaceHolder) surface.getHolder()).getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
    }
}
