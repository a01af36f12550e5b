/*
 * Turns player callbacks into ToHaxe events, and polls the player once a second for position and
 * duration. The constructor stores the view and its HSS player in static fields, registers itself
 * on the view and starts the polling loop. Because the view, player and last duration are static,
 * each new instance replaces what earlier ones stored, and the static helpers always read the
 * newest player. Completion dispatches PLAYBACK_COMPLETED, asks the activity to stop and ends the
 * loop. VideoPlayerActivity cancels the loop when the view detaches.
 */
package com.pelberix.keyos.player;

import android.annotation.SuppressLint;
import android.os.Handler;

import com.cytavex.hss.HSSPlayer;
import com.pelberix.videoplayer.event.ToHaxe;
import com.pelberix.videoplayer.util.MassiveUtil;

public class MediaPlayerListener implements
		android.media.MediaPlayer.OnCompletionListener,
		android.media.MediaPlayer.OnErrorListener,
		android.media.MediaPlayer.OnBufferingUpdateListener,
		android.media.MediaPlayer.OnInfoListener,
		android.media.MediaPlayer.OnVideoSizeChangedListener {

	/**
	 * These are shared by every instance and by the static helpers. The constructor overwrites
	 * them.
	 */
	static MassivePlayerView videoView;

	static HSSPlayer player;

	static int duration = 0;

	public MediaPlayerListener(MassivePlayerView view) {
		videoView = view;
		// Reset to 0 so the first tick of a new session reports the duration even if it equals the
		// previous video's.
		duration = 0;
		addListeners();
	}

	public void addListeners() {
		MassiveUtil.trace("addListeners");
		// The player must be fetched before the loop starts, because each tick reads it.
		player = videoView.getPlayer();

		videoView.setOnCompletionListener(this);
		videoView.setOnInfoListener(this);
		videoView.setOnCompletionListener(this);
		videoView.setOnErrorListener(this);
		// The first position check runs one second after registration.
		videoPosition();
	}

	@SuppressLint("InlinedApi")
	@Override
	public boolean onInfo(android.media.MediaPlayer mp, int what, int extra) {
		// Only these four info codes produce events. The rest are ignored.
		switch(what) {
		case android.media.MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START :
			ToHaxe.dispatchEvent("PLAYBACK_STARTED");
			break;

		case android.media.MediaPlayer.MEDIA_INFO_BUFFERING_START	:
			ToHaxe.dispatchEvent("BUFFER_EMPTY");
			break;

		case android.media.MediaPlayer.MEDIA_INFO_BUFFERING_END	:
			ToHaxe.dispatchEvent("BUFFER_FULL");
			break;

		case android.media.MediaPlayer.MEDIA_INFO_METADATA_UPDATE		:
			ToHaxe.dispatchIntEvent("ON_METADATAS", -1);
			break;

		default:
			break;
		}

		// true would indicate the info was handled
		return false;
	}

	@Override
	public void onVideoSizeChanged(android.media.MediaPlayer mp, int width, int height) {
	}

	@Override
	public boolean onError(android.media.MediaPlayer mp, int what, int extra) {

		MassiveUtil.trace("onError ::: "  + what + " /// " + extra);

		// A dead media server counts as a network error whatever the extra code is. Otherwise the
		// extra code decides. For example, what=MEDIA_ERROR_UNKNOWN with extra=MEDIA_ERROR_IO
		// gives DECODE_ERROR.
		if (what == android.media.MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
			ToHaxe.dispatchError(VideoError.NETWORK_ERROR);
		} else {

			switch(extra) {

			case android.media.MediaPlayer.MEDIA_ERROR_SYSTEM :
				ToHaxe.dispatchError(VideoError.UNKNOWN_ERROR);
				break;

				// Format not supported
			case android.media.MediaPlayer.MEDIA_ERROR_UNSUPPORTED :
				ToHaxe.dispatchError(VideoError.UNSUPPORTED_FORMAT);
				break;

				// Decoding problem
			case android.media.MediaPlayer.MEDIA_ERROR_MALFORMED :
			case android.media.MediaPlayer.MEDIA_ERROR_IO :
				ToHaxe.dispatchError(VideoError.DECODE_ERROR);
				break;

				// Network timeout
			case android.media.MediaPlayer.MEDIA_ERROR_TIMED_OUT :
				ToHaxe.dispatchError(VideoError.NETWORK_ERROR);
				break;

			default:
				ToHaxe.dispatchError(VideoError.UNKNOWN_ERROR);
				break;
			}
		}

		// Under the MediaPlayer listener contract, false reports the error as not handled.
		return false;
	}

	@Override
	public void onCompletion(android.media.MediaPlayer mp) {
		MassiveUtil.trace("onCompletion");
		ToHaxe.dispatchEvent("PLAYBACK_COMPLETED");
		// This sends an ActionStop intent. The activity then runs onBackPressed, which dispatches
		// PLAYBACK_STOPPED and closes it.
		VideoPlayer.stop();

		// This stops the polling loop so no position events follow completion.
		handler.removeCallbacks(onEverySecond);
	}

	@Override
	public void onBufferingUpdate(android.media.MediaPlayer mp, int percent) {
		MassiveUtil.trace("onBufferingUpdate ::: " + mp + " /// " + percent);
		ToHaxe.dispatchIntEvent("BUFFER_UPDATE", percent);
	}

	static void videoWidth() {
		int width = player.getVideoWidth();
		int height = player.getVideoHeight();

		ToHaxe.dispatchIntEvent("ON_VIDEO_WIDTH", width);
		ToHaxe.dispatchIntEvent("ON_VIDEO_HEIGHT", height);
	}

	static void videoDuration() {
		// The value is cast to int and then divided, truncating to whole seconds. For example,
		// 125400 ms gives 125.
		int durationSeconds = (int)player.getDuration() / 1000; // to second

		// Only a change is dispatched. Ticks with the same whole-second duration stay silent.
		if (duration != durationSeconds) {
			duration = durationSeconds;
			ToHaxe.dispatchIntEvent("VIDEO_DURATION", duration);
		}
	}

	static void bufferFull() {
		ToHaxe.dispatchEvent("BUFFER_FULL");
	}

	// =============================================================================
	// ON EVERY SECOND
	// =============================================================================
	final Handler handler = new Handler();
	final Runnable onEverySecond = new Runnable() {

		// Starts at 0, the same value that is never reported.
		int prevPos;

		@Override
		public void run() {
			// No position is read and nothing is rescheduled until a view has been stored.
			if (videoView != null) {
				int positionMs 	= (int)player.getPosition();
				int positionSeconds 	= positionMs / 1000; // to second

				// Whole seconds are sent once per change, and 0 is skipped. For example, readings
				// of 4500 ms then 4999 ms both give 4, so only the first is dispatched.
				if (prevPos != positionSeconds && positionSeconds != 0) {
					ToHaxe.dispatchIntEvent("VIDEO_POSITION", positionSeconds);
					prevPos = positionSeconds;
				}
				// Duration is rechecked each tick, so it is reported once the player knows it and
				// again if it changes.
				videoDuration();
				// Reschedules itself every second while a view is set; onCompletion and the
				// activity, when the view detaches, remove it.
				handler.postDelayed(onEverySecond, 1 * 1000);
			}
		}
	};

	void videoPosition() {
		// The Handler was created on the constructing thread, so every tick runs on that thread's
		// Looper.
		handler.postDelayed(onEverySecond, 1 * 1000);
	}
}
