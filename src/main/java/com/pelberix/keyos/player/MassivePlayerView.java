/*
 * A player view that, once inflated, fills its title, button visibility and debug bitrate label
 * from Settings and routes the clicks of its own buttons. Volume opens the system volume panel.
 * Back goes to the hosting activity. Share pauses playback and notifies a SharingListener. When
 * the base view reports READY, the captions button is refreshed before the base class handles the
 * state. hideNavigation is left empty, so the hosting activity alone manages the system bars.
 */
package com.pelberix.keyos.player;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cytavex.hss.views.KHSSPlayerView;
import com.cytavex.hss.views.MHSSPlayerView;

public class MassivePlayerView extends MHSSPlayerView implements View.OnClickListener {

	SeekBar positionSlider;
	MediaPlayer player;

	TextView bitrateView;

	ImageButton volumeButton, backButton, sharingButton;

	/**
	 * VideoPlayerActivity implements this and turns it into a SOCIAL_SHARING event.
	 */
	interface SharingListener {
		public void onShare();
	}

	SharingListener sharingListener;

	public void setOnShareListener(SharingListener listener) {
		this.sharingListener = listener;
	}

	 @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public MassivePlayerView(Context context) {
		 // The shorter constructors delegate to the three-argument one, passing null attributes
		 // where absent and -1 as defStyle.
		 this(context, null, -1);
	 }
	 public MassivePlayerView(Context context, AttributeSet attrs) {
		 this(context, attrs, -1);
	 }
	 @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public MassivePlayerView(Context context, AttributeSet attrs, int defStyle) {
		 super(context, attrs, defStyle);
	 }

	@Override
	protected void onFinishInflate() {
		// super runs first so the child views exist. Each id looked up below must be in the
		// inflated layout, or the calls on the result throw. Settings are read only here, so later
		// changes to title, sharing or debug are not reflected.
		super.onFinishInflate();

		// set title
		TextView title = (TextView)findViewById(R.id.titleView);
		title.setText(Settings.getTitle());

		// setup buttons
		volumeButton = (ImageButton)findViewById(R.id.volumeButton);
		volumeButton.setOnClickListener(this);
		backButton = (ImageButton)findViewById(R.id.backButton);
		backButton.setOnClickListener(this);
		
		sharingButton = (ImageButton)findViewById(R.id.shareButton);
		// Settings.setAllowSharing must be called before inflation, or the button starts hidden.
		sharingButton.setVisibility(Settings.getAllowSharing() ? VISIBLE : GONE);
		sharingButton.setOnClickListener(this);

		// show advanced bitrate infos for debug
		bitrateView = (TextView)findViewById(R.id.bitrateView);
		bitrateView.setVisibility(Settings.getDebug() ? VISIBLE : GONE);
	}

	@Override
	public void onClick(View v) {
		if (v == volumeButton) {
			AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
	        // ADJUST_SAME with FLAG_SHOW_UI shows the system volume panel without changing the
	        // music stream level.
	        am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
		} else if (v == backButton) {
			// The view must be inflated with an Activity context. In VideoPlayerActivity,
			// onBackPressed dispatches PLAYBACK_STOPPED and then closes the activity.
			Activity activity = (Activity)getContext();
			activity.onBackPressed();
		} else if (v == sharingButton) {
			if (sharingListener != null) {
				// Playback is paused before the listener runs. Without a listener, the click does
				// nothing at all.
				pause();
				sharingListener.onShare();
			}
		}
	}

	/*
	 * Override this method to prevent the PlayerView to (re)show system navigation
	 */
	@Override
	public void hideNavigation () { }

	/*
	 * Show/Hide the bitrate debug info view
	 */
	@Override
	public void showDebugInfos(boolean show) {
		super.showDebugInfos(show);
	}

	public void setBitRateInfo(String info) {
		// bitrateView is assigned in onFinishInflate, so this works only after inflation.
		bitrateView.setText(info);
	}


	@Override
	protected void updateStateUI(KHSSPlayerView.State state) {
		switch(state) {
			case READY: {
				// Captions count as available only when the track list exists and is non-empty.
				boolean captionsAvailable = mCaptionsTracks != null && mCaptionsTracks.size() != 0;
				safeSetVisibility(mCaptionsButton, captionsAvailable ? VISIBLE : GONE);
				// The enabled setting picks a blue icon at full opacity, and otherwise a white
				// icon at half opacity. This happens even when the button is hidden.
				mCaptionsButton.setImageResource(Settings.getCaptionEnabled() ? R.drawable.ic_closed_caption_blue_36dp : R.drawable.ic_closed_caption_white_36dp);
				mCaptionsButton.setAlpha(Settings.getCaptionEnabled() ? 1: 0.5f);
				// The track selector opens automatically only if both hold. For example, with
				// captions enabled but zero tracks, the button is hidden and no selector appears.
				if (Settings.getCaptionEnabled() && captionsAvailable) showCaptionsTrackSelector();
				break;
			}
			default:
				break;
		}
		// Runs for every state, after the READY adjustments.
		super.updateStateUI(state);
	}
}
