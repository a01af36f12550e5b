/*
 * A static API that turns each call into an explicit intent for VideoPlayerActivity. Each command
 * is an action string, plus an int extra for seek. The intent is started from the host activity in
 * Settings, and the activity applies it in processIntent. Settings.setActivity must have been
 * called first.
 */
package com.pelberix.keyos.player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class VideoPlayer {

	static void sendAction(String action) {
		Intent i = createAction(action);
		sendIntent(i);
	}

	static void sendAction(String action, int extraValue) {
		Intent i = createAction(action);
		// The extra is read back with getIntExtra under the same key.
		i.putExtra(VideoPlayerActivity.ExtraValue, extraValue);
		sendIntent(i);
	}

	static Intent createIntent() {
		Context context = Settings.getContext();
		return new Intent(context, VideoPlayerActivity.class);
	}

	static Intent createAction(String action) {
		Intent i = createIntent();
		i.setAction(action);
		return i;
	}

	static void sendIntent(Intent intent) {
		Activity activity = Settings.getActivity();
		// Delivery goes through the host activity's startActivity each time.
		activity.startActivity(intent);
	}

	// =============================================================================
	// PUBLIC API
	// =============================================================================
	public static void prepare() {
		// The intent has no action, so processIntent does nothing and the activity just opens.
		Activity activity = Settings.getActivity();
		Context context = activity.getApplicationContext();
		Intent i = new Intent(context, VideoPlayerActivity.class);
		sendIntent(i);
	}

	public static void play() {
		sendAction(VideoPlayerActivity.ActionPlay);
	}

	public static void resume() {
		sendAction(VideoPlayerActivity.ActionResume);
	}

	public static void pause() {
		sendAction(VideoPlayerActivity.ActionPause);
	}

	public static void seek(int position/*sec*/) {
		// The position is in seconds. The activity multiplies it by 1000 before passing it to the
		// player.
		sendAction(VideoPlayerActivity.ActionSeek, position);
	}

	public static void stop() {
		sendAction(VideoPlayerActivity.ActionStop);
	}
}
