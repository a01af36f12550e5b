package com.cytavex.hss.views;

import android.view.View;

final class HSSPlayerView$8 implements View.OnClickListener
{
    final HSSPlayerView playerView;

    HSSPlayerView$8(HSSPlayerView view)
    {
        this.playerView = view;
    }

    /**
     * Dismisses the overlay in p without changing any track, then runs the same follow-up step.
     */
    public final void onClick(final View v)
    {
        playerView.removeView(playerView.p);
        HSSPlayerView.access$7600(this.playerView);
    }
}
