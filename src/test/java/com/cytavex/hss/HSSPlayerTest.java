/*
 * Checks which underlying player HSSPlayer creates for each way of opening a stream when no agent
 * exists. Every open reports the created player and its type through OnPlayerCreatedListener, and
 * errors go to the OnErrorListener. assertCreated checks and empties the created list, so each
 * open is checked alone. A plain URL gets a MediaPlayer, while a licence URL, PlayReady custom
 * data, a Widevine URL, a Marlin token, a token or a download gets an LgySDRMPlayer.
 */
package com.cytavex.hss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.MediaPlayer;

import com.cytavex.player.LgyPlayer;
import com.cytavex.splayer.LgySDRMPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Without an agent (the licence is refused): no DRM agent, no download manager. */
@RunWith(RobolectricTestRunner.class)
public class HSSPlayerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Holds pairs, the type and then the player object, in the order assertCreated reads them.
     */
    private final List<Object> created = new ArrayList<Object>();
    private final List<Integer> errors = new ArrayList<Integer>();

    @Test
    public void aClearUrlPlaysOnTheNativePlayerAndTheRestOnSdrm() {
        HSSPlayer player = new HSSPlayer(context);
        player.setOnPlayerCreatedListener(new HSSPlayer.OnPlayerCreatedListener() {
            @Override
            public void OnPlayerCreated(Object underlying, HSSPlayer.HSSPlayerType type) {
                created.add(type);
                created.add(underlying);
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                errors.add(what);
                // Returning true marks the error as handled.
                return true;
            }
        });

        player.openStreamURL("http://media.test/clear.mp4", null, null, null);
        assertCreated(HSSPlayer.HSSPlayerType.TYPE_NATIVEPLAYER, MediaPlayer.class);

        // a licence URL: the SDRM player is created, then the DRM agent is missing
        errors.clear();
        player.openStreamURL("http://media.test/drm.ism/Manifest", "http://licence.test/rightsmanager.asmx", null, null);
        assertCreated(HSSPlayer.HSSPlayerType.TYPE_LGYSDRMPLAYER, LgySDRMPlayer.class);
        assertEquals(HSSPlayer.ERROR_DRM, (int) errors.get(0));
        // A licence URL passed to openStreamURL selects the PlayReady module.
        assertEquals(LgySDRMPlayer.MODULE_PLAYREADY, player.getLicenseModule());

        // custom data set beforehand by the view also makes the stream a protected one
        player.setPlayreadyLicenseUrlAndCustomData(null, "<data/>");
        player.openStreamURL("http://media.test/drm.ism/Manifest", null, null, null);
        assertCreated(HSSPlayer.HSSPlayerType.TYPE_LGYSDRMPLAYER, LgySDRMPlayer.class);
        // Each DRM setting is reset after its case, so the next open is decided by its own setting
        // alone.
        player.setPlayreadyLicenseUrlAndCustomData(null, null);

        // so does a Widevine licence URL or a Marlin token that the view set
        player.setWidevineLicenseUrl("http://licence.test/widevine");
        player.openStreamURL("http://media.test/drm.mpd", null, null, null);
        assertCreated(HSSPlayer.HSSPlayerType.TYPE_LGYSDRMPLAYER, LgySDRMPlayer.class);
        player.setWidevineLicenseUrl(null);
        player.setMarlinLicenseToken("marlin");
        player.openStreamURL("http://media.test/drm.mpd", null, null, null);
        assertCreated(HSSPlayer.HSSPlayerType.TYPE_LGYSDRMPLAYER, LgySDRMPlayer.class);
        player.setMarlinLicenseToken(null);

        errors.clear();
        player.openToken("0f3a");
        assertCreated(HSSPlayer.HSSPlayerType.TYPE_LGYSDRMPLAYER, LgySDRMPlayer.class);
        // With no agent, openToken fails with ERROR_UNKNOWN and openDownload below fails with
        // ERROR_FILE_IO, each after creating the SDRM player.
        assertEquals(LgyPlayer.ERROR_UNKNOWN, (int) errors.get(0));

        errors.clear();
        player.openDownload(1);
        assertCreated(HSSPlayer.HSSPlayerType.TYPE_LGYSDRMPLAYER, LgySDRMPlayer.class);
        assertEquals(LgyPlayer.ERROR_FILE_IO, (int) errors.get(0));

        player.release();
        // release leaves the player still answering position queries, with 0.
        assertEquals(0, player.getPosition());
    }

    private void assertCreated(HSSPlayer.HSSPlayerType type, Class<?> underlying) {
        assertEquals(type, created.get(0));
        assertTrue(underlying.isInstance(created.get(1)));
        created.clear();
    }
}
