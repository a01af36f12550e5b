/*
 * Supplies the HSS framework with its download settings and a security handler through overridden
 * hooks, and logs whether HSS initialization succeeded or failed with a reason code.
 */
package com.pelberix.keyos.player;

import com.cytavex.hss.HSSApplication;
import com.cytavex.hss.HSSParams;
import com.cytavex.hss.handlers.HSSSecurityHandler;
import com.pelberix.videoplayer.util.MassiveUtil;

public class VideoPlayerApplication extends HSSApplication {

    @Override
    public HSSParams getHSSParams() {
        // The settings allow at most one download at a time, pause downloads during playback,
        // delete expired content and pick the save location automatically.
        HSSParams params = new HSSParams();
        params.autoDeleteExpired = true;
        params.pauseDownloadsWhenPlaying = true;
        params.autoSelectSaveLocation = true;
        params.maxSimultaneousDownloads = 1;
        return params;
    }

    @Override
    public HSSSecurityHandler getHSSSecurityHandler() {
        // The handler is set up with this application before its shared instance is fetched and
        // returned.
        SampleHSSSecurityHandler.initialize(this);
        return SampleHSSSecurityHandler.getInstance();
    }

    @Override
    public void onHSSInitialized() {
        MassiveUtil.trace("onHSSInitialized");
    }

    @Override
    public byte[] getLicense() {
        return null;
    }

    @Override
    public void onHSSInitializeFailed(int reason) {
        MassiveUtil.trace("could not initialize because of reason " + reason);
    }
}
