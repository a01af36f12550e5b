package com.cytavex.hss.views;

import android.view.View;

/**
 * Click handler that dismisses the overlay held in p and then runs the player view's follow-up
 * step.
 */
final class HSSPlayerView$10 implements View.OnClickListener
{
	final HSSPlayerView playerView;

	HSSPlayerView$10(HSSPlayerView view)
	{
		this.playerView = view;
	}

	public final void onClick(final View v)
	{
		playerView.removeView(playerView.p);
		HSSPlayerView.access$7600(this.playerView);
	}
}
