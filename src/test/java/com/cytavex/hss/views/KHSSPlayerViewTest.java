package com.cytavex.hss.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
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
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(3000, 0));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MHSSPlayerView view = new MHSSPlayerView(activity);
        activity.setContentView(view);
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

        view.play();
        view.getPlaylist().addItem(HSSPlaylistItem.createWithUrl(url));
        view.play();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("ready"), states);
        assertFalse(view.getPlayer().isPlaying());

        SurfaceView surface = view.findViewById(R.id.surfaceView);
        for (SurfaceHolder.Callback callback : ((ShadowSurfaceView.FakeSurfaceHolder) surface.getHolder()).getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        assertTrue(view.getPlayer().isPlaying());
        view.pause();
        assertFalse(view.getPlayer().isPlaying());
        view.play();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));

        assertEquals(Arrays.asList("ready", "playing", "paused", "playing", "ready"), states);
    }
}
