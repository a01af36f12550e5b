package com.pelberix.keyos.player;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Looper;

import com.cytavex.hss.HSSPlayer;
import com.pelberix.videoplayer.event.CordovaListener;
import com.pelberix.videoplayer.event.ToHaxe;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerListenerTest {
    private final List<String> page = new ArrayList<>();
    private MassivePlayerView view;

    @Before
    public void thePlayerIsShown() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(R.layout.player);
        view = activity.findViewById(R.id.playerView);
        ToHaxe.setListener(new CordovaListener() {
            @Override
            public void onIntEvent(String event, int value) {
                page.add(event + " " + value);
            }

            @Override
            public void onEvent(String event) {
                page.add(event);
            }

            @Override
            public void onError(String error) {
                page.add(error);
            }
        });
    }

    @Test
    public void errorsReachThePageByTheirKind() {
        MediaPlayerListener listener = new MediaPlayerListener(view);
        listener.onError(null, MediaPlayer.MEDIA_ERROR_SERVER_DIED, MediaPlayer.MEDIA_ERROR_MALFORMED);
        listener.onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_UNSUPPORTED);
        listener.onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_MALFORMED);
        listener.onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        listener.onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_TIMED_OUT);
        listener.onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_SYSTEM);
        // the SDK's own codes come in what, such as its DRM error
        listener.onError(null, 258, 0);

        assertEquals(Arrays.asList(VideoError.NETWORK_ERROR, VideoError.UNSUPPORTED_FORMAT, VideoError.DECODE_ERROR,
                VideoError.DECODE_ERROR, VideoError.NETWORK_ERROR, VideoError.UNKNOWN_ERROR, VideoError.UNKNOWN_ERROR), page);
    }

    @Test
    public void positionAndDurationGoOutEachSecondInWholeSecondsWhenTheyChange() {
        String url = "http://media.test/clip.mp4";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(10000, 0));
        HSSPlayer player = view.getPlayer();
        MediaPlayerListener first = new MediaPlayerListener(view);
        player.openStreamURL(url, null, null, null);
        second();
        player.setPosition(2500);
        second();
        second();
        // the next playback's listener, once the view that started the first has gone
        first.handler.removeCallbacks(first.onEverySecond);
        new MediaPlayerListener(view);
        second();

        assertEquals(Arrays.asList("VIDEO_DURATION 10", "VIDEO_POSITION 2", "VIDEO_POSITION 2", "VIDEO_DURATION 10"), page);
    }

    private static void second() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
