package com.cytavex.player;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Choreographer;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.widget.FrameLayout;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

/**
 * Lgy Player.
 *
 * <p>
 * LgyPlayer is based on FFMPEG libraries, providing an alternative to the default Android Media API engine.
 * Its roles are similar to {@link android.media.MediaPlayer}.
 * </p>
 *
 * <p>
 * The sequence to play a stream is:
 * <ul>
 * <li>create a player
 * <li>open() the media
 * <li>setDisplay() with a {@link android.view.SurfaceView}
 * <li>start() playback
 * </ul>
 *
 * <p>
 * When the application is done with the player, it must be released by calling release()
 * </p>
 */
public class LgyPlayer implements SurfaceHolder.Callback {
    //warning: those event values are shared with the native code
    /**
     * Play back and related events
     **/
    protected static final int EVENT_TYPE_ERROR = 1;
    protected static final int EVENT_TYPE_OPEN_COMPLETE = 2;
    protected static final int EVENT_TYPE_END_OF_STREAM = 3;
    protected static final int EVENT_TYPE_BUFFERING_START = 4;
    protected static final int EVENT_TYPE_BUFFERING_END = 5;
    protected static final int EVENT_TYPE_BUFFERING_UPDATE = 6;
    protected static final int EVENT_TYPE_VIDEO_SIZE_CHANGED = 7;
    
    /**
     * Internal events
     */
    protected static final int EVENT_TYPE_SET_SURFACE_SIZE = -123;
    
    /**
     * Subtitles-related events
     */
    protected static final int EVENT_TYPE_DISPLAY_SUBTITLE = 8;
    protected static final int EVENT_TYPE_HIDE_SUBTITLE = 9;
	protected static final int EVENT_TYPE_SHOW_COMPLEX_SUBTITLE = -300;
	protected static final int EVENT_TYPE_HIDE_COMPLEX_SUBTITLE = -301;
	
	protected static final int EVENT_TYPE_INFO = 15;
	
    /**
     * Adaptive Streaming related events
     */
    protected static final int EVENT_TYPE_AUDIO_LEVEL_CHANGED = 10;
    protected static final int EVENT_TYPE_VIDEO_LEVEL_CHANGED = 11;

	/**
	 * Notifies that a track change was completed. 
	 */
    protected static final int EVENT_TYPE_TRACK_CHANGE_COMPLETED = 12;
    public static final int INFO_TRACK_CHANGE_COMPLETED = 768;

	
	/**
	 * Parameter to set in setParam() to modify default cache folder
	 */
	public static final String PARAM_CACHE_FOLDER = "cache_folder";
	protected static final String PARAM_DATA_FOLDER = "data_path";
	
	/**
	 * Parameter to set userAgent used for http origin streams
	 */
	public static final String PARAM_USER_AGENT = "user_agent";
	
	/**
	 * Parameters to set maximum width and height for streaming
	 */
	public static final String PARAM_STREAMING_MAX_WIDTH = "max_width";
	public static final String PARAM_STREAMING_MAX_HEIGHT = "max_height";

	/**
	 * Set video bitrate limit for adaptive streaming
	 */
	public static final String PARAM_STREAMING_MAX_VIDEO_BITRATE = "max_video_bitrate";

	/**
	 * Set the initial bitrate to select in adaptive streaming.
	 */
	public static final String PARAM_START_QUALITY = "max_initial_bitrate";

	/**
	 * Select the lowest bitrate when adaptive streaming starts
	 * @hide
	 */
	public static final String PARAM_START_LOW_QUALITY = "start_low_profile";
	
	/**
	 * Set fixed audio level in adaptive streaming.
	 */
	public static final String PARAM_FORCE_AUDIO_LEVEL = "force_audio_level";
	
	/**
	 * Set fixed video level in adaptive streaming.
	 */
	public static final String PARAM_FORCE_VIDEO_LEVEL = "force_video_level";
	
	/**
	 * adaptive streaming property: fraction of the measured bandwidth to use.
	 */
	public static final String PARAM_STREAMING_BANDWIDTH_FRACTION = "bandwidth_fraction";
	
	/**
	 * Set key for deciphering slices.
	 */
	public static final String PARAM_LGYSLICE_KEY = "slice_key";
	/**
	 * Set initialization vector for deciphering slices.
	 */
	public static final String PARAM_LGYSLICE_IV = "slice_IV";
	
	public static final String PARAM_PIXELS_LIMIT = "pixels_limit";
	
	/**
	 * Interface definition of a callback to be invoked when subtitles playback is requested.
	 */
	public interface OnSubtitleEventListener {
	    /**
	     * Called to show a subtitle
	     * @param subtitle the subtitle to show
	     */
		public void onShowSubtitle(LgySubtitle subtitle);
		/**
		 * Called to hide a subtitle
		 * @param id unique id of the subtitle to hide
		 */
		public void onHideSubtitle(int id);
	}

	public interface ExtraInfoListener {
		/**
		 * extra data type: ip address
		 */
		public static final int EXTRA_INFO_IP_ADDRESS = 256;
		/**
		 * extra data type: one or more frames were dropped before being displayed.
		 */
		public static final int EXTRA_INFO_FRAME_DROPPED = 512;

		public void onExtraInfo(int what, int arg1, Object obj);
	}

	public interface OnSEIMetadataListener {
		public void onSEIUserDataReceived(byte[] output, byte[] guidBuffer);
	}
	
	public interface AdaptiveStreamingListener {
		public void onNewAudioLevelSelected(int audioLevel, int audioBitRate);
		public void onNewVideoLevelSelected(int videoLevel, int videoBitRate);
	}

	public static final int ERROR_CODEC_UNKNOWN = 4;
	public static final int ERROR_DRM = 8;
    public static final int ERROR_FILE_IO = 2;
    public static final int ERROR_UNKNOWN = 1;
    
    public static final int RESULT_OK = 0;
    public static final int ERROR_FORMAT_UNKNOWN = 3;
    public static final int ERROR_NOT_INITIALIZED = 5;

	public static final int ERROR_NOT_PREPARED = 6;
	public static final int ERROR_NOT_PLAYING = 7;


	private static final String TAG = "LgyPlayer";
	private static final String VERSION = "2.2.21";

	private static final String CLIENT = "Example_Client";
	private static final String BUILD = "e6e07bc";
    private static final String EXCEPTION_NOT_INITIALIZED = "Player is not initialized";


	protected MediaPlayer.OnPreparedListener mPreparedListener = null;
    protected MediaPlayer.OnErrorListener mErrorListener = null;
    protected MediaPlayer.OnCompletionListener mCompleteListener = null;
    protected MediaPlayer.OnBufferingUpdateListener mBufferingListener = null;
    protected MediaPlayer.OnVideoSizeChangedListener mVideoSizeChangedListener = null;
    protected MediaPlayer.OnInfoListener mInfoListener = null;
	protected ExtraInfoListener mExtraInfoListener = null;
    protected OnSubtitleEventListener mSubtitleListener = null;
    protected OnSEIMetadataListener mSEIListener = null;
    protected AdaptiveStreamingListener mAdaptiveListener = null;
    protected SurfaceHolder mHolder = null;
    protected Surface mSurface = null;
    private int mBackgroundColor = 0;

    private boolean mScreenOnWhilePlaying = true;
    protected int mSampleRate = 44100;
	protected int mSampleCount = 512;
	protected int mOutputLatency = 50;

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	//two cases: either we want to add/remove complex subtitles,
        	if (msg.what == EVENT_TYPE_SHOW_COMPLEX_SUBTITLE) {
            	for (LgySubtitle s : mSubtitles)
            		s.hide();
            	mSubtitles.clear();
            	if (msg.obj != null) {
            		LgySubtitle subt = (LgySubtitle) msg.obj;
            		subt.show(mSubtitleContainer);
            		mSubtitles.add(subt);
            	}
        	 //or hide a single one.
        	} else if (msg.what == EVENT_TYPE_HIDE_COMPLEX_SUBTITLE) {
            	if (msg.obj != null) {
            		// The contains check makes a delayed hide a no-op when the subtitle was
            		// already replaced or cleared.
            		if (mSubtitles.contains(msg.obj)) {
        	    		LgySubtitle subt = (LgySubtitle) msg.obj;
        	    		subt.hide();
        	    		mSubtitles.remove(subt);
            		}
            	}
           	} else
                handleEvent(msg.what, msg.arg1, msg.arg2, msg.obj);
        }
    };
    
    protected int mPlayerContext = 0;
    private Bitmap[] mRenderBitmaps = new Bitmap[4];
	protected CheckinManager mCheckinManager = null;
	protected Context mContext = null;

    /**
     * Default constructor. Instantiate the ffmpeg player, and 
     * attach it to a android.view.SurfaceHolder using setDisplay().
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	public LgyPlayer(Context context)
    {
    	initSampleRate(context);
        mContext = context;
        // The native context must exist before any setParam call below, since every native call
        // takes it as its first argument; 0 means not initialized.
        mPlayerContext = LgyPlayer.initializePlayer(this, context, mSampleRate, mSampleCount, mOutputLatency);
        
        mCheckinManager = CheckinManager.getInstance(context);

        try {
        	/* set android data directory as default data path */
        	File path = context.getFilesDir();
        	if (!path.exists())
        		path.mkdirs();
        	setParam(mPlayerContext, PARAM_DATA_FOLDER, path.getAbsolutePath() + "/");
        	
        	/* set pixels limit, depending on the device screen resolution */
        	DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        	// The limit is width × height × 4 computed in long so large screens cannot overflow
        	// int; a 1920x1080 display gives 8294400.
        	setParam(mPlayerContext, PARAM_PIXELS_LIMIT, String.valueOf((long)metrics.widthPixels * metrics.heightPixels * 4));
        } catch (Exception e) {}
    }
    
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	protected LgyPlayer(Context context, boolean skip_init) {
    	mCheckinManager = CheckinManager.getInstance(context);
		mContext = context;
		
		/* may be overridden by subclasses */
        initSampleRate(context);
		
		// With skip_init true no native player is created, mPlayerContext stays 0 and every method
		// guarded by checkPlayerContext throws IllegalStateException.
		if (!skip_init) {
			mPlayerContext = LgyPlayer.initializePlayer(this, context, mSampleRate, mSampleCount, mOutputLatency);
	        try {
	        	/* set android data directory as default data path */
	        	File path = context.getFilesDir();
	        	if (!path.exists())
	        		path.mkdirs();
	        	setParam(mPlayerContext, PARAM_DATA_FOLDER, path.getAbsolutePath() + "/");
	        	
	        	/* set pixels limit, depending on the device screen resolution */
	        	DisplayMetrics metrics = context.getResources().getDisplayMetrics();
	        	setParam(mPlayerContext, PARAM_PIXELS_LIMIT, String.valueOf((long)metrics.widthPixels * metrics.heightPixels * 4));
	        } catch (Exception e) {}
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	protected void initSampleRate(Context context) {
    	mSampleRate = 44100;
        // AudioTrack.getMinBufferSize returns bytes; for stereo 16-bit PCM one frame is 4 bytes,
        // so dividing by 4 gives a frame count.
        mSampleCount = AudioTrack.getMinBufferSize(mSampleRate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT) / 4;
        Log.e(TAG, "default sample count: " + mSampleCount);
        // check if we have optimal sampling constants provided by android 4.2
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
        	AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	        String sampleRate = am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
	        String framesPerBuffer = am.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
	        if ((sampleRate != null) && (framesPerBuffer != null)) {
	        	mSampleRate = Integer.parseInt(sampleRate);
	        	int sample_count = Integer.parseInt(framesPerBuffer);
	        	Log.i(TAG, "AudioManager sample count " + sample_count);
	        	// The AudioManager frames-per-buffer value only replaces the computed count when
	        	// it is smaller, so the sample count never grows here.
	        	if (sample_count < mSampleCount)
	        		mSampleCount = sample_count;
	        }
	        
	        /* get output latency - API HIDDEN */
			try {
				// getOutputLatency is looked up by reflection; any lookup or invoke failure is
				// caught below and mOutputLatency keeps its default of 50.
				Method m = am.getClass().getMethod("getOutputLatency", int.class);
				Object output_latency = m.invoke(am, AudioManager.STREAM_MUSIC);
				if (output_latency != null) {
					// Values outside 1..200 fall back to 50, and devices reporting low-latency
					// audio are capped at 50; a reported 180 on such a device becomes 50.
					mOutputLatency = ((Integer)output_latency).intValue();
					/* safety check: latency must be between 0 and 200 */
					if ((mOutputLatency <= 0) || (mOutputLatency > 200))
						mOutputLatency = 50;
					/* another reality check: if low latency = true in the features, latency cannot be above 50 */
					if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_AUDIO_LOW_LATENCY) && (mOutputLatency > 50))
						mOutputLatency = 50;
					Log.i(TAG, "device output latency is " + output_latency + ", using " + mOutputLatency);
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
        }

        Log.i(TAG, "model=" + Build.MODEL + ", manufacturer=" + Build.MANUFACTURER + ", device=" + Build.DEVICE);
        
        // device-specific workaround: larger sample count on this box model before API 21
        if (Build.MODEL != null && Build.MODEL.equalsIgnoreCase("BouygtelTV") && (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) && (mSampleCount < 1024))
        {
        	Log.w(	TAG, "modifying sample count value for Miami Box, from " + mSampleCount + " to " + (mSampleCount * 5));
        	// The log text says ×5 but the count is multiplied by 4; 256 becomes 1024. Only
        	// applies below API 21 and when the count is under 1024.
        	mSampleCount *= 4;
        }
	}

	/**
     * release Lgy Player associated resources.
     * Must be called before garbage collection from the application.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void release() {
    	// Calling release twice only logs; mPlayerContext is zeroed so finalize does not uninit
    	// the same context again.
    	if (mPlayerContext == 0)
    		Log.d(TAG, "Player already released");
    	else {
    		uninit(mPlayerContext);
    		mPlayerContext = 0;
    	}
    }
    
    
    /**
     * Guards the public entry points; getters such as getPosition skip this check and pass 0
     * straight to native code after release.
     */
    private void checkPlayerContext() {
    	if (mPlayerContext == 0)
    		throw new IllegalStateException(EXCEPTION_NOT_INITIALIZED);
    }
    
    /*
     * set a method callback to handle read/seek requests.
     */
    public void setIOCallback(int callback) {
    	checkPlayerContext();
    	setIOCallback(mPlayerContext, callback);
    }
    
    public void setDRMCallback(int jclass, int jmethod) {
    	checkPlayerContext();
    	setDRMCallback(mPlayerContext, jclass, jmethod);
    }

    public int setProtection(int protection) {
    	checkPlayerContext();
    	return setProtection(mPlayerContext, protection);
    }
    
    private static String cleanPath(String path) {
    	/* correct any file:// path by getting canonical path */
    	try {
	    	if ((path != null) && path.startsWith("file://"))
	    		path = (new File(path.replace("file://", ""))).getCanonicalPath().replace("file://", "");
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	
    	return path;
    }
	
	/**
	 * Open a media source.
	 * @param path path of a file, or url of a resource
	 * @param synchronous true to open the media and prepare the media synchronously
	 */
	public int open(String path, boolean synchronous) {
    	checkPlayerContext();
    	// Hardware codecs are cleared before each open on API 16 and above so a new media does not
    	// reuse decoders from the previous one.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
    		HardwareCodec.clearCodecs();
    	mCheckinManager.reportUsage(get_client_name(), CheckinManager.LgyProduct.LGY_PLAYER, VERSION, BUILD, null, false);
    	return LgyPlayer.open(mPlayerContext, cleanPath(path), synchronous);
    }
	
	public int addSource(String path) {
		return LgyPlayer.addSource(mPlayerContext, path, false);
	}

	/**
	 * Set display to use for rendering video.
	 * @param holder Display to use for video rendering.
	 */
	public void setDisplay(SurfaceHolder holder, int parent_width, int parent_height, int background_color) {
		checkPlayerContext();
    	/* remove previous surface if needed */
    	if (mHolder != null)
    		mHolder.removeCallback(this);
    	mHolder = holder;
    	
        if (mHolder != null) {
        	mHolder.addCallback(this);
        	mHolder.setKeepScreenOn(mScreenOnWhilePlaying);
        }
        
        mBackgroundColor = background_color;
		if (mPlayerContext != 0) {
	        setSurface(mPlayerContext, holder, parent_width, parent_height, background_color);
		}
        
        // A null holder means the display is detached, so hardware codecs tied to the old surface
        // are cleared.
        if ((holder == null) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN))
        	HardwareCodec.clearCodecs();
	}

	public void setSurface(Surface surface) {
		checkPlayerContext();
    	/* remove previous surface if needed */
    	if (mHolder != null)
    		mHolder.removeCallback(this);
    	mSurface = surface;
    	
		if (mPlayerContext != 0)
	        setSurface(mPlayerContext, surface);
        
        if ((surface == null) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN))
        	HardwareCodec.clearCodecs();
	}
	
    /**
     * Start player playback.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public int start() {
    	checkPlayerContext();
    	return LgyPlayer.start(mPlayerContext);
    }

    /**
     * Pause player playback.
     */
    public int pause() {
    	checkPlayerContext();
    	return pause(mPlayerContext);
    }

    /**
     * Stop the playback and clear displayed subtitles.
     */
    public int stop() {
    	checkPlayerContext();
    	int res = LgyPlayer.stop(mPlayerContext);
    	clearSubtitles();
    	return res;
    }

    /**
     * Video width getter function (see {@link MediaPlayer#getVideoWidth()})
     * @return the video width
     */
    public int getVideoWidth() { return LgyPlayer.getVideoWidth(mPlayerContext); }
    /**
     * Video height getter function (see {@link MediaPlayer#getVideoHeight()})
     * @return the video height
     */
    public int getVideoHeight() { return LgyPlayer.getVideoHeight(mPlayerContext); }
    /**
     * Picture aspect ratio getter function
     * @return the Aspect Ratio
     */
    public double getPictureAspectRatio() { return LgyPlayer.getPictureAspectRatio(mPlayerContext); }
    /**
     * Sample aspect ratio getter function
     * @return the Aspect Ratio
     */
    public double getSampleAspectRatio() { return LgyPlayer.getSampleAspectRatio(mPlayerContext); }

    /**
     * position getter method (see {@link MediaPlayer#getCurrentPosition()})
     * @return the position
     */
    public long getPosition() { return LgyPlayer.getPosition(mPlayerContext); }

    /**
     * live position getter method.
     * @return the position
     */
    public long getLivePosition() { return LgyPlayer.getLivePosition(mPlayerContext); }

    public long getLiveDuration() { return LgyPlayer.getLiveDuration(mPlayerContext); }

    public long getLiveDVRWindow() { return LgyPlayer.getLiveDVRWindow(mPlayerContext); }

    /**
     * position setter method
     * @param position position to seek to
     */
    public boolean setPosition(long position) {
    	return LgyPlayer.setPosition(mPlayerContext, position) == 0;
    }

    /**
     * position setter method for live streams
     * @param position position to seek to
     */
    public boolean setLivePosition(long position) {
    	return LgyPlayer.setLivePosition(mPlayerContext, position) == 0;
    }

	public boolean seekTo(long position) {
		clearSubtitles();
		return setPosition(position);
	}
	
    /**
     * duration getter method (see {@link MediaPlayer#getDuration()})
     * @return the duration
     */
    public long getDuration() {
    	return LgyPlayer.getDuration(mPlayerContext);
	}
    
    public LgyTrack[] getTracks() {
    	return LgyPlayer.getTracks(mPlayerContext);
	}
    
    public boolean selectTrack(LgyTrack.TrackType dataType, int index) {
    	return LgyPlayer.selectTrack(mPlayerContext, dataType.ordinal(), index);
    }
    
    public int getSelectedTrackIndex(LgyTrack.TrackType dataType) {
    	return LgyPlayer.getSelectedTrack(mPlayerContext, dataType.ordinal());
    }

    /**
     * is playing getter method (see {@link MediaPlayer#isPlaying()})
     * @return true if player is playing, false otherwise
     */
    public boolean isPlaying() { return LgyPlayer.isPlaying(mPlayerContext); }

    public boolean isLive() { return LgyPlayer.isLive(mPlayerContext); }
    
    public int setParam(String key, String value) { return LgyPlayer.setParam(mPlayerContext, key, value); }

    /**
     * setter method for an OnSubtitleEventListener.
     * @param listener the handle to the subtitle listener
     */
    public void setOnSubtitleEventListener(OnSubtitleEventListener listener) { mSubtitleListener = listener; }

    public void setOnSEIMetadataListener(OnSEIMetadataListener listener) { mSEIListener = listener; }
    
    public void setAdaptiveStreamingListener(AdaptiveStreamingListener listener) { mAdaptiveListener = listener; }
    
    /**
     * setter method for an OnPreparedListener (see {@link MediaPlayer#setOnPreparedListener(OnPreparedListener)})
     * @param listener the handle to the listener
     */
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) { mPreparedListener = listener; }
    /**
     * setter method for an OnErrorListener (see {@link MediaPlayer#setOnErrorListener(OnErrorListener)})
     * @param listener the handle to the listener
     */
    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) { mErrorListener = listener; }
    /**
     * setter method for an OnInfoListener (see {@link MediaPlayer#setOnInfoListener(OnInfoListener)})
     * @param listener the handle to the listener
     */
    public void setOnInfoListener(MediaPlayer.OnInfoListener listener) { mInfoListener = listener; }

    /**
     * setter method for an ExtraInfoListener (see {@link ExtraInfoListener})
     * @param listener the handle to the listener
     */
	public void setExtraInfoListener(ExtraInfoListener listener) { mExtraInfoListener = listener; }

    /**
     * setter method for an OnCompletionListener (see {@link MediaPlayer#setOnCompletionListener(OnCompletionListener)})
     * @param listener the handle to the listener
     */
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) { mCompleteListener = listener; }
    /**
     * setter method for an OnBufferingUpdateListener (see {@link MediaPlayer#setOnBufferingUpdateListener(OnBufferingUpdateListener)})
     * The listener is sent a buffering percentage, where 0 == empty and 100 == complete.
     * @param listener the handle to the listener
     */
    public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listener) { mBufferingListener = listener; }
    /**
     * setter method for an OnVideoSizeChangedListener (see {@link MediaPlayer#setOnVideoSizeChangedListener(OnVideoSizeChangedListener)})
     * @param listener the handle to the listener
     */
    public void setOnVideoSizeChangedListener(MediaPlayer.OnVideoSizeChangedListener listener) { mVideoSizeChangedListener = listener; }

	/* event handler.  c/c++ stack can send events. Depending on an event type, callbacks are
	 * sent to user using the appropriate Listener
	 */
	protected int onEvent(int msg, int arg1, int arg2, Object obj)
	{
		Message m = mHandler.obtainMessage(msg, arg1, arg2, obj);
		// Surface-size events jump the queue so the new fixed size applies before pending subtitle
		// or listener messages.
		if (msg == EVENT_TYPE_SET_SURFACE_SIZE)
			mHandler.sendMessageAtFrontOfQueue(m);
		else if (msg == EVENT_TYPE_DISPLAY_SUBTITLE) {
        	if (mSubtitleListener != null) {
        		LgySubtitle subtitle = getCurrentSubtitle(mPlayerContext, arg1);
        		if (subtitle != null)
        			postSubtitle(subtitle);
        	}
		} else
			mHandler.sendMessage(m);
		
		return 0;
	}
	
	private void postSubtitle(final LgySubtitle subtitle) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mSubtitleListener != null)
            		mSubtitleListener.onShowSubtitle(subtitle);
			}
		});
	}
	
	private void handleEvent(int msg, int arg1, int arg2, Object obj) {
        switch (msg) {
	        case EVENT_TYPE_ERROR:
	           if (mErrorListener != null)
	        	   mErrorListener.onError(null, arg1, arg2);
	        	break;
	        case EVENT_TYPE_OPEN_COMPLETE:
	           if (mPreparedListener != null)
	        	   mPreparedListener.onPrepared(null);
	        	break;
	        case EVENT_TYPE_END_OF_STREAM:
	           if (mCompleteListener != null)
	        	   mCompleteListener.onCompletion(null);
	        	break;
	        case EVENT_TYPE_BUFFERING_START: 
	           if (mBufferingListener != null)
	        	   mBufferingListener.onBufferingUpdate(null, 0); 
	        	break;
	        case EVENT_TYPE_BUFFERING_END:
	        	if (mBufferingListener != null)
	        		mBufferingListener.onBufferingUpdate(null, 100); 
	        		break;
	        case EVENT_TYPE_BUFFERING_UPDATE:
	        	if (mBufferingListener != null)
	        		mBufferingListener.onBufferingUpdate(null, arg1); 
	        		break;
	        case EVENT_TYPE_VIDEO_SIZE_CHANGED:
	           if (mVideoSizeChangedListener != null)
	        	   mVideoSizeChangedListener.onVideoSizeChanged(null, arg1, arg2);
	        	break;
	        case EVENT_TYPE_HIDE_SUBTITLE: 
			  if (mSubtitleListener != null)
				   mSubtitleListener.onHideSubtitle(arg1); 
	           break;
	        case EVENT_TYPE_AUDIO_LEVEL_CHANGED:
	        	if (mAdaptiveListener != null)
	        		mAdaptiveListener.onNewAudioLevelSelected(arg1, arg2);
	           break;
	        case EVENT_TYPE_VIDEO_LEVEL_CHANGED:
	        	if (mAdaptiveListener != null)
	        		mAdaptiveListener.onNewVideoLevelSelected(arg1, arg2);
	           break;
	        case EVENT_TYPE_TRACK_CHANGE_COMPLETED:
	        	if (mInfoListener != null)
	        		mInfoListener.onInfo(null, INFO_TRACK_CHANGE_COMPLETED, arg1);
	        	break;
	        case EVENT_TYPE_INFO:
	        	if (mExtraInfoListener != null)
	        		mExtraInfoListener.onExtraInfo(arg1, arg2, obj);
	        	break;
	        default: 
	           break;
	     }
		return;
	}

	/**
	 * allocate internal player rendering bitmaps synchronously
	 * @param bufferIndex bitmap index
	 * @param width width
	 * @param height height
	 */
	private Bitmap createBitmapWithSizeForIndex(int bufferIndex, int width, int height) {
 		// first, clean previously allocated bitmap. this one MUST be recycled
 		if (mRenderBitmaps[bufferIndex] != null) {
 			mRenderBitmaps[bufferIndex].recycle();
 			mRenderBitmaps[bufferIndex] = null;
 		}

		mRenderBitmaps[bufferIndex] = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		return mRenderBitmaps[bufferIndex];
	}

	private Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private int mSurfaceWidth = 0;
    private int mSurfaceHeight = 0;
	private Rect mInRect = new Rect();
	private Rect mOutRect = new Rect();

	private int mLastRenderedBitmap = -1;
	private ArrayList<LgySubtitle> mSubtitles = new ArrayList<LgySubtitle>();


	/**
	 * render a specified bitmap, scaled to the locked canvas size
	 * @param bufferIndex bitmap index
	 */
	private void renderBitmap(int bufferIndex) {
	    // Locks on the player so rendering and the redraw in surfaceChanged never draw with shared
	    // rectangles at the same time.
	    synchronized (LgyPlayer.this) {
	    		Canvas c = null;
	            try {
	            	/* update the source rectangle when the bitmap size changes */
	            	if ((mSurfaceWidth == 0) || (mSurfaceHeight == 0) ||
	            			(mSurfaceWidth != mRenderBitmaps[bufferIndex].getWidth()) ||
	            			(mSurfaceHeight != mRenderBitmaps[bufferIndex].getHeight())) {
	            		mSurfaceWidth = mRenderBitmaps[bufferIndex].getWidth();
	            		mSurfaceHeight = mRenderBitmaps[bufferIndex].getHeight();
	                    mInRect.left = 0;
	                    mInRect.top = 0;
	                    mInRect.right = mSurfaceWidth;
	                    mInRect.bottom = mSurfaceHeight;
	            	}
	            	
	                c = mHolder.lockCanvas();
					if (c != null) {
						// Remembered so surfaceChanged can redraw this bitmap after the surface is
						// resized.
						mLastRenderedBitmap = bufferIndex;
                		mOutRect.left = 0;
                	    mOutRect.right = 0;
                		mOutRect.right = c.getWidth();
                	    mOutRect.bottom = c.getHeight();
						
						// The canvas is cleared to black first so areas the scaled bitmap leaves
						// uncovered show no stale pixels.
						c.drawColor(Color.BLACK);
						c.drawBitmap(mRenderBitmaps[bufferIndex], mInRect, mOutRect, mPaint);
					}
	            } catch (Exception e) {
	            	Log.e(TAG, "error in rendering bitmap");
	            	e.printStackTrace();
	            } finally {
	            	if (c != null) {
		            	try {
	            			mHolder.unlockCanvasAndPost(c);
		            	} catch (Exception e) {
		            		e.printStackTrace();
		            	}
	            	}
	            }
	    }
	}

	/**
	 * Sets the keep screen on while player is playing.
	 *
	 * @param screenOn 
	 * 				Supply true to keep the screen on, false to allow it to turn off.
	 */
	public void setScreenOnWhilePlaying(boolean screenOn) {
		mScreenOnWhilePlaying = screenOn;
		if (mHolder != null)
			mHolder.setKeepScreenOn(screenOn);
	}
	
	private void setSurfaceSize(int width, int height) {
		SetSurfaceSizeRunnable runnable = new SetSurfaceSizeRunnable(mHolder, width, height);
		// Posted to the front so the holder is resized before queued rendering-related work.
		mHandler.postAtFrontOfQueue(runnable);
	}
	
    @Override
    protected void finalize() throws Throwable {
    	// Runs only when release was never called; otherwise mPlayerContext is already 0.
    	if (mPlayerContext != 0)
    		LgyPlayer.uninit(mPlayerContext);
    	super.finalize();
    }
    
    
    public static native String getVersionName();
    
    /**
     * Enables or disables native logs
     * @param enabled 
     * 				Supply true to enable native logs, false to disable native logs
     */
    public static native void setLogsEnabled(boolean enabled);

    private static native int initializePlayer(LgyPlayer lgyPlayer, Context context, int sample_rate, int sample_count, int output_latency);
    protected static native String get_client_name();

	private static native int open(int playerContext, String path, boolean synchronous);
	private static native int addSource(int playerContext, String path, boolean synchronous);
    private native void setSurface(int playerContext, SurfaceHolder holder, int parent_width, int parent_height, int background_color);
    private native void setSurface(int playerContext, Surface surface);
    private static native void setLibCallback(int playerContext);
    private static native void setDRMCallback(int playerContext, int jclass, int jmethod);
    private static native int start(int playerContext);
    private static native int pause(int playerContext);
    private static native int stop(int playerContext);
    private static native void uninit(int playerContext);
    private static native void setIOCallback(int playerContext, int jmethod);

	private static native boolean isPlaying(int playerContext);
	private static native boolean isLive(int playerContext);
	private static native int getVideoWidth(int playerContext);
    private static native int getVideoHeight(int playerContext);
    private static native double getPictureAspectRatio(int playerContext);
    private static native double getSampleAspectRatio(int playerContext);
    private static native long getPosition(int playerContext);
    private static native long getLivePosition(int playerContext);
    private static native long getLiveDuration(int playerContext);
    private static native long getLiveDVRWindow(int playerContext);
    private static native int setPosition(int playerContext, long position);
    private static native int setLivePosition(int playerContext, long position);
    private static native LgySubtitle getCurrentSubtitle(int playerContext, int subtitle_id);

    private static native long getDuration(int playerContext);
    private static native LgyTrack[] getTracks(int playerContext);
    private static native boolean selectTrack(int playerContext, int data_type, int index);
    private static native int getSelectedTrack(int playerContext, int data_type);

    private static native int setProtection(int playerContext, int protection);
	protected static native int setParam(int playerContext, String key, String value);
	private static native void set_choreographer_info(int playerContext, long timestamp_us, long frame_duration);

    
	/**
	 * Captures the holder at posting time, so a later change of mHolder does not redirect the
	 * resize.
	 */
	private class SetSurfaceSizeRunnable implements Runnable {
    	public SetSurfaceSizeRunnable(SurfaceHolder holder, int width, int height) {
    		this.width = width;
    		this.height = height;
    		this.holder = holder;
    	}
    	private SurfaceHolder holder;
		private int width;
		private int height;
		@Override
		public void run() {
        	holder.setFixedSize(width, height);
		}
    }
    
	@Override
	public void surfaceChanged(final SurfaceHolder holder, int format, int width, int height) {
		// if rendering to bitmaps, redraw the last one available
		if ((mHolder == holder) && (mLastRenderedBitmap >= 0) && (mRenderBitmaps[mLastRenderedBitmap] != null)) {
		    synchronized (LgyPlayer.this) {
		    		Canvas c = null;
		            try {
	                    c = mHolder.lockCanvas();
						if (c != null) {
							mOutRect.right = c.getWidth();
                    	    mOutRect.bottom = c.getHeight();
							c.drawColor(Color.BLACK);
							c.drawBitmap(mRenderBitmaps[mLastRenderedBitmap], mInRect, mOutRect, mPaint);
						}
		            } catch (Exception e) {
		            	e.printStackTrace();
		            } finally {
		            	if (c != null) {
			            	try {
		            			mHolder.unlockCanvasAndPost(c);
			            	} catch (Exception e) {
			            		e.printStackTrace();
			            	}
		            	}
		            }
		    }
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mHolder = holder;
        mHolder.setKeepScreenOn(mScreenOnWhilePlaying);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Native code is told the surface is gone, passing a null holder, zero size and the stored
		// background color.
		mHolder = null;
		if (mPlayerContext != 0)
			setSurface(mPlayerContext, mHolder, 0, 0, mBackgroundColor);
	}
	
	protected void prepareTextSubtitle(int duration, String text) {
		if (mSubtitleContainer != null)
			mSubtitle = new LgySubtitle(duration, text);
	}
	
	protected void prepareImageSubtitle(int duration, ByteBuffer buf, int width, int height) {
		if (mSubtitleContainer != null) {
			mSubtitle = new LgySubtitle(duration);
			try {
				Bitmap bm;
				// Zero width and height mean the buffer holds an encoded image for BitmapFactory;
				// otherwise it holds raw ARGB_8888 pixels of that size.
				if ((width == height) && (width == 0)) {
					/* no size given: the buffer holds an encoded image */
					byte[] bytes = new byte[buf.remaining()];
					buf.get(bytes);
					bm = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
					// An undecodable image drops the pending subtitle so showSubtitle does
					// nothing.
					if (bm == null)
						mSubtitle = null;
					else
						mSubtitle.setBitmap(bm);
				} else {
					bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
					buf.order(ByteOrder.LITTLE_ENDIAN);
					bm.copyPixelsFromBuffer(buf);
					mSubtitle.setBitmap(bm);
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(TAG, "could not create bitmap: " + e.getMessage());
				mSubtitle = null;
			}
		}
	}
	
	protected void applySubtitleExtent(double left_margin, double top_margin, double width_ext, double height_ext) {
	    if (mSubtitle != null) {
	    	mSubtitle.setLeftMargin(left_margin);
	    	mSubtitle.setTopMargin(top_margin);
	    	mSubtitle.setHorizontalExtent(width_ext);
	    	/* if top margin is > 50% of surface height and height ext is < "100% - margin",
	    	 * then set height ext = 100% - margin  */
			if ((top_margin > 0.5) && (height_ext < (1 - top_margin)))
		    	mSubtitle.setVerticalExtent((1 - top_margin));
			else
		    	mSubtitle.setVerticalExtent(height_ext);
	    }
	}
	
	protected void clearSubtitles() {
    	// Pending delayed hides are dropped and a hide is queued for each shown subtitle, so every
    	// one is removed exactly once.
    	mHandler.removeMessages(EVENT_TYPE_HIDE_COMPLEX_SUBTITLE);
    	for (LgySubtitle s : mSubtitles) {
    		Message msg = mHandler.obtainMessage(EVENT_TYPE_HIDE_COMPLEX_SUBTITLE, s);
        	mHandler.sendMessage(msg);
    	}
	}
	
	protected void showSubtitle(long requested_end_time) {
	    if ((mSubtitleContainer != null) && (mSubtitle != null)) {
	    	Message msg = mHandler.obtainMessage(EVENT_TYPE_SHOW_COMPLEX_SUBTITLE, mSubtitle);
        	mHandler.sendMessage(msg);

	    	msg = mHandler.obtainMessage(EVENT_TYPE_HIDE_COMPLEX_SUBTITLE, mSubtitle);
	    	// Negative end times are clamped, so the hide fires at least 500 ms after posting; an
	    	// end time of 2000 hides after 2500 ms.
	    	if (requested_end_time < 0)
	    		requested_end_time = 0;
	    	mHandler.sendMessageDelayed(msg, 500 + requested_end_time);

	    	// Cleared so each prepared subtitle is shown once and a later apply or show without a
	    	// new prepare does nothing.
	    	mSubtitle = null;
	    }
	}
	
	private FrameLayout mSubtitleContainer;
	private LgySubtitle mSubtitle;
	public void setSubtitlesContainer(FrameLayout container) {
		mSubtitleContainer = container;
	}
	
	/** load the needed shared libraries (ffmpeg, C++ player) */
	static {
        // Libraries load in dependency order; libraries that others link against must be loaded
        // first.
        System.loadLibrary("openssl");
        System.loadLibrary("avutil");
        System.loadLibrary("avcodec");
        System.loadLibrary("avformat");
        System.loadLibrary("swscale");
        System.loadLibrary("swresample");
        // A different renderer library is chosen below API 11.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
	        System.loadLibrary("lgyvr40");
        else
	        System.loadLibrary("lgyvr23");
        System.loadLibrary("lgyarsles");
        System.loadLibrary("avfilter");
        System.loadLibrary("avdevice");
        System.loadLibrary("lgykeytool");
        System.loadLibrary("lgyplayer");
    }
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private static class ChoreographerCallback implements Choreographer.FrameCallback {
		private long mPrevious = 0;
		private double mRefreshRate = 25.0;
		public ChoreographerCallback(int playerContext, double refresh_rate) {
			mPlayerContext = playerContext;
			mRefreshRate = refresh_rate;
		}
		public int mPlayerContext = 0;
		public void reset() {
			mPrevious = 0;
		}

		@Override
		public void doFrame(long frameTimeNanos) {
			// The first frame only records its time; the next frame sends that time in
			// microseconds and the frame duration in microseconds, e.g. 40000 for 25.0 Hz.
			if (mPrevious != 0) {
				if (mPlayerContext != 0) {
					/* invoke native equivalent */
					set_choreographer_info(mPlayerContext, mPrevious / 1000, (long)(1.0 / mRefreshRate * 1000000.0));
					reset();
					// After reporting, sampling restarts 5 seconds later with mPrevious reset to
					// 0.
					Choreographer.getInstance().postFrameCallbackDelayed(this, 5000);
				}
			} else {
				long wait = System.nanoTime();
				// The delay is the time until frameTimeNanos in milliseconds, clamped to 0 when
				// that time has passed.
				wait = (frameTimeNanos - wait) / 1000000;
				if (wait < 0)
					wait = 0;
				if (mPlayerContext != 0)
					Choreographer.getInstance().postFrameCallbackDelayed(this, wait);
				mPrevious = frameTimeNanos;
			}
		}
	}
}
