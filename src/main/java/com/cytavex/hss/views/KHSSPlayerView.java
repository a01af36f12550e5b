package com.cytavex.hss.views;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cytavex.hss.HSSAgent;
import com.cytavex.hss.HSSLog;
import com.cytavex.hss.HSSPlayer;
import com.cytavex.hss.R;
import com.cytavex.hss.data.HSSPlaylist;
import com.cytavex.hss.data.HSSPlaylistItem;
import com.cytavex.player.LgyPlayer;
import com.cytavex.player.LgySubtitle;
import com.cytavex.player.LgyTrack;
import com.cytavex.splayer.LgySDRMPlayer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Locale;

/**
 * Class: HSSPlayerView A control view that lets you view and interact with
 * video media. A HSSPlayerView consists of a surface for video playback and one
 * set of transport controls. This class can be instantiated in 3 ways, either
 * manually by passing the context as a parameter to the constructor, via a XML
 * layout or from one of the default constructors available for View.
 * 
 * For a manual instantiation just call new KHSSPlayerView(getContext()) and
 * provide the result to the parent view with
 * addView(hssPlayerView).<br/>
 * <br/>
 * When instantiated via XML the parameters for initializing the drawables are
 * available in the attrs.xml file, and you can just put the view in an xml
 * layout like the following : <code>
 * &lt;com.cytavex.hss.views.KHSSPlayerView<br/>
 * 		android:id="@+id/hssplayerview_sample"<br/>
 * 		android:layout_width="match_parent"<br/>
 * 		android:layout_height="wrap_content"<br/>
 * 		hss:playDrawable="@drawable/ic_play_arrow_white_36dp"<br/>
 * 		hss:pauseDrawable="@drawable/ic_pause_white_36dp"<br/>
 * 		hss:fullscreenDrawable="@drawable/ic_fullscreen_white_36dp"<br/>
 * 		hss:windowedDrawable="@drawable/ic_fullscreen_exit_white_36dp"<br/>
 * 		hss:seekBackground="@drawable/seek_background"<br/>
 *      hss:seekThumbDrawable="@drawable/seek_thumb"/&gt;<br/>
 * </code>
 */
@SuppressLint("NewApi")
@TargetApi(11)
/**
 * PlayerView that is entirely controlled by the HSSPlayer
 */
public class KHSSPlayerView extends RelativeLayout {

	private static final String TAG = "HSSPlayerView";

	// some internal message enums
	private static final int UPDATE_POSITION = 100;
	private static final int HIDE_CONTROLS = 101;
	private static final int RELEASE_PLAYER = 102;
	private static final int HIDE_NAV = 103;
	private static final int UPDATE_PROGRESS = 104;

	/*
	 * UI elements and defaults
	 */

	// controls
	private int mPlayDrawable;
	private int mPauseDrawable;
	private int mFullscreenDrawable;
	private int mWindowedDrawable;
	private int mCloseDrawable;
	private int mPreviousDrawable;
	private int mNextDrawable;
	private int mAudioDrawable;
	private int mCaptionsDrawable;
	private int mRatioDrawable;
	private int mThumbDrawable;
	private int mProgressDrawable;
	private View mPlayPauseButton = null;
	private View mAudioButton = null;
	protected ImageButton mCaptionsButton = null; // note: protected in order
													// to let custom audio/tv
													// audio quality selectors
													// to hide/show it
	private View mRatioButton = null;
	private View mFullscreenButton = null;
	private View mCloseButton = null;
	private View mPreviousButton = null;
	private View mNextButton = null;
	private SeekBar mPositionSlider = null;
	private TextView mPositionView = null;
	private TextView mDurationView = null;
	private TextView mStatusView = null;
	private View mBufferingView = null;
	private ViewGroup mControlsView = null;

	// video view
	private SurfaceView mSurfaceView = null;

	// audio
	private int mTrackSelectionItemLayout;
	private int mTrackSelectionTextColor;
	private int mTrackSelectionBackgroundColor;
	private ViewGroup mTrackSelectionView = null;

	// debug view
	private LinearLayout mDebugView = null;
	private TextView mProfileView = null;
	private TextView mDRMView = null;
	private TextView mSecurityView = null;

	// layouts & styles
	private int mControlsLayout = R.layout.player_layout_default;

	// listener instances
	private HSSPlayerViewPrivateListeners mListenerInstance = new HSSPlayerViewPrivateListeners();
	private HSSPlayerViewListeners.OnFullscreenListener mFullscreenListener;
	private HSSPlayerViewListeners.OnCloseEventListener mCloseEventListener;
	private HSSPlayerViewListeners.OnTrackSelectionListener mTrackSelectionListener;
	private MediaPlayer.OnPreparedListener mPreparedListener;
	private MediaPlayer.OnErrorListener mErrorListener;
	private MediaPlayer.OnInfoListener mInfoListener;
	private MediaPlayer.OnVideoSizeChangedListener mVideoSizeChangedListener;
	private MediaPlayer.OnCompletionListener mCompletionListener;
	private LgyPlayer.AdaptiveStreamingListener mAdaptiveListener;

	/*
	 * internal working states objects
	 */

	// playback state infos
	private int mCurrentLevel = 0;
	private long mCurrentBitrate = 0;
	private int mDisplayWidth = 0;
	private int mDisplayHeight = 0;
	private long mCurrentPosition = 0;
	private long mDuration = 0;
	private boolean mAutoPlay = true;
	private int mHideDelay = 5000;
	private int mReleasePlayerDelay = 1000;
	private int mVideoWidth = 0;
	private int mVideoHeight = 0;
	private double mSampleRatio = 0;

	// player instance
	private HSSPlayer mPlayer = null;
	private HSSPlaylist mPlaylist = null;
	private HSSPlaylistItem mCurrentItem = null;
	private State mCurrentState = State.INIT;
	private Object mUnderlyingPlayer = null;
	private boolean mFullscreen = false;
	private boolean mSurfaceReady = false;

	// tracks infos
	private LgyTrack[] mTracks = null;
	private ArrayList<LgyTrack> mAudioTracks = null;
	protected ArrayList<LgyTrack> mCaptionsTracks = null; // note: protected in
															// order to let
															// custom audio/tv
															// audio quality
															// selectors to
															// hide/show it

	/*
	 * views and ui related
	 */

	// views and drawable states pushback/restore for fullscreen
	private ViewGroup.LayoutParams mOriginalParams;
	private ViewGroup mParentView;
	private int mParentIndex;
	private ViewGroup mRootView;
	private int mWindowUIFlags;

	// string formatting for textview uis
	private StringBuilder mFormatBuilder;
	private Formatter mFormatter;
	private HashMap<String, String> mPlayerParams = new HashMap<String, String>();
	private boolean mShowDebugInfos = false;

	/**
	 * Instantiates a new HSS player view. constructor for instantiating the
	 * HSSPlayerView from a java code, it is required to add it manually to a
	 * parent view later
	 * 
	 * @param context
	 *            The field parameter to pass the context to it
	 */
	@TargetApi(11)
	public KHSSPlayerView(Context context) {
		// This path skips onFinishInflate, so the controls are loaded explicitly here.
		this(context, null, R.attr.hssPlayerViewStyle);
		this.loadControls();
	}

	/**
	 * Instantiates a new HSS player view from xml styles. This constructor is
	 * used by Android to instantiate the view from an xml, to use it,
	 * customized styles can be passed in attrs, see
	 * {@link #KHSSPlayerView(Context, AttributeSet, int)} or styles attr.
	 * 
	 * @param context
	 *            the context
	 * @param attrs
	 *            the attributes
	 */
	public KHSSPlayerView(Context context, AttributeSet attrs) {
		this(context, attrs, R.attr.hssPlayerViewStyle);
	}

	/**
	 * Instantiates a new HSS player view from xml, this is required for
	 * exposing styles attributes to xmls, see attrs.xml file for the available
	 * styles exposed, see {@link #loadStyle(AttributeSet, int)} for reference
	 * of how they are loaded from attrs & styles
	 * 
	 * @param context
	 *            the context
	 * @param attrs
	 *            the attributes
	 * @param defStyle
	 *            the def style to use when attributes are not given
	 */
	@TargetApi(14)
	public KHSSPlayerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// load the style attributes
		loadStyle(attrs, defStyle);

		if (android.os.Build.VERSION.SDK_INT >= 14)
			this.setFitsSystemWindows(false);
	}

	/**
	 * Method to set the seek bar change listeners in the parent class.
	 * 
	 * @param listener
	 */

	public void setSeekListener(SeekBar.OnSeekBarChangeListener listener) {
		mListenerInstance.setSeekListener(listener);
	}

	/**
	 * Load the styles attributes into the styles.
	 * 
	 * @param attrs
	 *            is the attributes to merge into it, can be null
	 * @param defStyle
	 *            style to use when using default constructor, it defines the
	 *            default value, most usually : R.attr.hssPlayerViewStyle, See
	 *            attrs.xml and styles.xml.<br/>
	 * <br/>
	 */
	public void loadStyle(AttributeSet attrs, int defStyle) {
		TypedArray array = null;

		try {
			// The style chain is the XML attributes, then the theme style attribute, then the
			// built-in default style.
			array = getContext().obtainStyledAttributes(attrs, R.styleable.HSSPlayerView, defStyle, R.style.hssPlayerViewStyleDefault);

			mControlsLayout = array.getResourceId(R.styleable.HSSPlayerView_controlsLayout, R.layout.player_layout_default);
			mAudioDrawable = array.getResourceId(R.styleable.HSSPlayerView_audioDrawable, R.drawable.default_audio);
			mCaptionsDrawable = array.getResourceId(R.styleable.HSSPlayerView_captionsDrawable, R.drawable.default_captions);
			mCloseDrawable = array.getResourceId(R.styleable.HSSPlayerView_closeDrawable, R.drawable.default_close);
			mFullscreenDrawable = array.getResourceId(R.styleable.HSSPlayerView_fullscreenDrawable, R.drawable.default_fullscreen);
			mNextDrawable = array.getResourceId(R.styleable.HSSPlayerView_nextDrawable, R.drawable.default_next);
			mPauseDrawable = array.getResourceId(R.styleable.HSSPlayerView_pauseDrawable, R.drawable.default_pause);
			mPlayDrawable = array.getResourceId(R.styleable.HSSPlayerView_playDrawable, R.drawable.default_play);
			mPreviousDrawable = array.getResourceId(R.styleable.HSSPlayerView_previousDrawable, R.drawable.default_previous);
			mRatioDrawable = array.getResourceId(R.styleable.HSSPlayerView_ratioDrawable, R.drawable.default_ratio);
			mWindowedDrawable = array.getResourceId(R.styleable.HSSPlayerView_windowedDrawable, R.drawable.default_windowed);
			mThumbDrawable = array.getResourceId(R.styleable.HSSPlayerView_seekThumbDrawable, R.drawable.default_seek_thumb);
			mProgressDrawable = array.getResourceId(R.styleable.HSSPlayerView_seekBackground, R.drawable.default_seek_background);
			mTrackSelectionItemLayout = array.getResourceId(R.styleable.HSSPlayerView_trackSelectionItemLayout, R.layout.default_track_item);
			mTrackSelectionTextColor = array
					.getResourceId(R.styleable.HSSPlayerView_trackSelectionTextColor, R.color.default_track_selection_color);
			// The default background is black at 0xCC alpha, about 80% opaque.
			mTrackSelectionBackgroundColor = array.getColor(R.styleable.HSSPlayerView_trackSelectionBackground, 0xCC000000);
		} catch (Exception e) {
		} finally {
			array.recycle();
		}
	}

	/**
	 * This method is to ensure that OnClickListeners are properly set only on
	 * not null parameters.
	 * 
	 * @param v
	 *            : View to be set on
	 * @param l
	 *            : OnClickListener object to set on
	 */
	private void safeSetOnClickListener(View v, OnClickListener l) {
		if (v != null)
			v.setOnClickListener(l);
	}

	/**
	 * This method is to ensure that BackgroundResources are properly set only
	 * on not null parameters.
	 * 
	 * @param v
	 *            : View to be set on
	 * @param resid
	 *            : resource ID of the background drawable.
	 */
	private void safeSetBackground(View v, int resid) {
		if (v != null)
			v.setBackgroundResource(resid);
	}

	/**
	 * This method is to ensure that Visibility parameters are properly set only
	 * on not null parameters. It also ensures non blocking setting by handling
	 * posting to UI Thread if the call is made from another thread.
	 * 
	 * @param v
	 * @param visibility
	 */
	public void safeSetVisibility(final View v, final int visibility) {
		if (v != null) {
			// Calls from other threads are posted, so the change lands on the next main loop pass
			// rather than immediately.
			if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper())
				v.setVisibility(visibility);
			else
				this.post(new Runnable() {

					@Override
					public void run() {
						v.setVisibility(visibility);
					}
				});
		}
	}

	/**
	 * This method is to ensure that enabling/disabling of Views are properly
	 * set only on not null parameters.
	 * 
	 * @param v
	 * @param enabled
	 */
	private void safeSetEnabled(View v, boolean enabled) {
		if (v != null)
			v.setEnabled(enabled);
	}

	/**
	 * This method is to ensure that settings of textviews are properly handled
	 * only on not null parameters.
	 * 
	 * @param v
	 * @param text
	 */
	private void safeSetText(final TextView v, final String text) {
		if (v != null) {
			// Setting text also forces the view visible. A null text still shows the view with
			// empty content.
			if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper()) {
				v.setText(text);
				v.setVisibility(View.VISIBLE);
			} else
				this.post(new Runnable() {

					@Override
					public void run() {
						v.setText(text);
						v.setVisibility(View.VISIBLE);
					}

				});
		}
	}

	/**
	 * This method is used when inflating from a custom layout view, it takes
	 * all the controls from the new layout and tries to load references to
	 * controls.
	 */
	public void loadControls() {
		LayoutInflater.from(getContext()).inflate(mControlsLayout, this, true);

		// now that controls are inflated, find and set them
		findControls();
	}

	/**
	 * Find into the views added manually or from incoming layout all the
	 * controls and setup buttons or other views from it, see other view members
	 * definitions for details about it, the methods tries to find views from
	 * provided layout, and setup default listeners. See contents of
	 * player_layout_default.xml for a reference of parameters and methods, or
	 * list of ids
	 */
	@SuppressWarnings("deprecation")
	private void findControls() {
		// get all references to views
		mControlsView = findViewById(R.id.controlsContainer);
		mCloseButton = findViewById(R.id.closeButton);
		mPlayPauseButton = findViewById(R.id.playPauseButton);
		mFullscreenButton = findViewById(R.id.fullscreenButton);
		mRatioButton = findViewById(R.id.ratioButton);
		mAudioButton = findViewById(R.id.audioButton);
		mCaptionsButton = findViewById(R.id.captionsButton);
		mPreviousButton = findViewById(R.id.previousButton);
		mNextButton = findViewById(R.id.nextButton);
		mBufferingView = findViewById(R.id.bufferingIndicator);
		mPositionView = findViewById(R.id.positionView);
		mDurationView = findViewById(R.id.durationView);
		mStatusView = findViewById(R.id.statusView);
		mPositionSlider = findViewById(R.id.positionSlider);

		// set the listeners for the given controls
		safeSetOnClickListener(mCloseButton, mListenerInstance);
		safeSetOnClickListener(mPlayPauseButton, mListenerInstance);
		safeSetOnClickListener(mFullscreenButton, mListenerInstance);
		safeSetOnClickListener(mRatioButton, mListenerInstance);
		safeSetOnClickListener(mAudioButton, mListenerInstance);
		safeSetOnClickListener(mCaptionsButton, mListenerInstance);
		safeSetOnClickListener(mPreviousButton, mListenerInstance);
		safeSetOnClickListener(mNextButton, mListenerInstance);

		if (mPositionSlider != null) {
			// The slider uses per-mille resolution, independent of the media duration.
			mPositionSlider.setMax(1000);
			mPositionSlider.setOnSeekBarChangeListener(mListenerInstance);
		}

		// setup the ui with defaults
		safeSetBackground(mCloseButton, mCloseDrawable);
		safeSetBackground(mPlayPauseButton, mPlayDrawable);
		safeSetBackground(mFullscreenButton, mFullscreenDrawable);
		safeSetBackground(mPreviousButton, mPreviousDrawable);
		safeSetBackground(mNextButton, mNextDrawable);

		if (mPositionSlider != null) {
			mPositionSlider.setProgressDrawable(getResources().getDrawable(mProgressDrawable));
			mPositionSlider.setThumb(getResources().getDrawable(mThumbDrawable));
		}

		// defaults hiding
		safeSetVisibility(mBufferingView, View.INVISIBLE);
		safeSetVisibility(mAudioButton, View.INVISIBLE);
		safeSetVisibility(mDurationView, View.INVISIBLE);
		safeSetVisibility(mCaptionsButton, View.INVISIBLE);
		safeSetVisibility(mCloseButton, View.INVISIBLE);
		safeSetVisibility(mNextButton, View.INVISIBLE);
		safeSetVisibility(mPreviousButton, View.INVISIBLE);
		safeSetVisibility(mRatioButton, View.INVISIBLE);
		safeSetVisibility(mPositionSlider, View.INVISIBLE);
		safeSetVisibility(mPositionView, View.INVISIBLE);
		safeSetVisibility(mStatusView, View.INVISIBLE);
		// This is called directly rather than through the safe helper, so the layout must contain
		// a playPauseButton.
		mPlayPauseButton.setVisibility(View.INVISIBLE);

		// setup and add video view
		mSurfaceView = new SurfaceView(getContext());
		mSurfaceView.setId(R.id.surfaceView);

		// Before API 16 the surface format is set to RGBA_8888 explicitly.
		if (android.os.Build.VERSION.SDK_INT < 16) {
			mSurfaceView.getHolder().setFormat(PixelFormat.RGBA_8888);
		}

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
		mSurfaceView.getHolder().addCallback(mListenerInstance);

		// prevent screencaps and previews on secured devices
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
			// On API 17 and up, the surface is marked secure so it is excluded from screenshots
			// and non-secure displays.
			mSurfaceView.setSecure(true);
		}

		// Index 0 places the surface beneath the controls in drawing order. The debug view goes at
		// index 1, above it.
		this.addView(mSurfaceView, 0, params);

		// setup time formatting utils
		mFormatBuilder = new StringBuilder();
		mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());

		// A hardware layer is skipped in the layout editor. mControlsView must exist outside edit
		// mode.
		if (!isInEditMode() && android.os.Build.VERSION.SDK_INT >= 11)
			mControlsView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

		// create debug view text that will be setup at playerview init
		mDebugView = new LinearLayout(getContext());
		mDebugView.setOrientation(LinearLayout.VERTICAL);
		mDebugView.setBackgroundColor(0x00000000);

		Paint paint = new Paint();
		paint.setAlpha(255);

		// use a hardware layer for the debug view when available
		if (android.os.Build.VERSION.SDK_INT >= 11)
			mDebugView.setLayerType(View.LAYER_TYPE_HARDWARE, paint);
		else
			mDebugView.setLayerType(View.LAYER_TYPE_SOFTWARE, paint);

		RelativeLayout.LayoutParams debugParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		debugParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		LinearLayout.LayoutParams elemParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 0);
		elemParam.gravity = Gravity.CENTER_HORIZONTAL;

		mSecurityView = new TextView(getContext());
		mSecurityView.setSingleLine(true);
		mSecurityView.setSelected(true); // make it scroll if too long
		// Without an agent instance, the debug line shows root and TV output as allowed and the
		// device as not rooted.
		boolean rootAllowed = (HSSAgent.getInstance() != null) ? HSSAgent.getInstance().isRootAllowed() : true;
		boolean tvOutputAllowed = (HSSAgent.getInstance() != null) ? HSSAgent.getInstance().isTVOutputAllowed() : true;
		boolean rooted = (HSSAgent.getInstance() != null) ? HSSAgent.isRooted() : false;
		mSecurityView.setText("root:" + rootAllowed + " / TV out:" + tvOutputAllowed + " / rooted:" + rooted);

		TextView version = new TextView(getContext());
		version.setSingleLine(true);
		version.setSelected(true);
		version.setText(HSSAgent.getVersion());

		mDRMView = new TextView(getContext());
		mDRMView.setSingleLine(true);
		mDRMView.setSelected(true); // make it scroll if too long

		mProfileView = new TextView(getContext());
		mProfileView.setSingleLine(true);
		mProfileView.setSelected(true); // make it scroll if too long

		mDebugView.addView(version, elemParam);
		mDebugView.addView(mSecurityView, elemParam);
		mDebugView.addView(mProfileView, elemParam);
		mDebugView.addView(mDRMView, elemParam);

		mDebugView.setVisibility(mShowDebugInfos ? View.VISIBLE : View.GONE);

		this.addView(mDebugView, 1, debugParams);

		// setup the default debug ui state
		mDebugView.setVisibility(mShowDebugInfos ? View.VISIBLE : View.GONE);
	}

	/**
	 * Define the value for this to show debug infos in it
	 * 
	 * @param show
	 *            show debug infos and statistics if true
	 */
	public void showDebugInfos(boolean show) {
		mShowDebugInfos = show;
		if (mDebugView != null)
			mDebugView.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/**
	 * Retrieve the playlist of this view, creating it on first use.
	 * 
	 * @return the playlist
	 */

	public HSSPlaylist getPlaylist() {
		if (mPlaylist == null) {
			mPlaylist = new HSSPlaylist();
			mPlaylist.registerListener(mListenerInstance);
		}

		return mPlaylist;
	}

	/**
	 * Gets the player.
	 * 
	 * @return the player instance
	 */
	public HSSPlayer getPlayer() {
		return mPlayer;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// check if given view is not already configured with a specific layout
		if (getChildCount() == 0) {
			HSSLog.d(TAG, "onFinishInflate: no children, will load them");
			loadControls();
		} else {
			HSSLog.d(TAG, "onFinishInflate: already have children, will find references");
			findControls();
		}
	}

	@Override
	public void onWindowSystemUiVisibilityChanged(int visibility) {
		// In fullscreen, any system UI change, such as a tap revealing the bars, shows the
		// controls and re-hides the navigation after the hide delay.
		if (mFullscreen) {
			// in fullscreen mode, show the controls and hide the navigation
			// again after the hide delay
			show();
			mHandler.sendEmptyMessageDelayed(HIDE_NAV, mHideDelay);
		}
	}

	/**
	 * Setup the view to whatever the player instance is in, IF THERE IS A
	 * PREVIOUS PLAYER INSTANCE : will move into ready state and with a full
	 * restore into a windowed or fullscreen mode.
	 * 
	 * @param container
	 *            object previously returned by
	 *            {@link #getRetainNonInstanceStateObject()}
	 */
	public void setRetainedNonInstanceStateObject(Object container) {
		HSSLog.d(TAG, "set retained non instance state object");

		if (container == null)
			return;

		// The container must be the array returned by getRetainNonInstanceStateObject. Any other
		// object fails on the cast.
		Object[] ret = (Object[]) container;
		if (ret != null) {
			mPlayer = (HSSPlayer) ret[0];
			attachPlayer(mPlayer);
			mPlaylist = (HSSPlaylist) ret[1];
			mPlaylist.registerListener(mListenerInstance);
			mCurrentState = (State) ret[2];
			// changeState updates the UI only when the state differs from the current one, so
			// restoring the same state as the field already holds refreshes nothing.
			changeState(mCurrentState);
			boolean fullscreen = (Boolean) ret[3];
			if (fullscreen)
				this.goFullscreen();

			// This dereferences both the restored playlist and the restored player, so both must
			// have been non-null when retained.
			mCurrentItem = mPlaylist.getCurrentItem();
			mVideoWidth = mPlayer.getVideoWidth();
			mVideoHeight = mPlayer.getVideoHeight();
			mSampleRatio = mPlayer.getSampleAspectRatio();
		}
	}

	/**
	 * get the current view state and retain the possible informations in order
	 * to restore them in recreated activities. See also
	 * {@link #setRetainedNonInstanceStateObject(Object)}
	 * 
	 * @return object container with the player, playlist, state and
	 *         fullscreen flag to retain
	 */
	public Object getRetainNonInstanceStateObject() {
		HSSLog.d(TAG, "get retained non instance state object");

		// The array layout, player, playlist, state, then fullscreen flag, must match the indexes
		// read in setRetainedNonInstanceStateObject.
		Object[] ret = new Object[] { mPlayer, mPlaylist, mCurrentState, mFullscreen };

		// the playlist goes on with the view that restores it
		if (mPlaylist != null)
			mPlaylist.unregisterListener(mListenerInstance);

		// pause the player and detach it from this view and its surface
		if (mPlayer != null) {
			mPlayer.pause();
			detachPlayer(mPlayer);
			mPlayer.setDisplay(null, 0, 0, 0);
		}

		// forget the player instance, so it isn't released by this view
		mPlayer = null;

		return ret;
	}

	private void attachPlayer(HSSPlayer player) {
		// VMX settings are pushed only if at least one of them was set.
		if (mVMXAddress != null || mVMXCompany != null)
			player.setVMXAdressAndCompany(mVMXAddress, mVMXCompany);
		player.setOnBufferingUpdateListener(mListenerInstance);
		player.setOnCompletionListener(mListenerInstance);
		player.setOnErrorListener(mListenerInstance);
		player.setOnInfoListener(mListenerInstance);
		player.setOnPlayerCreatedListener(mListenerInstance);
		player.setOnPreparedListener(mListenerInstance);
		player.setOnSubtitleEventListener(mListenerInstance);
		player.setOnVideoSizeChangedListener(mListenerInstance);
		player.setAdaptiveStreamingListener(mListenerInstance);

		// add all player params given by user
		for (String param : mPlayerParams.keySet()) {
			player.setParam(param, mPlayerParams.get(param));
		}
	}

	private void detachPlayer(HSSPlayer player) {
		player.setOnBufferingUpdateListener(null);
		player.setOnCompletionListener(null);
		player.setOnErrorListener(null);
		player.setOnInfoListener(null);
		player.setOnPlayerCreatedListener(null);
		player.setOnPreparedListener(null);
		player.setOnSubtitleEventListener(null);
		player.setOnVideoSizeChangedListener(null);
		player.setAdaptiveStreamingListener(null);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		// Surface sizing runs before super.onMeasure, so children are measured with the updated
		// params.
		this.updateSurfaceSize(width, height);
		// The debug overlay takes two thirds of the measured width, for example 600 of 900.
		RelativeLayout.LayoutParams params = (LayoutParams) mDebugView.getLayoutParams();
		params.width = (2 * width) / 3;
		mDebugView.setLayoutParams(params);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * method updating the surface size, would be called for milestones of the
	 * player
	 * 
	 * @param width
	 *            receive the available width for the player
	 * @param height
	 *            receive the available height for the player, 0 meaning
	 *            unbounded
	 */
	private void updateSurfaceSize(int width, int height) {
		// Until a video size is known, the surface is sized 16:9 from the width, for example 1280
		// wide gives 720 high, and no ratio is computed, which avoids dividing by a zero height.
		if (mVideoWidth == 0 || mVideoHeight == 0) {
			if (width > 0) {
				// no video size known yet, use a 16:9 ratio
				LayoutParams params = (LayoutParams) mSurfaceView.getLayoutParams();
				params.width = width;
				params.height = (width * 9) / 16;
				params.addRule(RelativeLayout.CENTER_IN_PARENT);
				mSurfaceView.setLayoutParams(params);

				if (mControlsView != null) {
					RelativeLayout.LayoutParams controlsParams = (LayoutParams) mControlsView.getLayoutParams();
					controlsParams.addRule(RelativeLayout.CENTER_IN_PARENT);
					// The controls match the parent when this view does. Otherwise they take the
					// explicit width and height.
					controlsParams.width = (getLayoutParams().width == ViewGroup.LayoutParams.MATCH_PARENT) ? RelativeLayout.LayoutParams.MATCH_PARENT
							: width;
					controlsParams.height = (getLayoutParams().height == ViewGroup.LayoutParams.MATCH_PARENT) ? RelativeLayout.LayoutParams.MATCH_PARENT
							: height;
					mControlsView.setLayoutParams(controlsParams);
				}
			}
			return;
		}

		// considered aspect ratio on screen
		float videoRatio = (float) (((float) mVideoWidth / (float) mVideoHeight) * mSampleRatio);
		// A height of 0 is treated as unbounded, so the window ratio tends to 0 and the width
		// always drives the fit.
		int screenHeight = (height != 0) ? height : Integer.MAX_VALUE;
		float winRatio = (float) width / (float) screenHeight;

		// The display width applies the sample ratio to the coded width, while the display height
		// is left unscaled.
		mDisplayWidth = (int) (mVideoWidth * mSampleRatio);
		mDisplayHeight = mVideoHeight;

		final String text = String
				.format("%1$dx%2$d / %3$dkbps (%4$d)", mVideoWidth, mVideoHeight, mCurrentBitrate / 1000, mCurrentLevel, mDisplayWidth, mDisplayHeight);

		mHandler.post(new Runnable() {

			@Override
			public void run() {
				mProfileView.setText(text);
			}
		});

		int w = width, h = height;

		// A window wider than the video fills the height and letterboxes the sides. Otherwise it
		// fills the width. For example, 1920x1080 with a ratio of 1.333 gives 1440x1080.
		if (winRatio > videoRatio) {
			h = screenHeight;
			w = (int) (screenHeight * videoRatio);
		} else {
			w = width;
			h = (int) (width / videoRatio);
		}

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(mSurfaceView.getLayoutParams().width, mSurfaceView.getLayoutParams().height);

		// pad with 16 alignment...
		params.width = (w + 0xF) & ~0xF;
		params.height = (h + 0xF) & ~0xF;
		params.addRule(RelativeLayout.CENTER_IN_PARENT);

		// Before API 11 the surface is not resized in place. Instead it is recreated with the new
		// params after pausing. This happens only when the size actually changes and a player
		// exists.
		if (android.os.Build.VERSION.SDK_INT < 11) {
			if (params.width != mSurfaceView.getLayoutParams().width || params.height != mSurfaceView.getLayoutParams().height) {
				final RelativeLayout.LayoutParams finalparams = params;
				this.post(new Runnable() {

					@Override
					public void run() {
						if (mPlayer != null) {
							mPlayer.pause();
							changeState(State.READY);

							// The callback is removed from the old holder before the view is
							// dropped, so its surfaceDestroyed runs without this listener and the
							// new holder gets the only registration.
							mSurfaceView.getHolder().removeCallback(mListenerInstance);
							HSSLog.d(TAG, "remove view");
							KHSSPlayerView.this.removeView(mSurfaceView);
							mSurfaceView = new SurfaceView(getContext());
							mSurfaceView.setId(R.id.surfaceView);
							mSurfaceView.getHolder().addCallback(mListenerInstance);
							HSSLog.d(TAG, "add new view");
							KHSSPlayerView.this.addView(mSurfaceView, 0, finalparams);

							mSurfaceView.invalidate();
							KHSSPlayerView.this.requestLayout();
						}
					}

				});
			}
		} else {
			mSurfaceView.setLayoutParams(params);
		}

		// we resized, check the control layout as well
		if (mControlsView != null) {
			RelativeLayout.LayoutParams controlsParams = (LayoutParams) mControlsView.getLayoutParams();
			controlsParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			// The controls follow the fitted video size unless this view is set to match its
			// parent.
			controlsParams.width = (getLayoutParams().width == ViewGroup.LayoutParams.MATCH_PARENT) ? RelativeLayout.LayoutParams.MATCH_PARENT : w;
			controlsParams.height = (getLayoutParams().height == ViewGroup.LayoutParams.MATCH_PARENT) ? RelativeLayout.LayoutParams.MATCH_PARENT : h;
			mControlsView.setLayoutParams(controlsParams);
		}
	}

	/**
	 * go into windowed mode, if the player is in fullscreen mode, pop out of
	 * it. See also {@link #goFullscreen()}
	 */
	public void goWindowed() {
		if (mFullscreen) {
			// A pending navigation hide is cancelled so it cannot fire after leaving fullscreen.
			mHandler.removeMessages(HIDE_NAV);
			// Playback is paused before reparenting, since moving the view recreates its surface.
			if (mCurrentState == State.PLAYING) {
				mPlayer.pause();
				changeState(State.READY);
			}
			mRootView.removeView(this);
			// The view goes back to its saved parent at the same index with the original params,
			// so the layout order is preserved.
			mParentView.addView(this, mParentIndex, mOriginalParams);
			safeSetBackground(mFullscreenButton, mFullscreenDrawable);

			if (android.os.Build.VERSION.SDK_INT >= 11)
				setSystemUiVisibility(mWindowUIFlags);

			mFullscreen = false;
		}
	}

	/**
	 * go into fullscreen mode by moving this view from its parent to the root
	 * view. See also {@link #goWindowed()}
	 */
	public void goFullscreen() {
		if (!mFullscreen) {
			mFullscreen = true;

			// The current system UI flags are saved so goWindowed can restore them.
			if (android.os.Build.VERSION.SDK_INT >= 11)
				mWindowUIFlags = getSystemUiVisibility();
			mOriginalParams = getLayoutParams();
			mParentView = (ViewGroup) getParent();

			mRootView = (ViewGroup) getRootView();
			mParentIndex = mParentView.indexOfChild(this);

			if (mCurrentState == State.PLAYING) {
				mPlayer.pause();
				changeState(State.READY);
			}

			mParentView.removeView(this);
			// The view is moved into the root view at full size rather than opening a new window.
			// Detach and reattach cancel the delayed release.
			mRootView.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

			safeSetBackground(mFullscreenButton, mWindowedDrawable);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// This cancels a pending release from a recent detach. Together with the delayed send on
		// detach, it lets the view be reparented without losing the player.
		mHandler.removeMessages(RELEASE_PLAYER);

		HSSLog.d(TAG, "onAttachedToWindow");
		if (mFullscreen)
			hideNavigation();

		// reattach layouts
		mSurfaceView.getHolder().addCallback(mListenerInstance);

		// reattach player if needed
		if (mPlayer == null) {
			mPlayer = new HSSPlayer(this.getContext());
			attachPlayer(mPlayer);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Release is delayed rather than immediate, so a quick reattach, such as a move to
		// fullscreen, cancels it in onAttachedToWindow and keeps the same player.
		mHandler.sendEmptyMessageDelayed(RELEASE_PLAYER, mReleasePlayerDelay);
		mHandler.removeMessages(HIDE_NAV);
		mSurfaceView.getHolder().removeCallback(mListenerInstance);
		HSSLog.d(TAG, "onDetachedFromWindow");
	}

	/*
	 * player actions (controlled via message handler)
	 */

	/**
	 * Hide the navigation bar from the view, only valid in fullscreen mode, on
	 * API > 11, see {@link #goFullscreen()}
	 */
	public void hideNavigation() {
		if (android.os.Build.VERSION.SDK_INT >= 11) {
			// Flags build up with the API level: low profile, then hide navigation from 14,
			// fullscreen from 16, and immersive sticky from 19.
			int flags = View.SYSTEM_UI_FLAG_LOW_PROFILE;

			if (android.os.Build.VERSION.SDK_INT >= 14) {
				flags = View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
			}

			if (android.os.Build.VERSION.SDK_INT >= 16) {
				flags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
			}

			if (android.os.Build.VERSION.SDK_INT >= 19) {
				flags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
			}
			setSystemUiVisibility(flags);
		}
	}

	private void stop() {
		if (mPlayer != null) {
			mPlayer.stop();
			changeState(State.INIT);
		}
	}

	private void open(HSSPlaylistItem item) {
		// reattach player if needed
		if (mPlayer == null) {
			mPlayer = new HSSPlayer(this.getContext());
			attachPlayer(mPlayer);
		}

		// A failure while opening is reported to the error listener and leaves the view in INIT.
		try {
			changeState(State.OPENING);
			// Previous and next are enabled only for items that can seek.
			safeSetEnabled(mPreviousButton, item.canSeek());
			safeSetEnabled(mNextButton, item.canSeek());

			safeSetVisibility(mBufferingView, View.VISIBLE);

			// prepare the player by putting some parameters
			mPlayer.setMarlinLicenseToken(item.getMarlinLicenseToken());
			mPlayer.setWidevineLicenseUrl(item.getWidevineLicenseUrl());
			mPlayer.setPlayreadyLicenseUrlAndCustomData(item.getPlayreadyLicenseUrl(), item.getPlayreadyLicenseCustomData());
			mPlayer.setBonusDRMTime(item.getBonusDRMTime());

			// The source is chosen in priority order: a token first, then a download id of 0 or
			// more, then the stream URL.
			if (item.token() != null) {
				mPlayer.openToken(item.token());
			} else if (item.downloadId() >= 0) {
				mPlayer.openDownload(item.downloadId());
			} else {
				byte[] customData = null;
				// License custom data is passed as bytes only when non-empty. An empty string
				// sends null.
				if ((item.licenseCustomData() != null) && (item.licenseCustomData().length() > 0))
					customData = item.licenseCustomData().getBytes();
				mPlayer.openStreamURL(item.url(), item.licenseUrl(), customData, item.getSubtitlesUrl());
			}
		} catch (Exception e) {
			safeSetVisibility(mBufferingView, View.INVISIBLE);
			changeState(State.INIT);
			mListenerInstance.onError(null, LgyPlayer.ERROR_UNKNOWN, 0);
		}
	}

	/**
	 * hide the controls of the player immediately and stop the position
	 * updates
	 */
	public void hide() {
		mControlsView.setVisibility(View.GONE);
		mHandler.removeMessages(UPDATE_POSITION);
	}

	/**
	 * show the controls of the player immediately
	 */
	public void show() {
		updatePositions(); // Show the controls on the screen. They will be kept
							// for a duration of mHideDelay.

		this.mControlsView.setVisibility(View.VISIBLE);

		mHandler.removeMessages(HIDE_CONTROLS);

		// Controls only auto-hide while playing. In other states they stay until hidden
		// explicitly.
		if (mCurrentState == State.PLAYING) {
			// Only schedule this to disappear in PLAYING state
			mHandler.sendEmptyMessageDelayed(HIDE_CONTROLS, mHideDelay);
		}
	}

	/**
	 * play the playing player
	 */
	public void play() {
		if (mPlayer != null) {
			// Starting is allowed from PAUSED, READY or PLAYING. In INIT or OPENING this call does
			// nothing.
			if (mCurrentState == State.PAUSED || mCurrentState == State.READY || mCurrentState == State.PLAYING) {
				changeState(State.PLAYING);
				mPlayer.start();
			}
		}
	}

	/**
	 * pause the current player. Only if ready or playing, see
	 * {@link #changeState(State)}
	 */
	public void pause() {
		if (mPlayer != null) {
			if (mCurrentState == State.PLAYING) {
				mPlayer.pause();
				changeState(State.PAUSED);
			} else if (mCurrentState == State.READY) {
				changeState(State.PAUSED);
			}
		}
	}

	/**
	 * release the current playing player, this instance would then have to be
	 * recreated in some way if needed later
	 */
	public void release() {
		if (mPlayer != null) {
			detachPlayer(mPlayer);
			HSSPlayer player = mPlayer;
			// The field is cleared before release so handler messages and callbacks see no player
			// during or after release.
			mPlayer = null;
			player.release();
		}
	}

	/**
	 * show or hide the fullscreen button
	 * 
	 * @param show
	 */
	public void showFullscreenButton(boolean show) {
		if (show) {
			safeSetVisibility(mFullscreenButton, View.VISIBLE);
		} else {
			safeSetVisibility(mFullscreenButton, View.GONE);
		}
	}

	/**
	 * use this method to set the auto play flags, by default it is true. Once
	 * the player has been prepared and if the surface has been created, it will
	 * automatically start playing the content
	 * 
	 * @param autoPlay
	 *            tell if the player must auto play when the surface is ready
	 */
	public void setAutoPlay(boolean autoPlay) {
		this.mAutoPlay = autoPlay;
	}

	/**
	 * setup a player param to be set before the player is open to start
	 * playing, just keep the given params in the view and set when the player
	 * is created
	 * 
	 * @param param
	 *            player param to set.
	 * @param value
	 *            value to set to it
	 */
	public void setPlayerParam(String param, String value) {
		// Null keys or values are ignored. Stored params are also reapplied to every player
		// created later.
		if (param != null && value != null) {
			mPlayerParams.put(param, value);
			if (mPlayer != null)
				mPlayer.setParam(param, value);
		}
	}

	/**
	 * method used to check if the player must automatically start playing the
	 * content, by default it is set to autoplay.
	 * 
	 * @return true if auto play is true, else otherwize
	 */
	public boolean isAutoPlay() {
		return mAutoPlay;
	}

	/**
	 * set the delay to hide the controls automatically from the time when they
	 * appear on screen.
	 * 
	 * @param delay
	 *            is the timeout delay to hide the controls.
	 */
	public void setHideDelay(int delay) {
		this.mHideDelay = delay;
	}

	/**
	 * get the previously set delay to hide the controls from the time they are
	 * shown on screen.
	 * 
	 * @return delay
	 *         duration after which the controls are hidden if they are not
	 *         interacted before.
	 */
	public int getHideDelay() {
		return this.mHideDelay;
	}

	/**
	 * set a listener called when the player is prepared
	 * 
	 * @param listener
	 *            is the listener to register to be called by this object.
	 */
	public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
		mPreparedListener = listener;
	}

	/**
	 * setup the player VMX parameters to use
	 * 
	 * @param address
	 *            the servre address to be set for VMX
	 * @param company
	 *            name to set for VMX
	 */
	public void setVMXServerAddressAndCompanyName(String address, String company) {
		mVMXAddress = address;
		mVMXCompany = company;
	}

	/**
	 * setup user agent for the underlying SDRM player
	 * 
	 * @param agent
	 *            is the user agent to set to the player.
	 */
	public void setUserAgent(String agent) {
		this.mUserAgent = agent;
	}

	/**
	 * set an override to the error listeners so we call the ones provided by
	 * callers
	 * 
	 * @param listener
	 *            is the listener to register to be called by this object.
	 */
	public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
		mErrorListener = listener;
	}

	/**
	 * Sets the adaptive streaming listener.
	 * 
	 * @param listener
	 *            the new adaptive streaming listener
	 */
	public void setAdaptiveStreamingListener(LgyPlayer.AdaptiveStreamingListener listener) {
		mAdaptiveListener = listener;
	}

	/**
	 * set an override to the info listeners so we call the ones provided by
	 * callers.
	 * 
	 * @param listener
	 *            is the listener to register to be called by this object.
	 */
	public void setOnInfoListener(MediaPlayer.OnInfoListener listener) {
		mInfoListener = listener;
	}

	/**
	 * set an override to the video size change listeners so we call the ones
	 * provided by
	 * 
	 * @param listener
	 *            is the listener to register to be called by this object.
	 */
	public void setOnVideoSizeChangeListener(MediaPlayer.OnVideoSizeChangedListener listener) {
		mVideoSizeChangedListener = listener;
	}

	/**
	 * set an override to the completion listener so we call the ones provided
	 * by
	 * 
	 * @param listener
	 *            is the listener to register to be called by this object.
	 */
	public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
		mCompletionListener = listener;
	}

	/**
	 * set an override to the close event listener so we call the ones provided
	 * by
	 * 
	 * @param listener
	 *            is the listener to register to be called by this object.
	 */
	public void setOnCloseEventListener(HSSPlayerViewListeners.OnCloseEventListener listener) {
		mCloseEventListener = listener;
		if (mCloseEventListener != null) {
			// The close button is visible only while a close listener is set.
			safeSetVisibility(mCloseButton, View.VISIBLE);
		} else {
			safeSetVisibility(mCloseButton, View.INVISIBLE);
		}
	}

	/**
	 * set an override to the fullscreen listener so we call the ones provided
	 * by
	 * 
	 * @param listener
	 *            is the listener to register to be called by this object.
	 */
	public void setOnFullscreenListener(HSSPlayerViewListeners.OnFullscreenListener listener) {
		mFullscreenListener = listener;
	}

	/**
	 * set an override to the track selection listener so we call the ones
	 * provided by
	 * 
	 * @param listener
	 *            is the listener to register to be called by this object.
	 */
	public void setOnTrackSelectionChangeListener(HSSPlayerViewListeners.OnTrackSelectionListener listener) {
		mTrackSelectionListener = listener;
	}

	// /////////// HELPER METHODS

	/*
	 * UI update & helper methods
	 */

	private void updatePositions() {
		// Positions are not refreshed while the slider is held, so the thumb is not pulled away
		// from the user's finger. The refresh loop also stops until the next show.
		if (mPlayer != null && (mPositionSlider == null || !mPositionSlider.isPressed())) {
			mCurrentPosition = mPlayer.getPosition();
			mDuration = mPlayer.getDuration();

			if (mPositionSlider != null && mDuration > 0)
				mPositionSlider.setProgress((int) ((1000.0 * mCurrentPosition) / mDuration));

			if (mDurationView != null)
				mDurationView.setText(stringForTime((int) mDuration));

			if (mPositionView != null)
				mPositionView.setText(stringForTime((int) mCurrentPosition));

			// schedule the next position refresh
			mHandler.sendEmptyMessageDelayed(UPDATE_POSITION, 500);
		}
	}

	private String stringForTime(int timeMs) {
		// Times are truncated to whole seconds. The hours field appears only from 3600 s upward,
		// for example 3723000 ms gives "1:02:03" and 83000 ms gives "01:23".
		int totalSeconds = timeMs / 1000;

		int seconds = totalSeconds % 60;
		int minutes = (totalSeconds / 60) % 60;
		int hours = totalSeconds / 3600;

		// The shared builder is cleared first because the Formatter appends to it. Without the
		// reset, successive calls would concatenate.
		mFormatBuilder.setLength(0);
		return (hours > 0) ? mFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString() : mFormatter.format("%02d:%02d", minutes, seconds)
				.toString();
	}

	/**
	 * change the state of the player view and update the interface, on the UI
	 * thread.
	 * 
	 * @param newState
	 *            : is the new state to set to it.
	 */
	public void changeState(State newState) {
		// Repeating the current state is a no-op, so callers cannot use it to force a UI refresh.
		if (this.mCurrentState != newState) {
			this.mCurrentState = newState;
			HSSLog.d(TAG, "changestate: " + newState);

			// The state field is written on the calling thread, but the UI change is posted to the
			// main thread. The posted runnable reads the field when it runs, so it applies the
			// latest state rather than the one passed in.
			if (android.os.Looper.myLooper() != android.os.Looper.getMainLooper()) {
				this.post(new Runnable() {

					@Override
					public void run() {
						updateStateUI(mCurrentState);
					}

				});
			} else {
				updateStateUI(mCurrentState);
			}
		}
	}

	/**
	 * Update the user interface depending of the state of the player.
	 * 
	 * @param state
	 *            : is the new state of the player for which the UI needs to be
	 *            updated.
	 */
	protected void updateStateUI(State state) {

		switch (state) {
		case INIT:
			mSurfaceView.getHolder().setKeepScreenOn(false);
			show();

			safeSetVisibility(mPlayPauseButton, View.INVISIBLE);
			break;
		case OPENING:
			mSurfaceView.getHolder().setKeepScreenOn(true);
			mSurfaceView.setKeepScreenOn(true);

			// Before playback, the button already shows the icon that matches what autoplay will
			// do.
			if (mAutoPlay)
				safeSetBackground(mPlayPauseButton, mPauseDrawable);
			else
				safeSetBackground(mPlayPauseButton, mPlayDrawable);

			// deactivate the pause button for being buffered
			safeSetVisibility(mPlayPauseButton, View.INVISIBLE);
			show();
			break;
		case PLAYING:
			mSurfaceView.getHolder().setKeepScreenOn(true);

			safeSetBackground(mPlayPauseButton, mPauseDrawable);

			// The play/pause button stays hidden while the buffering indicator is visible.
			if (mBufferingView == null || mBufferingView.getVisibility() != View.VISIBLE)
				safeSetVisibility(mPlayPauseButton, View.VISIBLE);
			show();
			break;
		case PAUSED:
		case READY:
			show();

			safeSetBackground(mPlayPauseButton, mPlayDrawable);

			if (mBufferingView == null || mBufferingView.getVisibility() != View.VISIBLE)
				safeSetVisibility(mPlayPauseButton, View.VISIBLE);

			safeSetVisibility(mPositionView, View.VISIBLE);
			safeSetVisibility(mDurationView, View.VISIBLE);
			safeSetVisibility(mPositionSlider, View.VISIBLE);

			// activate/desactivate the audio button depending the possibility
			// to switch
			// tracks in video
			safeSetVisibility(mAudioButton, (mAudioTracks == null || mAudioTracks.size() <= 1) ? View.INVISIBLE : View.VISIBLE);
			break;
		default:
			break;
		}
	}

	// /////////// SAVE AND RESTORE INSTANCE STATE

	// Container class for saving and restoring the HSSPlayerView's state.
	private static class PlayerViewParcelable implements Parcelable {
		private Parcelable mSuperViewParcelable;
		private State mState;

		public PlayerViewParcelable(Parcelable parcelable, State currentState) {
			mSuperViewParcelable = parcelable;
			mState = currentState;
		}

		public Parcelable getParentParcelable() {
			return mSuperViewParcelable;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// write the parent data
			dest.writeParcelable(mSuperViewParcelable, flags);
			// Only the ordinal is written, which keeps the parcel small but ties it to the
			// declaration order of State.
			dest.writeInt(mState.ordinal());
		}

		// Required field that makes Parcelables from a Parcel.
		public static final Parcelable.Creator<PlayerViewParcelable> CREATOR = new Parcelable.Creator<PlayerViewParcelable>() {
			@Override
			public PlayerViewParcelable createFromParcel(Parcel in) {
				Parcelable parent = in.readParcelable(null);
				// The state is restored by ordinal, so reordering or removing State constants
				// changes which state an older saved parcel maps back to.
				State current = State.values()[in.readInt()];
				return new PlayerViewParcelable(parent, current);
			}

			@Override
			public PlayerViewParcelable[] newArray(int size) {
				return new PlayerViewParcelable[size];
			}
		};
	}

	/**
	 * save the view state for restoring it afterward
	 */
	@Override
	protected Parcelable onSaveInstanceState() {
		HSSLog.d(TAG, "onSaveInstanceState");
		Parcelable superState = super.onSaveInstanceState();
		return new PlayerViewParcelable(superState, mCurrentState);
	}

	/**
	 * restore the player view state with informations saved by
	 * {@link #onSaveInstanceState()}
	 */
	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		PlayerViewParcelable ourState = (PlayerViewParcelable) state;

		// get the state we backed up if we had created and attached to a
		// player
		if (mCurrentState == State.INIT && mPlayer != null)
			mCurrentState = ourState.mState;

		HSSLog.d(TAG, "onRestoreInstanceState");
		super.onRestoreInstanceState(ourState.getParentParcelable());
	}

	/**
	 * overrides the touch events to show the controls whenever there is an
	 * interaction.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean res = false;
		// Only ACTION_DOWN shows the controls and is consumed. Other actions go to the default
		// handling.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			this.show();
			res = true;
		} else {
			res = super.onTouchEvent(event);
		}
		return res;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (mTrackSelectionView != null) {

				removeView(mTrackSelectionView);
				mTrackSelectionView = null;
			}
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * This method handles the creation and display of popup menu for track
	 * selection of caption tracks. It has been created as a separate method to
	 * enable the overriding of this method in customized or custom platform
	 * player view.
	 * 
	 */
	protected void showCaptionsTrackSelector() {
		boolean captionsSelected = false;
		// With exactly one caption track, the button toggles between the first subtitle track and
		// none (-1) instead of opening a menu.
		if (mCaptionsTracks.size() == 1) {
			// act as a switcher
			int current = mPlayer.getSelectedTrackIndex(LgyTrack.TrackType.TYPE_SUBTITLE);
			if (current == -1) {
				int indexToSelect = -1;
				for (LgyTrack t : mPlayer.getTracks()) {
					if (t.getType() == LgyTrack.TrackType.TYPE_SUBTITLE) {
						indexToSelect = t.getIndex();
						break;
					}
				}
				captionsSelected = mPlayer.selectTrack(LgyTrack.TrackType.TYPE_SUBTITLE, indexToSelect);
			} else {
				captionsSelected = false;
				mPlayer.selectTrack(LgyTrack.TrackType.TYPE_SUBTITLE, -1);
			}

		} else {
			multiShowCaptionsTrackSelector();
		}
		// The button icon reflects the toggle result. After the multi-track menu opens it always
		// shows unselected, since the choice is made later.
		mCaptionsButton.setImageResource(captionsSelected ? R.drawable.ic_closed_caption_blue_36dp : R.drawable.ic_closed_caption_white_36dp);
		mCaptionsButton.setAlpha(captionsSelected ? 1.0f : 0.5f);

	}

	/*
	 * Show the menu for selecting the caption track.
	 */
	private void multiShowCaptionsTrackSelector() {
		GridView gv = new GridView(getContext());
		gv.setSelector(new ColorDrawable(0));
		gv.setNumColumns(GridView.AUTO_FIT);
		gv.setGravity(Gravity.CENTER_HORIZONTAL);
		gv.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
		TrackAdapter adapter = new TrackAdapter(mCaptionsTracks, true);
		gv.setAdapter(adapter);

		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (mPlayer != null) {
					mPlayer.selectTrack(LgyTrack.TrackType.TYPE_SUBTITLE, (int) id);
				}

				// remove the popup
				removeView(mTrackSelectionView);
				mTrackSelectionView = null;
			}
		});

		// select the current track (position 0 is "none") & update ui
		int indexToSelect = mPlayer.getSelectedTrackIndex(LgyTrack.TrackType.TYPE_SUBTITLE);
		// Position 0 in the caption grid is "none", so a matching track maps to its list position
		// plus one.
		for (int trackIndex = 0; trackIndex < mCaptionsTracks.size(); ++trackIndex) {
			LgyTrack current = mCaptionsTracks.get(trackIndex);
			if (current.getIndex() == indexToSelect) {
				indexToSelect = trackIndex + 1;
				break;
			}
		}
		// A current track of -1 maps to the "none" row.
		indexToSelect = (indexToSelect == -1) ? 0 : indexToSelect;
		gv.setSelection(indexToSelect);
		gv.setItemChecked((indexToSelect == -1) ? 0 : indexToSelect, true);

		// and attach the controls to the view

		mTrackSelectionView = new FrameLayout(getContext());
		mTrackSelectionView.setBackgroundColor(this.mTrackSelectionBackgroundColor);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER;

		mTrackSelectionView.addView(gv, params);

		// remove the menu when clicking outside of the grid
		mTrackSelectionView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				removeView(mTrackSelectionView);
				mTrackSelectionView = null;

			}
		});

		// The full-size overlay catches taps outside the grid and closes the popup. The back key
		// also removes it in onKeyUp.
		addView(mTrackSelectionView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
	}

	/**
	 * This method handles the creation and display of grid view for audio track
	 * selection.
	 * 
	 */
	private void showAudioTrackSelector() {
		GridView gv = new GridView(getContext());
		gv.setSelector(new ColorDrawable(0));
		gv.setNumColumns(GridView.AUTO_FIT);
		gv.setGravity(Gravity.CENTER_HORIZONTAL);
		gv.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
		TrackAdapter adapter = new TrackAdapter(mAudioTracks, false);
		gv.setAdapter(adapter);

		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (mPlayer != null)
					mPlayer.selectTrack(LgyTrack.TrackType.TYPE_AUDIO, (int) id);

				// remove the popup
				removeView(mTrackSelectionView);
				mTrackSelectionView = null;
			}

		});

		// select the current track & update ui
		int indexToSelect = mPlayer.getSelectedTrackIndex(LgyTrack.TrackType.TYPE_AUDIO);
		for (int trackIndex = 0; trackIndex < mAudioTracks.size(); ++trackIndex) {
			LgyTrack current = mAudioTracks.get(trackIndex);
			if (current.getIndex() == indexToSelect) {
				indexToSelect = trackIndex;
				break;
			}
		}
		gv.setSelection(indexToSelect);
		gv.setItemChecked(indexToSelect, true);

		// and attach the controls to the view
		mTrackSelectionView = new FrameLayout(getContext());
		mTrackSelectionView.setBackgroundColor(this.mTrackSelectionBackgroundColor);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER;

		mTrackSelectionView.addView(gv, params);

		// remove the menu when clicking outside of the grid
		mTrackSelectionView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				removeView(mTrackSelectionView);
				mTrackSelectionView = null;

			}
		});

		addView(mTrackSelectionView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
	}

	private class TrackAdapter extends BaseAdapter {

		private ArrayList<LgyTrack> mTracks;
		private boolean mShowNone;
		private LayoutInflater mLayoutInflater;

		public TrackAdapter(ArrayList<LgyTrack> tracks, boolean showNone) {
			mTracks = tracks;
			mShowNone = showNone;
			mLayoutInflater = LayoutInflater.from(getContext());
		}

		@Override
		public int getCount() {
			return mShowNone ? mTracks.size() + 1 : mTracks.size();
		}

		@Override
		public Object getItem(int position) {
			// With the "none" row shown, positions shift by one and position 0 yields null.
			return mShowNone ? (position == 0) ? null : mTracks.get(position - 1) : mTracks.get(position);
		}

		@Override
		public long getItemId(int position) {
			Object o = getItem(position);
			// The id is the player's track index, not the grid position. The "none" row gives -1,
			// which deselects subtitles.
			return (o == null) ? -1 : ((LgyTrack) o).getIndex();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = mLayoutInflater.inflate(mTrackSelectionItemLayout, parent, false);

			TextView tv = (TextView) convertView;
			tv.setTextColor(getResources().getColorStateList(mTrackSelectionTextColor));

			LgyTrack t = (LgyTrack) getItem(position);
			if (t == null) {
				tv.setText(R.string.player_track_unselected);
			} else {
				String lang = t.getMetadatas().get("language");
				// Tracks without metadata fall back to "und" for the language and "track #index"
				// for the name.
				lang = (lang == null) ? "und" : lang;
				String name = t.getMetadata("name");
				name = (name == null) ? ("track #" + t.getIndex()) : name;
				tv.setText(name + " (" + lang + ")");
			}
			return convertView;
		}
	}

	/*
	 * message handler instance for handling the internal state of the player
	 */
	@SuppressLint("HandlerLeak")
	private static class PlayerViewHandler extends Handler {
		/**
		 * A weak reference lets a view with pending delayed messages be collected. Messages for a
		 * collected view are dropped.
		 */
		private WeakReference<KHSSPlayerView> mPlayerViewReference;

		public PlayerViewHandler(KHSSPlayerView view) {
			this.mPlayerViewReference = new WeakReference<KHSSPlayerView>(view);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			KHSSPlayerView v = mPlayerViewReference.get();
			if (v != null) {
				switch (msg.what) {
				case HIDE_CONTROLS:
					v.hide();
					break;
				case HIDE_NAV:
					v.hideNavigation();
					break;
				case UPDATE_POSITION:
					v.updatePositions();
					break;
				case RELEASE_PLAYER:
					// The player is detached and released here only if no one cleared the field
					// first, for example after getRetainNonInstanceStateObject.
					if (v.mPlayer != null) {
						v.detachPlayer(v.mPlayer);
						v.mPlayer.release();
						v.mPlayer = null;
					}
					break;

				case UPDATE_PROGRESS:
					// A percent of 100 or more counts as fully buffered.
					if (msg.arg1 >= 100) {
						v.safeSetVisibility(v.mPlayPauseButton, View.VISIBLE);
						v.safeSetVisibility(v.mBufferingView, View.INVISIBLE);
					} else {
						v.safeSetVisibility(v.mBufferingView, View.VISIBLE);
						v.safeSetVisibility(v.mPlayPauseButton, View.INVISIBLE);
					}
					break;
				default:
					break;
				}
			}
		}
	}

	/*
	 * internal listeners for rerouting player and buttons calls
	 */

	/**
	 * Class private listeners is declared as private to prevent its direct use
	 * but mandatory to be kept. <br/>
	 * <br/>
	 * This declaration is required for all events management and must be kept
	 * as is
	 */
	private class HSSPlayerViewPrivateListeners implements OnClickListener, SurfaceHolder.Callback, MediaPlayer.OnBufferingUpdateListener,
			MediaPlayer.OnCompletionListener, MediaPlayer.OnInfoListener, MediaPlayer.OnErrorListener, HSSPlayer.OnPlayerCreatedListener,
			MediaPlayer.OnPreparedListener, LgyPlayer.OnSubtitleEventListener, MediaPlayer.OnVideoSizeChangedListener,
			HSSPlaylist.HSSPlaylistListener, SeekBar.OnSeekBarChangeListener, LgyPlayer.AdaptiveStreamingListener {

		public void setSeekListener(SeekBar.OnSeekBarChangeListener value) {
			this.listener = value;
		}

		@Override
		public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
			mVideoWidth = width;
			mVideoHeight = height;
			// The sample ratio is read from the view's current player, not from the MediaPlayer
			// argument.
			mSampleRatio = mPlayer.getSampleAspectRatio();

			if (mVideoSizeChangedListener != null) {
				mVideoSizeChangedListener.onVideoSizeChanged(mp, width, height);
			}

			// relayout to fit the new video size
			post(new Runnable() {

				@Override
				public void run() {
					// The relayout is posted because this callback can arrive off the main thread.
					// onMeasure then recomputes the surface size.
					KHSSPlayerView.this.requestLayout();
				}
			});
		}

		@Override
		public void onHideSubtitle(final int id) {
			post(new Runnable() {

				@Override
				public void run() {
					for (View v : mSubtitlesViews.values())
						removeView(v);

					mSubtitlesViews.clear();
				}

			});
		}

		@Override
		public void onShowSubtitle(final LgySubtitle subtitle) {
			if (subtitle != null) {
				post(new Runnable() {

					@Override
					public void run() {
						// remove the previous subtitles because no support for
						// multiple
						// positions for now
						for (View v : mSubtitlesViews.values())
							removeView(v);

						mSubtitlesViews.clear();

						SubtitleView tv = new SubtitleView(getContext(), null, android.R.style.TextAppearance_DeviceDefault_Large);
						tv.setText(subtitle.getText());

						tv.setGravity(Gravity.CENTER);

						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
								RelativeLayout.LayoutParams.WRAP_CONTENT);
						// The subtitle sits at the bottom above the control bar, offset by the bar
						// height dimension.
						params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
						params.addRule(RelativeLayout.CENTER_HORIZONTAL);
						// margin to fit with play pause button
						params.bottomMargin = (int) getResources().getDimension(R.dimen.mkp_bot_bar_size);
						// Index 1 keeps the subtitle above the surface but below the later
						// children.
						addView(tv, 1, params);

						mSubtitlesViews.put(subtitle.getId(), tv);
					}

				});
			}
		}

		@Override
		public void onPrepared(MediaPlayer mp) {
			mVideoWidth = mPlayer.getVideoWidth();
			mVideoHeight = mPlayer.getVideoHeight();
			mSampleRatio = mPlayer.getSampleAspectRatio();

			if (mPreparedListener != null) {
				mPreparedListener.onPrepared(mp);
			}

			// update the track infos about the video that has been started in
			// player
			mTracks = mPlayer.getTracks();
			// The track lists are rebuilt on every prepare, so they always reflect the current
			// item. An empty or null track array yields empty lists.
			mAudioTracks = new ArrayList<LgyTrack>();
			mCaptionsTracks = new ArrayList<LgyTrack>();
			if (mTracks != null) {
				for (LgyTrack t : mTracks) {
					if (t.getType() == LgyTrack.TrackType.TYPE_AUDIO) {
						mAudioTracks.add(t);
					} else if (t.getType() == LgyTrack.TrackType.TYPE_SUBTITLE) {
						mCaptionsTracks.add(t);
					}
				}
			}

			post(new Runnable() {

				@Override
				public void run() {
					safeSetVisibility(mBufferingView, View.INVISIBLE);
					changeState(State.READY);
					KHSSPlayerView.this.requestLayout();

					// set the current position of the player to the item start
					// position if it is set
					if (mCurrentItem != null && mCurrentItem.startPosition() > 0 && mPlayer != null) {
						mPlayer.setPosition(mCurrentItem.startPosition());
					}

					// start playback if the surface is already ready
					if (mAutoPlay && mSurfaceReady)
						play();
				}

			});

		}

		@Override
		public void OnPlayerCreated(Object player, HSSPlayer.HSSPlayerType type) {
			mUnderlyingPlayer = player;

			// The user agent is forwarded only to the SDRM player type.
			if (type == HSSPlayer.HSSPlayerType.TYPE_LGYSDRMPLAYER) {
				((LgySDRMPlayer) player).setParam("user_agent", mUserAgent);
			}

		}

		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			if (mErrorListener != null) {
				// A caller listener that returns true takes over error display. Otherwise the
				// built-in status text is shown, and the event always counts as handled.
				boolean ret = mErrorListener.onError(mp, what, extra);
				if (ret)
					return true;
			}

			// display a message for the error
			switch (what) {
			case 258:
				safeSetText(mStatusView, getContext().getString(R.string.player_error_drm));
				break;
			case 272:
				safeSetText(mStatusView, getContext().getString(R.string.player_error_tv_output));
				break;
			case 288:
				safeSetText(mStatusView, getContext().getString(R.string.player_error_rooted));
				break;
			case 257:
				safeSetText(mStatusView, getContext().getString(R.string.player_error_update_components));
				break;
			default:
				// Unlisted codes fall back to a generic message built from the what and extra
				// values.
				safeSetText(mStatusView, getContext().getString(R.string.player_error_generic, what, extra));
				break;
			}

			safeSetVisibility(mBufferingView, View.INVISIBLE);

			// Returning true keeps MediaPlayer-style semantics from treating the error as
			// unhandled.
			return true;
		}

		private String getModuleName(int moduleId) {
			String moduleName;
			switch (moduleId) {
			case LgySDRMPlayer.MODULE_VERIMATRIX:
				moduleName = "VMX";
				break;
			case LgySDRMPlayer.MODULE_WIDEVINE:
				moduleName = "WDV";
				break;
			case LgySDRMPlayer.MODULE_MARLIN:
				moduleName = "Marlin";
				break;
			case LgySDRMPlayer.MODULE_PLAYREADY:
				moduleName = "PR";
				break;
			case LgySDRMPlayer.MODULE_WIDEVINE_FROM_PLAYREADY:
				moduleName = "WDV_PR";
				break;
			default:
				moduleName = "?";
				break;
			}
			return moduleName;
		}

		@Override
		public boolean onInfo(MediaPlayer mp, int what, final int extra) {
			if (mInfoListener != null) {
				boolean ret = mInfoListener.onInfo(mp, what, extra);
				// A caller listener that returns true fully consumes the info event, and the DRM
				// debug text is then not updated.
				if (ret)
					return true;
			}

			switch (what) {
			case 256:
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mDRMView.setText("DRM (" + getModuleName(mPlayer.getLicenseModule()) + "): personalizing agent");
					}
				});
				break;
			case 336:
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mDRMView.setText(null);
					}
				});
				break;
			case LgySDRMPlayer.INFO_RETRIEVING_LICENSE_STARTED:
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mDRMView.setText("DRM (" + getModuleName(mPlayer.getLicenseModule()) + "): retrieving a license");
					}
				});
				break;
			case LgySDRMPlayer.INFO_RETRIEVING_LICENSE_FAILED:
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mDRMView.setText("DRM (" + getModuleName(mPlayer.getLicenseModule()) + "): license retrieval failed: " + extra);
					}
				});
				break;
			case LgySDRMPlayer.INFO_FOUND_VALID_LICENSE:
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// An end date of 0 or less is shown as an unlimited license.
						if (mPlayer.getLicenseEndDate() <= 0)
							mDRMView.setText("DRM (" + getModuleName(mPlayer.getLicenseModule()) + "): license unlimited");
						else
							mDRMView.setText("DRM (" + getModuleName(mPlayer.getLicenseModule()) + "): expires on " + new Date(mPlayer.getLicenseEndDate()).toString());
					}
				});
				break;
			case LgySDRMPlayer.INFO_NO_VALID_LICENSE:
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mDRMView.setText("DRM (" + getModuleName(mPlayer.getLicenseModule()) + "): no license found");
					}
				});

				break;
			default:
				break;
			}

			return true;
		}

		@Override
		public void onCompletion(final MediaPlayer mp) {
			HSSLog.d(TAG, "onComplete");

			if (mCompletionListener != null) {
				mCompletionListener.onCompletion(mp);
			}

			mHandler.post(new Runnable() {
				@Override
				public void run() {
					// Once playback ends, the playlist advances. If the next index is not after
					// the current one, it wraps back to the first item.
					changeState(State.READY);

					// get position in case of next in list
					int index = mPlaylist.getCurrentIndex();
					int next = mPlaylist.getNextItemIndex();
					if (next > index)
						mPlaylist.setCurrentItem(next);
					else
						mPlaylist.setCurrentItem(0);
				}
			});
		}

		@Override
		public void onBufferingUpdate(final MediaPlayer mp, final int percent) {
			// This is routed through the handler so the view changes run on the handler's thread.
			// At 100 or more the play button returns; below that the buffering indicator shows.
			mHandler.sendMessage(mHandler.obtainMessage(UPDATE_PROGRESS, percent, 0));
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			HSSLog.d(TAG, "surface created, current state: " + mCurrentState + ", surfaceHolder: " + holder);

			mSurfaceReady = true;
			// The display is set only while a player exists. A player created later gets no
			// display here until the next surfaceCreated.
			if (mPlayer != null)
				mPlayer.setDisplay(holder, 0, 0, 0);

			// When the surface arrives after preparation, playback resumes here. That makes
			// autoplay independent of which comes first, prepare or surface.
			if (mCurrentState == State.READY || mCurrentState == State.PLAYING)
				play();
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			HSSLog.w(TAG, "surface changed: " + width + "x" + height);
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			HSSLog.d(TAG, "surface destroyed");
			mSurfaceReady = false;

			// Losing the surface while playing pauses the player. Leaving the state at READY lets
			// surfaceCreated resume playback automatically.
			if (mCurrentState == State.PLAYING) {
				pause();
				changeState(State.READY);
			}

			if (mPlayer != null)
				mPlayer.setDisplay(null, 0, 0, 0);
		}

		@Override
		public void onCurrentPlaylistItemChanged(HSSPlaylistItem item) {
			if (item == null) {
				// When the playlist empties, the player is stopped unless it is already in INIT,
				// and all cached size and bitrate values are cleared.
				if (mCurrentState != State.INIT) {
					HSSLog.d(TAG, "no current item, stopping player");
					stop();
				}
				mCurrentItem = null;
				safeSetVisibility(mPlayPauseButton, View.INVISIBLE);
				mCurrentLevel = -1;
				mCurrentBitrate = 0;
				mVideoWidth = 0;
				mVideoHeight = 0;
				mDisplayWidth = 0;
				mDisplayHeight = 0;
			} else if (mCurrentItem != item) {
				// The previous item is stopped before the new one opens, and the video size is
				// reset so sizing falls back to 16:9 until the new size arrives.
				if (mCurrentItem != null)
					stop();

				mCurrentItem = item;
				onPlaylistChanged();
				mCurrentLevel = -1;
				mCurrentBitrate = 0;
				mVideoWidth = 0;
				mVideoHeight = 0;
				mDisplayWidth = 0;
				mDisplayHeight = 0;
				safeSetText(mDRMView, null);
				safeSetText(mProfileView, null);
				open(mCurrentItem);
			}
		}

		@Override
		public void onPlaylistChanged() {
			if (mPlaylist.getSize() == 0) {
				safeSetVisibility(mPlayPauseButton, View.INVISIBLE);
				safeSetVisibility(mPreviousButton, View.INVISIBLE);
				safeSetVisibility(mNextButton, View.INVISIBLE);
			} else {
				// setup hide/display for previous/next
				int currentIndex = mPlaylist.getCurrentIndex();

				if (currentIndex > 0) {
					safeSetVisibility(mPreviousButton, View.VISIBLE);
				} else {
					safeSetVisibility(mPreviousButton, View.INVISIBLE);
				}

				// The next button shows only when an item follows the current one. The previous
				// button shows only when an item precedes it.
				if (currentIndex + 1 < mPlaylist.getSize()) {
					safeSetVisibility(mNextButton, View.VISIBLE);
				} else {
					safeSetVisibility(mNextButton, View.INVISIBLE);
				}
			}
		}

		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.playPauseButton) {
				// simple play/pause switcher
				if (mCurrentState == State.PAUSED) {
					play();
				} else {
					pause();
				}
			} else if (v.getId() == R.id.fullscreenButton) {
				if (mFullscreen) {
					goWindowed();
				} else {
					goFullscreen();
				}
			} else if (v.getId() == R.id.ratioButton) {
				// the ratio button has no action
			} else if (v.getId() == R.id.audioButton) {
				if (mTrackSelectionListener != null) {
					boolean ret = mTrackSelectionListener.onAudioTrackSelectorRequested();
					if (ret)
						return;
				}

				showAudioTrackSelector();

			} else if (v.getId() == R.id.captionsButton) {
				if (mTrackSelectionListener != null) {
					boolean ret = mTrackSelectionListener.onCaptionsTrackSelectorRequested();
					if (ret)
						return;
				}

				showCaptionsTrackSelector();

			} else if (v.getId() == R.id.closeButton) {
				if (mCloseEventListener != null) {
					mCloseEventListener.onCloseButtonClicked();
				}
			} else if (v.getId() == R.id.previousButton) {
				// Previous moves to the current index minus one. The button is hidden at index 0.
				mPlaylist.setCurrentItem(mPlaylist.getCurrentIndex() - 1);
			} else if (v.getId() == R.id.nextButton) {
				mPlaylist.setCurrentItem(mPlaylist.getNextItemIndex());
			}

		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if (fromUser) {
				// This maps slider per-mille back to milliseconds. For example, progress 250 of a
				// 120000 ms duration gives 30000 ms.
				long newposition = (mDuration * progress) / 1000L;
				mCurrentPosition = (int) newposition;
				if (mPositionView != null) {
					mPositionView.setText(stringForTime((int) mCurrentPosition));
				}
			}

			if (listener != null)
				listener.onProgressChanged(seekBar, progress, fromUser);
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			// Auto-hide is cancelled while dragging. show() below re-arms it once the drag ends.
			mHandler.removeMessages(HIDE_CONTROLS);

			if (listener != null)
				listener.onStartTrackingTouch(seekBar);
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			long newposition = (mDuration * seekBar.getProgress()) / 1000L;
			mCurrentPosition = (int) newposition;
			updatePositions();

			// remove the previous subtitles because no support for
			// multiple
			// positions for now
			for (View v : mSubtitlesViews.values())
				removeView(v);

			mSubtitlesViews.clear();

			// The seek happens only when the touch ends. During the drag only the position label
			// follows the thumb.
			mPlayer.setPosition((int) newposition);

			show();

			if (listener != null)
				listener.onStopTrackingTouch(seekBar);
		}

		SeekBar.OnSeekBarChangeListener listener;

		@Override
		public void onNewAudioLevelSelected(int trackIndex, int bandwidth) {
			if (mAdaptiveListener != null)
				mAdaptiveListener.onNewAudioLevelSelected(trackIndex, bandwidth);
		}

		@Override
		public void onNewVideoLevelSelected(int trackIndex, int bandwidth) {
			mCurrentLevel = trackIndex;
			mCurrentBitrate = bandwidth;

			final String text = String.format("%1$dx%2$d / %3$dkbps (%4$d)", mVideoWidth, mVideoHeight, mCurrentBitrate / 1000, mCurrentLevel, mDisplayWidth,
					mDisplayHeight);

			if (mAdaptiveListener != null)
				mAdaptiveListener.onNewVideoLevelSelected(trackIndex, bandwidth);

			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mProfileView.setText(text);
				}
			});
		}
	}

	/*
	 * Variable members
	 */
	private String mVMXAddress;
	private String mVMXCompany;
	private String mUserAgent;
	private HashMap<Integer, TextView> mSubtitlesViews = new HashMap<Integer, TextView>();
	/**
	 * This handler is built at field initialization, which runs before any constructor body, so
	 * the view can post to it from the start.
	 */
	private PlayerViewHandler mHandler = new PlayerViewHandler(this);

	/**
	 * States of the player view.
	 */
	public enum State {
		INIT,
		OPENING,
		READY,
		PAUSED,
		PLAYING
	}
}
