package com.cytavex.hss.views;

/**
 * Runnable that sets the text of view r; post it so it runs on the UI thread.
 */
final class HSSPlayerView$4 implements Runnable {
	final String text;

	final HSSPlayerView playerView;

	HSSPlayerView$4(HSSPlayerView view, String text) {
		this.playerView = view;
		this.text = text;
	}

	public final void run() {
		playerView.r.setText(text);
	}
}
