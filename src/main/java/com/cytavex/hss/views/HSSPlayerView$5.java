package com.cytavex.hss.views;

import android.view.SurfaceView;
import android.widget.RelativeLayout;

import com.cytavex.hss.HSSLog;
import com.cytavex.hss.R;

/**
 * Pauses playback and replaces the surface view with a new one.
 */
final class HSSPlayerView$5 implements Runnable {
    final HSSPlayerView playerView;
    final RelativeLayout.LayoutParams params;

    HSSPlayerView$5(HSSPlayerView view, RelativeLayout.LayoutParams layoutParams) {
        this.playerView = view;
        this.params = layoutParams;
    }

    /**
     * Does nothing when ab is null, so no surface swap happens without a player.
     */
    public final void run() {
        if (this.playerView.ab != null) {
            this.playerView.ab.pause();
            // Pause first and mark the state READY, so the old surface goes away while nothing is
            // playing.
            HSSPlayerView.access$9000(this.playerView, HSSPlayerView.State.READY);
            // Unhook the holder callback before removing the old view, so v gets no events from
            // the discarded surface.
            playerView.o.getHolder().removeCallback(playerView.v);
            HSSLog.d("HSSPlayerView", "remove view");
            playerView.removeView(playerView.o);
            playerView.o = new SurfaceView(playerView.getContext());
            playerView.o.setId(R.id.surfaceView);
            playerView.o.getHolder().addCallback(playerView.v);
            HSSLog.d("HSSPlayerView", "add new view");
            // Insert at index 0 so the new surface sits below every other child view.
            playerView.addView(playerView.o, 0, this.params);
            playerView.o.invalidate();
            playerView.requestLayout();
        }
    }
}
