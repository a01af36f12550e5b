/*
 * Wraps an Android MediaCodec decoder for H.264 video or AAC audio. The constructor builds a
 * MediaFormat from the stream parameters and config data, then either takes over a codec kept from
 * an earlier instance of the same type or picks, configures and starts a new one. decodeFrame
 * feeds packets through enqueueInputBuffer, which rewrites them into the codec's input form:
 * start-code NAL units with SPS and PPS in front, or audio config rebuilt from the first ADTS
 * header. It collects decoded buffers through dequeueBuffer into a pts-ordered list and hands them
 * out one at a time; each one must be given back with releaseBuffer. close keeps a started video
 * codec and its timing counters in static per-type maps, and flush resets timing and returns
 * pending outputs. Static quirk flags, set once from the device codec list, steer codec choice,
 * format keys and SPS rewriting.
 */
package com.cytavex.player;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.Surface;

import com.googlecode.mp4parser.h264.read.CAVLCReader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * Helper class to use Android hardware codecs.
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
@SuppressLint("NewApi")
public class HardwareCodec {
	
	public final static String MIME_TYPE_H264 = "video/avc";
	public final static String MIME_TYPE_AAC = "audio/mp4a-latm";
	
	private final static String TAG = "HardwareCodec";
	
	/**
	 * Quirk flags shared by every instance; loadSpecifics sets most of them once from device codec
	 * names, and each constructor overwrites sUseNonAdaptive.
	 */
	private static boolean sForceHighProfile = false;
	private static boolean sWhitelisted = false;
	private static boolean sUseNonAdaptive = false;
	private static boolean sNoMaxResolution = false;
	private static boolean sSetMaxInputSize = true; 
	private static boolean sRemoveNalTypeNine = false;
	
	private MediaCodec mCodec = null;
	private MediaFormat mFormat = null;
	private MediaFormat mOutputFormat = null;
	private String mType = null;
	private boolean mEncrypted = false;
	/**
	 * Bytes in each NAL length prefix of AVC packets, read from the avcC data; 4 until then.
	 */
	private int mNalUnitLengthSize = 4;
	private boolean mEndOfStreamSignaled = false;
	private boolean mEndOfStreamReceived = false;
	private ByteBuffer[] mInputBuffers = null;
	private ByteBuffer[] mOutputBuffers = null;
	private ByteBuffer mSPS = null;
	private ByteBuffer mPPS = null;
	private ByteBuffer mInitData = null;
	private boolean mSentPPS = false;
	/**
	 * Subtracted from pts before queuing and added back on output; -1 means no offset is known
	 * yet.
	 */
	private long mDtsOffset = -1L;
	private int mEnqueued = 0;
	private int mMaxInputSize = -1;
	private boolean mIsVideo = false;
	private boolean mStarted = false;
	private boolean mIsAvc = false;
	private boolean mIsADTS = false;
	private boolean mCodecStarted = false;
	private Surface mSurface = null;
	private long mLastPts = -1L;
	private long mLastDts = 0L;
	/**
	 * One-element out-parameter that enqueueInputBuffer sets to 1 when it skipped a frame.
	 */
	private int[] mDrop = new int[1];
	private boolean mReorder = false;
	private MediaCrypto mCrypto = null;
	private boolean mRequireSecure = false;
	private boolean mGotPic = false;
	/**
	 * Output indexes handed out through decodeFrame and not yet given back through releaseBuffer.
	 */
	private HashMap<Integer, Boolean> mOutputsInUse = new HashMap<Integer, Boolean>();
	private HashMap<Long, Long> mDtsToPts = new HashMap<Long, Long>();
	private int mMaxWidth = 0;
	private int mMaxHeight = 0;
	private int mMaxFrameSize = 0;
	private long mLastOutput = Long.MAX_VALUE;
	/**
	 * Number of outputs to hold before handing one out when mReorder is set; raised from pts-dts
	 * gaps in enqueueInputBuffer.
	 */
	private int mCacheSize = 1;
	private List<Object[]> mOutputs = new ArrayList<Object[]>();
	private ArrayList<String> mBlacklisted = new ArrayList<String>();
	public boolean forceHardwareIfPossible = false;
	private boolean mAdaptive = false;
	/**
	 * Set when a reused video codec lacks adaptive playback; decodeFrame then drains it, tears it
	 * down and creates a new one.
	 */
	private boolean mRecreateCodec = false;
	private int mWidth;
	private int mHeight;
	private int mCropLeft = 0;
	private int mCropRight = 0;
	private int mCropTop = 0;
	private int mCropBottom = 0;
	private static boolean sForceCodecRecreation = false;
	
	/**
	 * Codecs that close kept, keyed by mime type, with their dts offsets, last dts, queued counts
	 * and output marks, for the next instance on the same surface.
	 */
	private static HashMap<String, MediaCodec> sMediaCodecPerType = new HashMap<String, MediaCodec>();
	private static HashMap<String, Long> sDtsOffsetPerType = new HashMap<String, Long>();
	private static HashMap<String, Long> sLastDtsPerType = new HashMap<String, Long>();
	private static HashMap<String, Integer> sEnqueuedPerType = new HashMap<String, Integer>();
	private static HashMap<String, SparseBooleanArray> sOutputsPerType = new HashMap<String, SparseBooleanArray>();
	/**
	 * Surface seen by the last close; a constructor given a different surface releases all kept
	 * codecs.
	 */
	private static WeakReference<Surface> sCurrentSurface = null;
	private static boolean sOldAPI = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
	private static boolean sRenderTime = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	private static boolean sUseMaxWidth = false;
	private static boolean sUseOldCodecs = false;
	
	/**
	 * Serializes secure queuing across all instances; created in the static initializer right
	 * after loadSpecifics.
	 */
	private static Object sSecureLock;
	
	static {
		loadSpecifics();
		
		sSecureLock = new Object();
	}
	
	
	/**
	 * Builds the format first, because prepareMediaFormat sets mIsVideo, which the reuse and
	 * adaptive checks below read. With both a DRM scheme id and a session id, a MediaCrypto is
	 * made and asked whether this mime type needs a secure decoder. Throws when createCodec finds
	 * or configures no codec.
	 */
	public HardwareCodec(String type, Surface surface, UUID drmUUID, byte[] sessionId, 
			int width, int height, int sample_rate, int channel_count, int codec_tag, ByteBuffer initData, boolean forceHardware) throws Exception {

		mType = type;
		mFormat = new MediaFormat();
		mSurface = surface;
		// This static flag is shared, so the most recent constructor decides it for every
		// instance.
		sUseNonAdaptive = forceHardware || forceHardwareIfPossible;
		
		if(drmUUID != null && sessionId != null) {
			this.mCrypto = new MediaCrypto(drmUUID, sessionId);
			this.mRequireSecure = this.mCrypto.requiresSecureDecoderComponent(mType);
			Log.i(TAG, "this MediaCodec will handle DRM, secure: " + mRequireSecure);
		}
		
		prepareMediaFormat(type, width, height, sample_rate, channel_count, codec_tag, initData);
		
		//remove current mediacodecs if surface changed
		if(sCurrentSurface == null || sCurrentSurface.get() == null 
				|| sCurrentSurface.get() != surface ) {
			for(MediaCodec m : sMediaCodecPerType.values()) {
				try {
					m.release();
				} catch(Exception e) {}
			}
			
			sMediaCodecPerType.clear();
			sDtsOffsetPerType.clear();
			sEnqueuedPerType.clear();
			sOutputsPerType.clear();
			sLastDtsPerType.clear();
		}
		
		
		if(mCrypto != null) {
			mEncrypted = true;
		}
		
		//take over the codec kept for this type, if any
		Long oldDtsOffset = sDtsOffsetPerType.remove(type);
		Integer oldEnqueued = sEnqueuedPerType.remove(type);
		MediaCodec oldCodec = sMediaCodecPerType.remove(type);
		Long oldLastDts = sLastDtsPerType.remove(type);
		
		boolean supportsAdaptive = false;
		
		//check if codec supports adaptive playback
		try {
			// Adaptive playback is assumed when the whitelist flag is set or the kept codec
			// reports the adaptive-playback feature. The forced-recreation flag, or any exception
			// here, leaves it false.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !HardwareCodec.sForceCodecRecreation) {
				if(sWhitelisted || (oldCodec != null && oldCodec.getCodecInfo() != null &&
						oldCodec.getCodecInfo().getCapabilitiesForType(mType).isFeatureSupported("adaptive-playback"))) {
					supportsAdaptive = true;
				} 
			}
		} catch(Exception e) {}
		
		// A kept codec is already started, so mCodecStarted is set to stop createCodec and
		// enqueueInputBuffer from calling start again. Below Lollipop the buffer arrays are read
		// again because slots are indexed into them.
		if(oldCodec != null) {
			Log.w(TAG, "try to reuse old codec, video=" + mIsVideo + ", dtsOffset=" + oldDtsOffset);
			try {
				mCodec = oldCodec;
				mCodecStarted = true;
				if(oldDtsOffset != null)
					mDtsOffset = oldDtsOffset;
				if(oldLastDts != null)
					mLastDts = oldLastDts;
				if(oldEnqueued != null) {
					mEnqueued = oldEnqueued;
				}
				
				if(sOldAPI) {
					mInputBuffers = oldCodec.getInputBuffers();
					mOutputBuffers = oldCodec.getOutputBuffers();
				}
			} catch(Exception e) {
				Log.e(TAG, "exception when trying to reuse codec: " + e.getMessage());
				e.printStackTrace();
			} finally {
				// Releases the kept codec if it did not end up assigned to this instance.
				if(mCodec == null) {
					oldCodec.release();
				}
			}
		}
		
		//if codec does not support adaptive playback, recreate codec at each resolution change
		if(mIsVideo && !supportsAdaptive && mCodec != null) {
			Log.e(TAG, "Codec does not support adaptive playback, release and create a new one");
			mRecreateCodec = true;
			
			try {
				if(enqueueInputBuffer(null, null, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM, 0, mDrop)) {
					Log.i(TAG, "end of stream signaled");
					mEndOfStreamSignaled = true;
				}
			} catch(MediaCodec.CryptoException e) {
			} catch(Exception e) {
			}
		}
		
		// A new codec is searched, configured and started only when nothing was taken over.
		if(mCodec == null) {
			createCodec();
		}
	}
	
	/**
	 * Fills mFormat for H.264 or AAC; any other mime type gets only KEY_MIME. Errors while parsing
	 * config data are logged and swallowed, so the format keeps what was set before the error.
	 */
	private void prepareMediaFormat(String type, int width, int height,
			int sample_rate, int channel_count, int codec_tag, ByteBuffer initData) {
		mFormat.setString(MediaFormat.KEY_MIME, type);
		if(MIME_TYPE_H264.equalsIgnoreCase(type)) { //this is H264
			mIsVideo = true;
			// Zero or negative sizes, or the max-width flag, make the format ask for 1920x1088.
			// mWidth and mHeight still keep the given values, which createCodec uses to raise the
			// maximum size.
			Log.i(TAG, "Extracting infos for type " + type + " with size " + width + "x" + height);
			
			//set size
			if(width > 0 && !sUseMaxWidth)
			    mFormat.setInteger(MediaFormat.KEY_WIDTH, width);
			else
				mFormat.setInteger(MediaFormat.KEY_WIDTH, 1920);
			if(height > 0 && !sUseMaxWidth)
			    mFormat.setInteger(MediaFormat.KEY_HEIGHT, height);
			else
				mFormat.setInteger(MediaFormat.KEY_HEIGHT, 1088);
			
			mWidth = width;
			mHeight = height;
			
			// Without avcC data mIsAvc stays false, and enqueueInputBuffer treats packets as
			// start-code streams.
			if(initData != null) {
				try {
					extractH264Info(mFormat, initData);
				} catch(Exception e) {
					e.printStackTrace();
					Log.e(TAG, "error extracting H264 info!");
				}
			}
		} else if(MIME_TYPE_AAC.equalsIgnoreCase(type)) { // this is AAC
			Log.i(TAG, "Extracting infos for type " + type + " with sample rate " + sample_rate + " and channels: " + channel_count);
			//set audio infos
			mFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, sample_rate);
			mFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channel_count);
    	    // Defaults to raw AAC frames; extractAACInfo switches this to 1 when it has to assume
    	    // ADTS input.
    	    mFormat.setInteger(MediaFormat.KEY_IS_ADTS, 0);
    		
    	    try {
	    		extractAACInfo(mFormat, codec_tag, initData);
    	    } catch(Exception e) {
    	    	e.printStackTrace();
    	    	Log.e(TAG, "error extracting AAC info!");
    	    }
		}
	}
	
	/**
	 * Runs once from the static initializer. It walks every codec that lists H.264 and sets static
	 * quirk flags from substrings of its upper-cased name. Later codecs can overwrite flags set by
	 * earlier ones. An exception from the codec list ends the scan silently, and the remaining
	 * flags keep their defaults.
	 */
	private static void loadSpecifics() {
		try {
			for(int i = 0; i < MediaCodecList.getCodecCount(); i++) {
				MediaCodecInfo cinfo = MediaCodecList.getCodecInfoAt(i);
				String[] types = cinfo.getSupportedTypes();
				
				for(int j = 0; j < types.length; j++) {
				    //find the good codec
					if (types[j].toLowerCase().equals(MIME_TYPE_H264)) {
						if(cinfo.getName().toUpperCase().contains("OMX.MARVEL")) {
						    //enable high profile
							sForceHighProfile = true;
							Log.i(TAG, "fix MARVEL bug");
						} else if(cinfo.getName().toUpperCase().contains("OMX.MTK")) {
							sRemoveNalTypeNine = true;
						} else if(cinfo.getName().toUpperCase().contains("OMX.QCOM")) {
							Log.i(TAG, "whitelist QCOM");
							sWhitelisted = true;
							sNoMaxResolution = false;
						} else if(cinfo.getName().toUpperCase().contains("OMX.INTEL")) {
							sNoMaxResolution = false;
						} else if(cinfo.getName().toUpperCase().contains("OMX.AMLOGIC")) {
							sWhitelisted = true;
							HardwareCodec.sUseMaxWidth  = true;
						} else if(!cinfo.getName().toUpperCase().contains("OMX.TCC")
								&& cinfo.getName().toUpperCase().contains("OMX.RK")) {
							HardwareCodec.sForceCodecRecreation = true;
						}
					}
					
				}
			}
		} catch(Exception e) {}
	}
	
	/**
	 * Search for devices below Lollipop. Walks the codec indices for the first decoder that is not
	 * blacklisted and lists exactly mType. For video candidates it fills mCapabilities, mAdaptive
	 * and mMaxFrameSize as side effects, which createCodec later reads. Returns null when nothing
	 * qualifies.
	 */
	private String findCodecNameV16(boolean encrypted) {
		boolean supportsSecure = false;
		String codecName = null;
		
		Log.d(TAG, "findCodecNameV16: " + android.os.Build.VERSION.SDK_INT);
		
		
		codecSearch:
		for(int i = 0; i < MediaCodecList.getCodecCount(); i++) {
			MediaCodecInfo cinfo = MediaCodecList.getCodecInfoAt(i);
			String[] types = cinfo.getSupportedTypes();
			
			//don't choose codec if encoder or blacklisted
			if(cinfo.isEncoder())
				continue;
			
			if(mBlacklisted.contains(cinfo.getName())) {
				Log.w(TAG, "codec blacklisted: " + cinfo.getName());
				continue;
			}
			
			for(int j = 0; j < types.length; j++) {
			    //find the good codec
			    if(types[j].equals(mType)) {
			        
			        if(mIsVideo) {
						try {
						    //choose codec only if it supports adaptive playback or whitelisted
							Log.d(TAG, "possible codec canditate: " + cinfo.getName());
							mCapabilities = cinfo.getCapabilitiesForType(mType);
							if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && mCapabilities != null)
								mAdaptive = mCapabilities.isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_AdaptivePlayback);
							
							try {
								mMaxFrameSize = HardwareCodec.maxH264DecodableFrameSize(mCapabilities);
								if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
								    supportsSecure = cinfo.getCapabilitiesForType(mType).isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_SecurePlayback);
							} catch(Exception e) {
							}
							
							Log.d(TAG, "codec supports adaptive playback: " + mAdaptive);
							if(encrypted)
								Log.d(TAG, "codec supports secure playback: " + supportsSecure);
							
							// A video decoder is taken when it supports adaptive playback, or when
							// the whitelist, encryption or forced-hardware flags waive that need.
							// Otherwise the search moves on, and mAdaptive and mMaxFrameSize keep
							// the values of the last candidate seen.
							if(mAdaptive || sWhitelisted || mEncrypted || sUseNonAdaptive) {
								codecName = cinfo.getName();
								break codecSearch;
							}
						} catch(Exception e) {
							e.printStackTrace();
							
							if(sWhitelisted || mEncrypted || sUseNonAdaptive) {
								codecName = cinfo.getName();
								break codecSearch;
							}
						}
					} else if(!cinfo.isEncoder()){
						final String codecNameForType = cinfo.getName();
						//skip these audio codecs
						if(((Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && "CIPAACDecoder".equals(codecNameForType)) )|| "CIPMP3Decoder".equals(codecNameForType)
								|| "CIPVorbisDecoder".equals(codecNameForType)
								|| "AACDecoder".equals(codecNameForType)
								|| "MP3Decoder".equals(codecNameForType)) {
							continue;
						}
						
						try {
						    //audio codec
							Log.d(TAG, "possible audio codec canditate: " + cinfo.getName());
							codecName = cinfo.getName();
							break codecSearch;
						} catch(Exception e) {
							e.printStackTrace();
							codecName = cinfo.getName();
							break codecSearch;
						}
					}
			    }
			}
		}
		
		// The secure variant name is used only when the codec advertised secure playback, which is
		// checked on Lollipop and above, and the crypto session required a secure decoder.
		if(codecName != null && supportsSecure && mRequireSecure) {
			codecName += ".secure";
		}
		
		return codecName;
	}
	
	/**
	 * Search for Lollipop and above, using a MediaCodecList object, that returns the first
	 * matching decoder directly. Video candidates set mCapabilities, mAdaptive, mMaxWidth and
	 * mMaxHeight. Unlike findCodecNameV16, it does not consult the blacklist.
	 */
	private String findCodecNameV21(boolean encrypted) {
		String codecName = null;
		
		// For encrypted video the list holds all codecs, secure-only ones included.
		MediaCodecList list = new MediaCodecList(encrypted?MediaCodecList.ALL_CODECS:MediaCodecList.REGULAR_CODECS);
		MediaCodecInfo[] infos = list.getCodecInfos();
		
		Log.i(TAG, "findCodecNameV21");
		
		for(int i = 0; i < infos.length; i++) {
			MediaCodecInfo cinfo = infos[i];
			String[] types = cinfo.getSupportedTypes();
			
			//don't choose codec if encoder
			if(cinfo.isEncoder())
				continue;
			
			for(int j = 0; j < types.length; j++) {
			    //find the good codec
			    if(types[j].equals(mType)) {
			        
			        if(mIsVideo) {
						try {
						    //choose codec only if it supports adaptive playback or whitelisted
							Log.i(TAG, "possible codec canditate: " + cinfo.getName());
							mCapabilities = cinfo.getCapabilitiesForType(mType);
							mAdaptive = mCapabilities.isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_AdaptivePlayback);
							boolean supportsSecure = mCapabilities.isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_SecurePlayback);
							
							// The reported upper width is capped at 1920, and the height is the
							// largest the codec allows at that width. For example, a codec that
							// reaches 4096 wide is treated as 1920 wide.
							mMaxWidth = mCapabilities.getVideoCapabilities().getSupportedWidths().getUpper();
							if(mMaxWidth > 1920) {
								mMaxWidth = 1920;
							}
							mMaxHeight = mCapabilities.getVideoCapabilities().getSupportedHeightsFor(mMaxWidth).getUpper();
							
							Log.i(TAG, "codec supports adaptive playback: " + mAdaptive + ", max resolution: " + mMaxWidth + "x" + mMaxHeight);
							if(encrypted)
								Log.i(TAG, "codec supports secure playback: " + supportsSecure);
							
							// Beyond the adaptive rule, encrypted video whose crypto session needs
							// a secure decoder accepts only codecs that advertise secure playback.
							if((mAdaptive || sWhitelisted || mEncrypted || sUseNonAdaptive) && (!encrypted || !mRequireSecure || supportsSecure)) {
								codecName = cinfo.getName();
								return codecName;
							}
						} catch(Exception e) {
							e.printStackTrace();
							Log.w(TAG, "exception findCodecNameV21: " + e.getMessage());
							// When capabilities cannot be read, a flagged case keeps the name as a
							// fallback but goes on scanning, so a later candidate that passes the
							// checks replaces it.
							if(sWhitelisted || mEncrypted || sUseNonAdaptive) {
								codecName = cinfo.getName();
							}
						}
					} else {
						final String codecNameForType = cinfo.getName();
						//skip these audio codecs
						if((Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && "CIPAACDecoder".equals(codecNameForType)) || "CIPMP3Decoder".equals(codecNameForType)
								|| "CIPVorbisDecoder".equals(codecNameForType)
								|| "AACDecoder".equals(codecNameForType)
								|| "MP3Decoder".equals(codecNameForType)) 
							continue;
						
						try {
						    //audio codec
							Log.i(TAG, "possible audio codec canditate: " + cinfo.getName());
							codecName = cinfo.getName();
							return codecName;
						} catch(Exception e) {
							e.printStackTrace();
							codecName = cinfo.getName();
							return codecName;
						}
					}
			    }
			}
		}
		
		return codecName;
		
	}
	
	/**
	 * On Lollipop and above, encrypted content falls back to the older search, which can pick a
	 * codec by its .secure name, when the newer search finds nothing. The flag passed is true only
	 * for encrypted video, so audio is never looked up in the list that includes secure-only
	 * codecs.
	 */
	private String findCodecName() {
		String codecName = null;
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			codecName = findCodecNameV21(mEncrypted && mIsVideo);
			if(mEncrypted)
				if(codecName == null)
					codecName = findCodecNameV16(mEncrypted && mIsVideo);
		} else {
			codecName = findCodecNameV16(mEncrypted && mIsVideo);
		}
		
		return codecName;
	}
	
	/**
	 * Takes the largest frame size over all advertised profile levels, divided by 4. For example,
	 * level 3.1 gives 3600*256 = 921600 pixels, hence 230400. Unknown levels give -1, and -1 / 4
	 * is 0 in integer division, so they never raise the result. Below Lollipop createCodec uses
	 * this as the maximum input size.
	 */
	public static int maxH264DecodableFrameSize(MediaCodecInfo.CodecCapabilities capabilities) {
		int result = 0;
		for (int i = 0; i < capabilities.profileLevels.length; i++)  {
			final MediaCodecInfo.CodecProfileLevel profileLevel = capabilities.profileLevels[i];
			result = Math.max(avcLevelToMaxFrameSize(profileLevel.level) / 4, result);
			
		}
		return result;
	}
	
	
	/**
	 * Maps an AVC level constant to macroblocks per frame times 256 pixels per 16x16 macroblock;
	 * returns -1 for any level not listed.
	 */
	private static int avcLevelToMaxFrameSize(int avcLevel) {
		int max = -1;
		
		switch(avcLevel) {
			case MediaCodecInfo.CodecProfileLevel.AVCLevel1:
				max = 99 * 16 * 16;
				break;
			case MediaCodecInfo.CodecProfileLevel.AVCLevel1b:
				max = 99 * 16 * 16;
				break;
			case MediaCodecInfo.CodecProfileLevel.AVCLevel12:
				max = 396 * 16 * 16;
				break;
			case MediaCodecInfo.CodecProfileLevel.AVCLevel13:
				max = 396 * 16 * 16;
				break;
			case MediaCodecInfo.CodecProfileLevel.AVCLevel2:
				max = 396 * 16 * 16;
				break;
			case MediaCodecInfo.CodecProfileLevel.AVCLevel21:
				max = 792 * 16 * 16;
				break;
			case MediaCodecInfo.CodecProfileLevel.AVCLevel22:
				max = 1620 * 16 * 16;
				break;
			case MediaCodecInfo.CodecProfileLevel.AVCLevel3:
				max = 1620 * 16 * 16;
				break;
			case MediaCodecInfo.CodecProfileLevel.AVCLevel31:
				max = 3600 * 16 * 16;
				break;
			case MediaCodecInfo.CodecProfileLevel.AVCLevel32:
				max = 5120 * 16 * 16;
				break;
			case MediaCodecInfo.CodecProfileLevel.AVCLevel4:
				max = 8192 * 16 * 16;
				break;
			case MediaCodecInfo.CodecProfileLevel.AVCLevel41:
				max = 8192 * 16 * 16;
				break;
			case MediaCodecInfo.CodecProfileLevel.AVCLevel42:
				max = 8704 * 16 * 16;
				break;
			case MediaCodecInfo.CodecProfileLevel.AVCLevel5:
				max = 22080 * 16 * 16;
				break;
			case MediaCodecInfo.CodecProfileLevel.AVCLevel51:
				max = 36864 * 16 * 16;
				break;
		}
		
		return max;
	}
	
	
	/**
	 * Finds a codec name, creates the codec, adds maximum-size keys for adaptive video, and
	 * configures it with crypto and, for video only, the surface. Throws when no name is found,
	 * when configure fails (the codec is released first) or when start fails. mEnqueued restarts
	 * at 0 because a new codec holds nothing.
	 */
	private void createCodec() throws Exception {
		Log.i(TAG, "creating a new codec of type " + mType + ", isVideo=" + (mIsVideo?"true":"false"));
		
		//find the good codec
		String codecName = findCodecName();
		
		Log.i(TAG, "will use codec: " + codecName);
		
		if(codecName == null) {
			Log.e(TAG, "cannot use hardware codecs for type: " + mType);
			throw new Exception("hardware codec unavailable for type: " + mType);
		}
		
		
		if(codecName != null) {
			mCodec = MediaCodec.createByCodecName(codecName);
		}

		mEnqueued = 0;
				
		if(mIsVideo) {
			// Maximum sizes let an adaptive codec change resolution without being reconfigured.
			// Each one is the larger of the codec limit (1920 or 1088 when unknown) and the stream
			// size; a limit of 1920 and a stream 3840 wide give 3840.
			if(mAdaptive || sWhitelisted) { //set maximum sizes for adaptive playback
				if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2 && !sNoMaxResolution) {
					int mw = Math.max(mMaxWidth==0?1920:mMaxWidth,mWidth);
					int mh = Math.max(mMaxHeight==0?1088:mMaxHeight,mHeight);
					Log.d(TAG, "set max video size: " + mw + "x" + mh);
					mFormat.setInteger(MediaFormat.KEY_MAX_WIDTH, mw);
					mFormat.setInteger(MediaFormat.KEY_MAX_HEIGHT, mh);
				}
				
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					// Input size is three quarters of the largest frame, capped at 2 MiB.
					// 1920x1088 gives 1920*1088*3/4 = 1566720 bytes, which is under the 2097152
					// cap.
					int mw = mMaxWidth==0?1920:mMaxWidth;
					int mh = mMaxHeight==0?1088:mMaxHeight;
					if(sSetMaxInputSize)
				        mFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, Math.min(mw *  mh * 3/4, 2*1024*1024));
					Log.d(TAG, "max frame size: " + mw + "x" + mh + ", " + (mw * mh * 3 / 4));
				} else {
					// Below Lollipop the size comes from maxH264DecodableFrameSize, or
					// 1920*1088*3/4 when that gave 0.
					Log.d(TAG, "max frame size(16): " + (mMaxFrameSize==0?1920*1088*3/4:mMaxFrameSize));
					if(sSetMaxInputSize)
				        mFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, mMaxFrameSize!=0?mMaxFrameSize:1920*1088*3/4);
				}
			}
		}


		Log.i(TAG, "will configure codec of type " + mType);
		
		try {
			// Audio is never given the surface, even when one was passed in.
			mCodec.configure(mFormat, (mSurface != null && mIsVideo) ? mSurface : null, mCrypto, 0);
			Log.i(TAG, "codec " + mType + " configured");
		} catch(Exception e) {
			mCodec.release();
			e.printStackTrace();
			throw new Exception("could not init codec " + e.getMessage());
		}
		
		if(mIsVideo && mSurface != null)
			mCodec.setVideoScalingMode(MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT);
		
		// Below Lollipop the input and output arrays are read right after start, because
		// enqueueInputBuffer and dequeueBuffer index them by slot.
		if(!this.mCodecStarted) {
			try {
				Log.w(TAG, "will start codec (calling start) now " + mType);
				mCodec.start();
				mCodecStarted = true;
				if(sOldAPI) {
					mInputBuffers = mCodec.getInputBuffers();
					mOutputBuffers = mCodec.getOutputBuffers();
				}
				
				Log.w(TAG, "codec started " + mType);
			} catch(Exception e) {
				Log.e(TAG, "could not start codec !!");
				throw new Exception("could not init codec " + e.getMessage());
			}
		}
	}

	/**
	 * Releases every kept codec and empties the kept offsets, queued counts and output maps, so
	 * the next constructor has no codec to take over. Errors from single releases are ignored.
	 */
	public static void clearCodecs() {
		try {
			for(MediaCodec m : sMediaCodecPerType.values()) {
				try {
					m.release();
				} catch(Exception e) {}
			}
			
			sMediaCodecPerType.clear();
			sDtsOffsetPerType.clear();
			sEnqueuedPerType.clear();
			sOutputsPerType.clear();
			
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uses the caller's config data as csd-0 when present. Otherwise it builds an
	 * AudioSpecificConfig from the format's sample rate and channel count: 2 bytes for LC, 4 for
	 * HE-AAC. A codec tag of 0 or 0x0f also marks the stream as ADTS, so enqueueInputBuffer later
	 * rebuilds the config from the first frame header.
	 */
	private void extractAACInfo(MediaFormat format, int codec_tag, ByteBuffer initData) {
	    //try to make AAC specific config data if not provided
    	if(initData != null && initData.capacity() > 0) {
    		format.setByteBuffer("csd-0", initData);
    	} else {
    		//no config data, make a configuration from the sample rate
    		if(codec_tag == 0x0f || codec_tag == 0) {
    			mIsADTS = true;
    			Log.i(TAG, "audio codec uses ADTS");
    			format.setInteger(MediaFormat.KEY_IS_ADTS, 1);
    		}
    		
    		Log.w(TAG, "missing AAC codec config, trying to make one, codec_tag is " + codec_tag);
		    int object_type = 2; //LC
		    
		    int sample_rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
		    int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
		    
    		// This codec tag selects object type 5, which adds the extension fields written below.
    		if(codec_tag == 0x48434141) {
    			Log.i(TAG, "This is AAC-HE (maybe V2), sample_rate is " + sample_rate + ", channels=" + channels);
    			object_type = 5;
    		} else {
    			Log.i(TAG, "trying with AAC-LC, sample_rate is " + sample_rate + ", channels=" + channels);
    		}
    		// The sample rate becomes a 4-bit frequency index; rates not listed keep index 4.
    		short sr = 4;//default to 44100
    		
    		switch(sample_rate) {
	    		case 96000:
    				sr = 0;
	    			break;
	    		case 88200:
	    			sr = 1;
		    		break;
	    		case 64000:
	    			sr = 2;
		    		break;
	    		case 48000:
    				sr = 3;
	    			break;
	    		case 44100:
    				sr = 4;
	    			break;
	    		case 32000:
    				sr = 5;
	    			break;
	    		case 24000:
    				sr = 6;
	    			break;
	    		case 22050:
    				sr = 7;
	    			break;
	    		case 16000:
    				sr = 8;
	    			break;
    		}
		    
		    if(channels == 8) { //8 channels are signalled through the 7.1 configuration
		    	channels = 7;
		    } else if(channels == 7) {
		    	throw new InvalidParameterException("Do not support that many channels");
		    } else if(channels > 8) {
		    	throw new InvalidParameterException("Do not support that many channels");
		    }
		    
    		ByteArrayOutputStream bos = new ByteArrayOutputStream(2);
    		// First byte: the 5-bit object type, then the top 3 bits of the 4-bit index. The next
    		// byte starts with the index's low bit, followed by the 4-bit channel configuration.
    		// For LC, 44100 Hz stereo: (2<<3)|(4>>1) = 0x12, then (0<<7)|(2<<3) = 0x10.
    		bos.write(((object_type & 0x1F) << 3) | ((sr >> 1) & 0x7));
    		
    		if(object_type == 5) { //SBR, extension bytes follow
    			short extension_sr = 4;//default to 44100
    			// The extension index is looked up for twice the core rate, so a 22050 Hz core
    			// gives 44100 Hz, index 4.
    			switch(sample_rate * 2) { 
		    		case 96000:
	    				extension_sr = 0;
		    			break;
		    		case 88200:
		    			extension_sr = 1;
			    		break;
		    		case 64000:
		    			extension_sr = 2;
			    		break;
		    		case 48000:
		    			extension_sr = 3;
		    			break;
		    		case 44100:
		    			extension_sr = 4;
		    			break;
		    		case 32000:
		    			extension_sr = 5;
		    			break;
		    		case 24000:
		    			extension_sr = 6;
		    			break;
		    		case 22050:
		    			extension_sr = 7;
		    			break;
		    		case 16000:
		    			extension_sr = 8;
		    			break;
		    	}
    			
    			// Writes the rest of the core fields plus the top of the extension index, then a
    			// byte holding its low bit and 8, then a zero byte. Core index 7, stereo and
    			// extension index 4 give 0x2B, 0x92, 0x08, 0x00.
    			bos.write(((sr & 1) << 7) | ((channels & 0xF) << 3) | ((extension_sr >> 1) & 7));
    			bos.write(((extension_sr & 1) << 7) | 8);
    			bos.write(0);
    			
    		} else
    		    bos.write(((sr & 1) << 7) | ((channels & 0xF) << 3));
    		
    		byte[] conf = bos.toByteArray();
    		
    		Log.i(TAG, "conf is " + conf[0] + " " + conf[1]);
    		
    		ByteBuffer buffer = ByteBuffer.wrap(conf);
    		format.setByteBuffer("csd-0", buffer);
	    }
	}
	
	/**
	 * Scratch state for enqueueInputBuffer. These fields are overwritten on every call instead of
	 * being locals, so calls on one instance must not overlap. headerBytes receives up to 16
	 * peeked bytes of a NAL unit, or 9 of an ADTS header.
	 */
	private byte[] headerBytes = new byte[16];
	private CAVLCReader reader = new CAVLCReader(new ByteArrayInputStream(headerBytes));
	private int type, slice_type, reorderDepth, subsample, queueFlags, size, inputIndex, num_subsamples, position, sps_start, sps_end, copyIndex;
	private byte[] lengthPrefix;
	private boolean dropped;
	private ByteBuffer inputBuffer;
	private ArrayList<Integer> encryptedSizes = new ArrayList<Integer>();
	private ArrayList<Integer> clearSizes = new ArrayList<Integer>();
	private boolean remove_previous_nal = false;
	private SPS new_sps;
	
	/**
	 * Parses avcC config data. It records the NAL length-prefix size and keeps the last SPS and
	 * the last PPS for sending in-band; csd-1 is set to each PPS in turn. Data whose first byte is
	 * not 1 is ignored, leaving mIsAvc false. Throws on truncated data or on an entry longer than
	 * the bytes that remain.
	 */
	private void extractH264Info(MediaFormat format, ByteBuffer initData) {
    	//the init data is in AVCC format
    	if(initData.get(0) != 1) //avcC version should be 1
    		return;
    	
    	if(initData.capacity() < 7)
    		throw new InvalidParameterException("Extradata too small");
    	
    	mIsAvc = true;    
    	
    	// The low 2 bits of byte 4 hold the prefix size minus one, so 0xFF gives 4 bytes and 0xFD
    	// gives 2.
    	mNalUnitLengthSize = (initData.get(4) & 3) + 1;
    	    	
    	// The low 5 bits of byte 5 are the SPS count. From offset 6 each SPS follows as a 16-bit
    	// big-endian length and then its bytes.
    	int sps_count = (initData.get(5) & 0x1f);
    	
    	initData.position(6);
    	for(int i = 0; i < sps_count; i++) {
    		if(initData.remaining() < 2)
    			throw new InvalidParameterException("Extradata too small");
    		// The mask reads the length as unsigned, so 0xFFFF is 65535 rather than -1.
    		int nal_size = initData.getShort() & 0xffff;
    		if(nal_size > initData.remaining())
    			throw new InvalidParameterException("Invalid SPS size");
    		
	    	ByteBuffer sps = ByteBuffer.allocateDirect(nal_size);
	    	sps.order(ByteOrder.BIG_ENDIAN);
	    	initData.get(sps.array(), sps.arrayOffset(), nal_size);
	    	
    		mSPS = sps;
    		
    		
	    	// With the high-profile quirk the SPS is parsed again and raised to profile 100 if
	    	// lower. When VUI parameters exist, their signal, colour and chroma location flags are
	    	// cleared and bitstream restriction values are kept at least num_ref_frames. If the
	    	// rewrite throws, mSPS keeps the original bytes.
	    	if(sForceHighProfile) {
	    		try {
		    		SPS s = new SPS();
		    		s.load(sps.array(), sps.arrayOffset(), nal_size);
		    		if(s.profile_idc < 100) {
		    			s.profile_idc = 100;
		    		}
		    		if(s.vuiParams != null) {
    				    s.vuiParams.video_signal_type_present_flag = false;
    				    s.vuiParams.colour_description_present_flag = false;
    				    s.vuiParams.chroma_loc_info_present_flag = false;
    				    
    				    if(s.vuiParams.bitstreamRestriction == null) {
    				    	s.vuiParams.bitstreamRestriction = new SPS.VUIParameters.BitstreamRestriction();
		    				s.vuiParams.bitstreamRestriction.motion_vectors_over_pic_boundaries_flag = true;
							s.vuiParams.bitstreamRestriction.log2_max_mv_length_horizontal = 16;
							s.vuiParams.bitstreamRestriction.log2_max_mv_length_vertical = 16;
							s.vuiParams.bitstreamRestriction.num_reorder_frames = s.num_ref_frames;
							s.vuiParams.bitstreamRestriction.max_dec_frame_buffering = s.num_ref_frames;
							s.vuiParams.bitstreamRestriction.max_bytes_per_pic_denom = 2;
							s.vuiParams.bitstreamRestriction.max_bits_per_mb_denom = 1;
    				    }
					    
		    			if(s.vuiParams.bitstreamRestriction != null) {
		    				if(s.vuiParams.bitstreamRestriction.max_dec_frame_buffering < s.num_ref_frames) {
		    				    s.vuiParams.bitstreamRestriction.max_dec_frame_buffering = s.num_ref_frames;
		    				}
		    				if(s.vuiParams.bitstreamRestriction.num_reorder_frames < s.num_ref_frames) {
			    				s.vuiParams.bitstreamRestriction.num_reorder_frames = s.num_ref_frames;
			    			}
		    			}
		    		}
		    		
		    		byte[] newsps = s.write();
		    		
		    		if(newsps != null) {
			            sps = ByteBuffer.allocateDirect(newsps.length);
			            sps.order(ByteOrder.BIG_ENDIAN);
			            sps.put(newsps);
			
			            mSPS = sps;
		            }
	    		} catch(Exception e) {
	    			e.printStackTrace();
	    		}
	    	}
    	}
    	
    	// After the SPS entries come a count byte and the PPS entries, laid out the same way.
    	int pps_count = initData.get();
    	for(int i = 0; i < pps_count; i++) {
	    	if(initData.remaining() < 2)
	    		throw new InvalidParameterException("Extradata too small");
	    	int nal_size = initData.getShort() & 0xffff;
	    	if(nal_size > initData.remaining())
	    		throw new InvalidParameterException("Invalid PPS size");
	    	ByteBuffer pps = ByteBuffer.allocateDirect(nal_size);
	    	pps.order(ByteOrder.BIG_ENDIAN);
	    	initData.get(pps.array(), pps.arrayOffset(), nal_size);
	    	
	    	format.setByteBuffer("csd-1", pps);
	    	
	    	mPPS = pps;
    	}
    	
    	if(mSPS != null && mPPS != null) {
	    	//revert positions
	    	mSPS.clear();
	    	mPPS.clear();
    	}
	}

	/**
	 * Copies one packet into a free codec input slot and queues it. Null input queues end of
	 * stream. AVC packets have their length prefixes turned into 4-byte start codes, with SPS and
	 * PPS put in front until a frame is sent; start-code video can get a rewritten SPS; ADTS audio
	 * reconfigures the codec from its first header. Returns false when no slot frees up within 10
	 * ms, after that reconfiguration, or when queuing fails with a non-crypto error; crypto errors
	 * are rethrown.
	 */
	private boolean enqueueInputBuffer(ByteBuffer input,
			MediaCodec.CryptoInfo info, long dts, long pts, long duration, int flags, int discard, int[] drop) throws Exception {
	    //try to get a free buffer
		
		inputBuffer = null;
		
		inputIndex = -1;
		dropped = false;
		// Only a flags value exactly equal to the sync-frame flag is passed on; any other value is
		// queued as 0.
		queueFlags = flags == MediaCodec.BUFFER_FLAG_SYNC_FRAME ? MediaCodec.BUFFER_FLAG_SYNC_FRAME : 0;
		num_subsamples = 0;
		position = 0;
		encryptedSizes.clear();
		clearSizes.clear();
		
		// A codec left unstarted by the ADTS reconfiguration, or by the reset in dequeueBuffer, is
		// started here on the next call. If start fails, the packet is dropped and true is
		// returned.
		if(!this.mCodecStarted) {
			try {
				Log.w(TAG, "will start codec (calling start) now " + mType);
				mCodec.start();
				mCodecStarted = true;
				if(sOldAPI) {
					mInputBuffers = mCodec.getInputBuffers();
					mOutputBuffers = mCodec.getOutputBuffers();
				}
				
				Log.w(TAG, "codec started " + mType);
			} catch(Exception e) {
				Log.e(TAG, "could not start codec !!, dumping packet");
				return true;
			}
		}
		
		// After end of stream was seen on output, the codec must be flushed before it accepts
		// new data, and before an input slot is taken, since a flush takes back every slot.
		if(input != null && mEndOfStreamReceived) {
			this.flush();
		}
		
		try {
			// Waits up to 10000 microseconds for a slot. An IllegalStateException leaves the index
			// at -1, so false is returned.
			inputIndex = mCodec.dequeueInputBuffer(10000);
		} catch(IllegalStateException e) {
			Log.e(TAG, "Illegal state Exception when calling dequeue buffer (" + mType + "): " + e.getMessage());
		}
		
		if(inputIndex >= 0) {
			// Below Lollipop the slot comes from the cached array and is cleared here, because
			// getInputBuffer exists only from Lollipop on.
			inputBuffer = sOldAPI?mInputBuffers[inputIndex]:mCodec.getInputBuffer(inputIndex);
			if(sOldAPI)
			    inputBuffer.clear();
		} else {
			return false;
		}
		
	    if(input == null) {
	    	//signal end of stream
	    	mCodec.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
	    } else {
			if(mIsAvc) {
				// Before the first sent frame, and again after each flush, SPS and PPS are written
				// first, each behind a 4-byte start code. Each is counted as a clear subsample so
				// encrypted packets keep a matching layout; a 20-byte SPS makes a first clear
				// subsample of 24 bytes.
				if(!mSentPPS) {
					//prepend SPS and PPS
					mSPS.clear();
					mPPS.clear();
					
					inputBuffer.put((byte)0x0);
				    inputBuffer.put((byte)0x0);
				    inputBuffer.put((byte)0x0);
				    inputBuffer.put((byte)0x1);
				    
					inputBuffer.put(mSPS);
					
					
					num_subsamples++;
					position = inputBuffer.position();
					clearSizes.add(position);
					encryptedSizes.add(0);
					
	    			inputBuffer.put((byte)0x0);
				    inputBuffer.put((byte)0x0);
				    inputBuffer.put((byte)0x0);
				    inputBuffer.put((byte)0x1);
					
					inputBuffer.put(mPPS);
					
					clearSizes.add(inputBuffer.position() - position);
					encryptedSizes.add(0);
					num_subsamples++;
					position = inputBuffer.position();
				}
				
				// subsample indexes info's subsample arrays. It assumes one input subsample per
				// NAL unit, in order.
				subsample = 0;
				// Each pass turns one length-prefixed NAL unit into a start-code one, so input
				// must begin at a length prefix. A bad length ends the loop, keeping what was
				// already copied.
				while(input.remaining() > 0) {
					//read size
					size = 0;
					if(mNalUnitLengthSize == 4) {
						size = input.getInt();
					} else if(mNalUnitLengthSize == 2) {
						size = input.getShort() & 0xffff;
					} else {
						// Prefix sizes other than 4 and 2 are read big-endian, one byte at a time;
						// the 3-byte prefix 00 01 02 gives (1<<8) + 2 = 258.
						if(lengthPrefix == null)
							lengthPrefix = new byte[mNalUnitLengthSize];
						
						input.get(lengthPrefix);
						
						copyIndex = 0;
						while(copyIndex < mNalUnitLengthSize) {
							size += (lengthPrefix[copyIndex] & 0xff) << (mNalUnitLengthSize - copyIndex - 1) * 8;
							copyIndex++;
						}
					}
					
					// A 4-byte length that reads as a negative int, or any length that runs past
					// the packet, ends the conversion here.
					if(size < 0 || size > input.remaining()) {
						Log.w(TAG, "invalid size for NAL unit: " + size + "/" + mNalUnitLengthSize);
						break;
					}
					
					int droppedCount = 0;
					if(!mStarted || droppedCount >= 0) {
						// The NAL header is peeked between mark and reset, so afterwards the whole
						// unit, header included, is still copied.
						try {
							//get frame type
							input.mark();
							// At most 16 bytes are peeked into headerBytes, which backs the CAVLC reader,
							// to parse the NAL header and slice type.
							input.get(headerBytes, 0, Math.min(size,16));
							
							reader = new CAVLCReader(new ByteArrayInputStream(headerBytes));
							
							int nal_unit_type = reader.readByte();
							
							// The low 5 bits of the first byte are the NAL unit type: 1 is a
							// non-IDR slice and 5 an IDR slice.
							type = nal_unit_type & 0x1f;
							
							//SLICE TYPE
							if(type == 1) {
								reader.readUE("first_mb_in_slice"); //first_mb_in_slice
								
								slice_type = reader.readUE("slice_type");
								if ((slice_type) > 4) {
									slice_type -= 5;
								}
								
								// When the drop count reaches the limit for its slice type (32 for
								// P, 16 for B, 24 for I), the unit is skipped uncopied and dropped
								// is set. That makes the whole packet go to the codec as an empty
								// buffer.
								switch(slice_type) {
									case 0:
										//P
										if(droppedCount >= 32) {
											dropped = true;
											input.reset();
											
											input.position(input.position() + size);
											input.mark();
											continue;
										} 
										break;
									case 1:
										//B
										if(droppedCount >= 16) {
											dropped = true;
											input.reset();
											input.position(input.position() + size);
											input.mark();
											continue;
										} 
										break;
									case 2:
										//I
										if(droppedCount >= 24) {
											input.reset();
											input.position(input.position() + size);
											input.mark();
											dropped = true;
											continue;
										}
										break;
								}
							} else if(type == 5) { //idr
								// The first IDR starts output and fixes mDtsOffset to its dts.
								// Until then mStarted stays false and packets go in as empty
								// buffers. A first IDR at dts 900000 with pts 940000 is queued at
								// 40000.
								mStarted = true;
								if(mDtsOffset == -1L) {
									mDtsOffset = dts;
								}
							}
							
						} catch (IOException e) {
							e.printStackTrace();
						} finally {
							//seek back, even in case of error
							input.reset();
						}
						
						// A 4-byte start code replaces the length prefix. With 4-byte prefixes
						// each unit keeps its size, which lets the caller's subsample sizes be
						// reused, one per NAL unit.
						inputBuffer.put((byte)0x0);
						inputBuffer.put((byte)0x0);
						inputBuffer.put((byte)0x0);
						inputBuffer.put((byte)0x1);
						
						// The limit makes put() copy exactly this unit. Restoring the limit to
						// capacity afterwards lets the next length prefix be read.
						if(input.position() + size <= input.capacity()) {
		    				//fill input
		    				try {
		    				    input.limit(input.position() + size);
		    				} catch(Exception e) { 
		    					e.printStackTrace();
		    					Log.e(TAG, "error setting limit on input, position is " + input.position() + ", size to add is " + size + " and capacity is " + input.capacity());
		    				}
		    				inputBuffer.put(input);
		    				num_subsamples++;
			    			if(info != null) {
			    				clearSizes.add(info.numBytesOfClearData[subsample]);
			    				encryptedSizes.add(info.numBytesOfEncryptedData[subsample]);
			    			}
							subsample++;
							input.limit(input.capacity());
		    			} else {
		    				Log.e(TAG, "error of input size for this packet");
		    				return true;
		    			}
					}
				}
			} else {
				// Start-code video and raw or ADTS audio are copied whole. sps_start and sps_end
				// mark an SPS found in start-code video; -1 means none was found.
				sps_start = -1;
				sps_end = -1;
				//if is audio, try to probe ADTS AAC
				
				if(mIsVideo) {
		    		// The scan runs until a first frame is sent, and on every packet with the
		    		// high-profile quirk. It reads from the mark set here, which the later reset
		    		// restores.
		    		input.order(ByteOrder.BIG_ENDIAN);
		    		
		    		input.mark();
		    		if(sForceHighProfile || !mSentPPS) {
		    			remove_previous_nal = false;
		    			int type = 0;
		    			while(input.remaining() > 0) {
		    				//read until beginning of next NAL
		    				if(input.get() == 0 && input.get() == 0 && input.get() == 0) {
		    					while(input.get() != 1) {
		    						
		    					}
		    					type = input.get() & 0x1f;
		    					
		    					// When the unit just passed came before any SPS and no frame has
		    					// been sent, the mark moves to the current unit's start code
		    					// (position minus 5). The later reset then skips everything before
		    					// it.
		    					if(remove_previous_nal) {
		    						int cur = input.position();
		    						input.position(cur - 5);
		    						input.mark();
		    						input.position(cur);
		    						remove_previous_nal = false;
		    					}
			    				
			    				// sps_start is the offset of the SPS header byte; the scan goes on
			    				// to find where the next unit begins.
			    				if(type == 7) {//sps
			    					sps_start = input.position() - 1;
			    					continue;
			    	        	}
			    				
		    	        		if(!mSentPPS && sps_start < 0) {
			    	    			//skip this nal when there is no sps yet
		    	        			remove_previous_nal = true;
		    	        		}
		    	        		
		    					// sps_end is where the next unit's start code begins. With the SPS
		    					// header at offset 4 and the next start code at 20, the position
		    					// after that unit's header is 25, so sps_end is 20.
		    					if(sps_start >= 0) {
		    						sps_end = input.position() - 5;
		    						break;
		    					}
		    				}
		    			}
		    		}
		    	
		    		// Restores the full limit and returns to the mark: the packet start, or the
		    		// start code recorded above.
		    		input.limit(input.capacity());
		    		input.reset();
		    		
		    		// The bytes from sps_start to sps_end are parsed again and adjusted as in
		    		// extractH264Info. If that fails, new_sps is cleared and the packet is copied
		    		// unchanged.
		    		if(sForceHighProfile && sps_end > 0) { //try to upgrade profile
		    			try {
			    			new_sps = new SPS();
			    			
			    			byte[] sps = new byte[sps_end - sps_start];
			    			
			    			input.position(sps_start);
			    			input.get(sps);
			    			input.reset();
			    			
			    			new_sps.load(sps, 0, sps.length);
		    			
				    		if(new_sps.profile_idc < 100) {
				    			new_sps.profile_idc = 100;
				    		}
				    		
				    		if(new_sps.vuiParams != null) {
	    				        new_sps.vuiParams.video_signal_type_present_flag = false;
	    				        new_sps.vuiParams.colour_description_present_flag = false;
	    				        new_sps.vuiParams.chroma_loc_info_present_flag = false;
	    				        
	    				        if(new_sps.vuiParams.bitstreamRestriction == null) {
	    				        	new_sps.vuiParams.bitstreamRestriction = new SPS.VUIParameters.BitstreamRestriction();
			    				    new_sps.vuiParams.bitstreamRestriction.motion_vectors_over_pic_boundaries_flag = true;
									new_sps.vuiParams.bitstreamRestriction.log2_max_mv_length_horizontal = 16;
									new_sps.vuiParams.bitstreamRestriction.log2_max_mv_length_vertical = 16;
									new_sps.vuiParams.bitstreamRestriction.num_reorder_frames = new_sps.num_ref_frames;
									new_sps.vuiParams.bitstreamRestriction.max_dec_frame_buffering = new_sps.num_ref_frames;
									new_sps.vuiParams.bitstreamRestriction.max_bytes_per_pic_denom = 2;
									new_sps.vuiParams.bitstreamRestriction.max_bits_per_mb_denom = 1;
	    				        }
						    
				    				if(new_sps.vuiParams.bitstreamRestriction != null) {
				    					if(new_sps.vuiParams.bitstreamRestriction.max_dec_frame_buffering < new_sps.num_ref_frames) {
				    						new_sps.vuiParams.bitstreamRestriction.max_dec_frame_buffering = new_sps.num_ref_frames;
				    					}
				    					if(new_sps.vuiParams.bitstreamRestriction.num_reorder_frames < new_sps.num_ref_frames) {
				    						new_sps.vuiParams.bitstreamRestriction.num_reorder_frames = new_sps.num_ref_frames;
				    					}
				    				}
	    				    }
			    			} catch(Exception e) {
			    				new_sps = null;
			    	    	}
		    		}
				} else if(mIsADTS) {
					// For ADTS audio the first bytes are peeked. A bad sync word or layer queues
					// an empty buffer and returns true, so the packet is used up.
					size = input.remaining();
					input.mark();
					try {
						input.get(headerBytes, 0, Math.min(size, 9));
						reader = new CAVLCReader(new ByteArrayInputStream(headerBytes));
						
						//check ADTS sync word
						if(reader.readByte() != 0xff) {
							Log.e(TAG, "wrong ADTS frame!");
							mCodec.queueInputBuffer(inputIndex, 0, 0, dropped?pts - mDtsOffset:0, 0);
							return true;
						}
						
						// The second byte needs 0xF in its high nibble and zero layer bits; its
						// low bit is protection_absent.
						int b = reader.readByte();
						if((b >> 4) != 0xf || (b & 6) != 0) {
							Log.e(TAG, "wrong ADTS frame!");
							mCodec.queueInputBuffer(inputIndex, 0, 0, dropped?pts - mDtsOffset:0, 0);
							return true;
						}
						
						if(!mStarted) {
							//build codec config from the first ADTS header
							int mpegId = (b >> 3) & 1;
							int protectionAbsent = b & 1;
							
							b = reader.readByte();
							// The third byte holds the 2-bit profile (object type minus one), the
							// 4-bit frequency index and the top bit of the channel configuration;
							// the fourth byte supplies its two low bits. Bytes 0x50 and 0x40 give
							// object type 2, index 4 (44100 Hz) and 1 channel.
							int object_type = (b >> 6) + 1;
							int freq_index = (b >> 2) & 0xf;
							int channels_conf = (b & 1) << 2;
							int frequency = 44100;
							channels_conf |= reader.readByte() >> 6;
							
							Log.i(TAG, "AAC object type is " + object_type + ", freq_index is " + freq_index + ", channels " + channels_conf);
							
							// Index 9 maps to 12000 Hz. Higher indexes leave 44100 in the format
							// while the config keeps the raw index.
							int sr = freq_index;
							switch(sr) {
								case 0:
									frequency = 96000;
									break;
								case 1:
									frequency = 88200;
									break;
								case 2:
									frequency = 64000;
									break;
								case 3:
									frequency = 48000;
									break;
								case 4:
									frequency = 44100;
									break;
								case 5:
									frequency = 32000;
									break;
								case 6:
									frequency = 24000;
									break;
								case 7:
									frequency = 22050;
									break;
								case 8:
									frequency = 16000;
									break;
								case 9:
									frequency = 12000;
									break;
							}
							
							ByteArrayOutputStream bos = new ByteArrayOutputStream(2);
							bos.write(((object_type & 0x1F) << 3) | ((sr >> 1) & 0x7));
							
							if(object_type == 5) {
								// For HE-AAC the extension index is the core index minus 3, which
								// is twice the rate: core 7 (22050 Hz) gives 4 (44100 Hz).
								int extension_sr = sr - 3;
								bos.write(((sr & 1) << 7) | ((channels_conf & 0xF) << 3) | ((extension_sr >> 1) & 7));
								bos.write(((extension_sr & 1) << 7) | 8);
								bos.write(0);
							} else
								bos.write(((sr & 1) << 7) | ((channels_conf & 0xF) << 3));
							
							byte[] conf = bos.toByteArray();
							
							Log.i(TAG, "conf is " + conf[0] + " " + conf[1]);
							
							mFormat.setByteBuffer("csd-0", ByteBuffer.wrap(conf));
							Log.i(TAG, "frequency is " + frequency + " with " + channels_conf + " channels");
							mFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, frequency);
							mFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channels_conf);
							
							// The codec must take the new csd-0: below Lollipop it is released and
							// recreated by name, otherwise it is reset. Either way it is left
							// unstarted and the slot dequeued above is given up. false is
							// returned, and the next call starts the codec.
							if(sOldAPI) {
								Log.i(TAG, "releasing old audio codec");
								String old_name = mCodec.getName();
								mCodec.release();
								try {
									if(old_name != null)
										mCodec = MediaCodec.createByCodecName(old_name);
									else
										mCodec = MediaCodec.createDecoderByType(mType);
								} catch(Exception e) {
									Log.e(TAG, "error re-creating audio codec");
									return false;
								}
							} else {
								Log.i(TAG, "resetting old audio codec");
								mCodec.reset();
							}
							
							mCodec.configure(mFormat, null, mCrypto, 0);
							mCodecStarted = false;
							mOutputFormat = null;
							mStarted = true;
							return false;
						}
						
						input.reset();
						input.reset();
					} catch(Exception e) {
						input.reset();
						Log.w(TAG, "error parsing ADTS");
					}
				}
				
				// Non-AVC packets are queued with an offset of 0, so their pts pass through
				// unchanged, and the stream counts as started at once.
				mDtsOffset = 0;
				
				if(!mStarted) {
					mStarted = true;
				}
		    	
		    	
				// With a rewritten SPS the packet is copied in three parts: the bytes before
				// sps_start (including the SPS's own start code), the new SPS, then everything
				// from sps_end on.
				if(sps_end > 0 && new_sps != null) {
					input.limit(sps_start);
					this.inputBuffer.put(input);
					this.inputBuffer.put(new_sps.write());
					
					input.limit(input.capacity());
					input.position(sps_end);
					this.inputBuffer.put(input);
					
				} else {
					this.inputBuffer.put(input);
				}
			}
	    	
			// Only a started stream with nothing dropped is queued with data; otherwise the slot
			// goes back as an empty buffer.
			if(mStarted && !dropped) {
		    	if(!mSentPPS) {
					mSentPPS = true;
				}
		    	
		    	// Reorder depth in frames comes from how far pts runs ahead of dts. pts 120, dts
		    	// 40 and duration 40 give 80/40 + 1 = 3; mCacheSize only grows.
		    	if(pts > dts && duration > 0){
		    		reorderDepth = (int)((pts - dts) / duration) + 1;
		    		if(reorderDepth > mCacheSize)
		    			mCacheSize = reorderDepth;
		    	}
		    	
		    	try {
	    			// For encrypted packets the subsample arrays are rebuilt to match the
	    			// converted layout. A packet with no subsamples becomes one encrypted
	    			// subsample of input.position() bytes.
	    			if(mEncrypted && info != null) {
	    				if(info.numSubSamples == 0) {
	    					//single subsample covering the whole data
	    					num_subsamples = 1;
		    				clearSizes.add(0);
		    				encryptedSizes.add(input.position());
	    				}
	    				
		    			// Non-AVC input with its own subsamples keeps them: none were counted here.
		    			if(num_subsamples > 0) {
		    			    info.numSubSamples = num_subsamples;
	
		    			    info.numBytesOfClearData = new int[num_subsamples];
		    			    
	    			        copyIndex = 0;
	    			        while(copyIndex < num_subsamples) {
	    			        	info.numBytesOfClearData[copyIndex] = clearSizes.get(copyIndex);
	    			        	copyIndex++;
	    			        }
	    			        
		    			    info.numBytesOfEncryptedData = new int[num_subsamples];
		    			    copyIndex = 0;
	    			        while(copyIndex < num_subsamples) {
	    			        	info.numBytesOfEncryptedData[copyIndex] = encryptedSizes.get(copyIndex);
	    			        	copyIndex++;
	    			        }
		    			}
		    			// Secure queuing goes through the shared lock, across all instances. pts
		    			// is shifted back by mDtsOffset, and dequeueBuffer adds it again.
		    			synchronized(sSecureLock) {
		    				mCodec.queueSecureInputBuffer(inputIndex, 0, info, pts - mDtsOffset, queueFlags);
		    			}
	    			} else {
		    			mCodec.queueInputBuffer(inputIndex, 0, inputBuffer.position(), pts - mDtsOffset, queueFlags);
	    			}
	    			
	    			// mEnqueued counts queued data buffers and drops by one for each decoded
	    			// output. decodeFrame reads it to decide whether waiting for output can help.
	    			if(inputBuffer.position() > 0)
	    				mEnqueued++;
		    	} catch(Exception e) {
		    		e.printStackTrace();
		    		Log.e(TAG, "could not enqueue buffer (" + mType + "): " + e.getMessage());
		    		// After a failed queue the slot is returned empty. Crypto errors propagate, so
		    		// decodeFrame can return -105; other errors give false.
		    		try {
		    		    mCodec.queueInputBuffer(inputIndex, 0, 0, pts - mDtsOffset, 0);
		    		} catch(Exception e2) {}
		    		if(e instanceof MediaCodec.CryptoException)
		    			throw e;
		    		else
		    			return false;
		    	}
			} else {
				// Data before the first IDR, or a packet with a dropped slice, is thrown away by
				// queuing an empty buffer. Only a dropped packet keeps its pts and sets drop[0].
				Log.w(TAG, "ignoring frame, queuing empty buffer, dropped: " + dropped);
				
				try {
		    		mCodec.queueInputBuffer(inputIndex, 0, 0, dropped?pts - mDtsOffset:0, 0);
		    	} catch(Exception e) {
		    		e.printStackTrace();
		    		Log.e(TAG, "Exception when queuing empty buffer");
		    	}
				
				if(dropped)
					drop[0] = 1;
			}
	    }
		

		return true;
	}
	
	private MediaCodecInfo.CodecCapabilities mCapabilities;
	
	/**
	 * Takes at most one decoded buffer, waiting up to wait microseconds, and inserts it into
	 * mOutputs by pts. Format and buffer-array changes loop for another try; a try-again or other
	 * status ends the call. An IllegalStateException makes the codec be recreated (below Lollipop)
	 * or reset, then reconfigured with all stream state reset, and left for enqueueInputBuffer to
	 * start.
	 */
	private void dequeueBuffer(int wait) {
		MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
		int res = 0;
		ByteBuffer bf;
		
		boolean ok = true;
		while(ok) {
			try {

			    res = mCodec.dequeueOutputBuffer(bufferInfo, wait);
			
			} catch(IllegalStateException e) {
				e.printStackTrace();
				Log.e(TAG, "Illegal state exception when calling dequeue output: " + e.getMessage());
				mEnqueued = 0;
				if(this.mCodec != null) {
					if(sOldAPI) {
						String old_name = mCodec.getName();
		    			mCodec.release();
		    			try {
			    			if(old_name != null)
				    	    	mCodec = MediaCodec.createByCodecName(old_name);
				    	    else
				    	    	mCodec = MediaCodec.createDecoderByType(mType);
		    			} catch(IOException e2) {
		    				break;
		    			}
			    	}else {
			    		mCodec.reset();
			    	}
		    		
	    			mOutputFormat = null;
	    			try {
		    			mCodec.configure(mFormat, (mSurface != null && mIsVideo) ? mSurface : null, mCrypto, 0);
		    			
			    		mEndOfStreamSignaled = false;
						mEndOfStreamReceived = false;
						mStarted = false;
						mCodecStarted = false;
						mMaxInputSize = -1;
						mEnqueued = 0;
						mOutputs.clear();
						mDtsOffset = -1L;
						mLastPts = -1L;
						mSentPPS = false;
	    			} catch(Exception ee) {
	    				ee.printStackTrace();
	    			}
				}
				
				break;
			}
			
			// Crop values are kept from the output format. crop-right and crop-bottom are
			// inclusive, so the reported size adds 1.
			if(res == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
				mOutputFormat = mCodec.getOutputFormat();
				
				if(mOutputFormat.containsKey("crop-left"))
					mCropLeft = mOutputFormat.getInteger("crop-left");
				if(mOutputFormat.containsKey("crop-top"))
					mCropTop = mOutputFormat.getInteger("crop-top");
				if(mOutputFormat.containsKey("crop-right"))
					mCropRight = mOutputFormat.getInteger("crop-right");
				if(mOutputFormat.containsKey("crop-bottom"))
					mCropBottom = mOutputFormat.getInteger("crop-bottom");
				continue;
			} else if(res == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
				if(sOldAPI) {
					if(mOutputs.size() > 0) { //flush pending outputs
						mOutputs.clear();
					}
					
				    mOutputBuffers = mCodec.getOutputBuffers();
				}
				continue;
			} else if(res >= 0) {
				
				if(sOldAPI && mOutputBuffers == null)
					mOutputBuffers = mCodec.getOutputBuffers();
				
				// A buffer can arrive before any format-change status, so the format is read here
				// too; out[5] and out[6] need it for video.
				if(mOutputFormat == null) {
					mOutputFormat = mCodec.getOutputFormat();
					
					if(mOutputFormat.containsKey("crop-left"))
						mCropLeft = mOutputFormat.getInteger("crop-left");
					if(mOutputFormat.containsKey("crop-top"))
						mCropTop = mOutputFormat.getInteger("crop-top");
					if(mOutputFormat.containsKey("crop-right"))
						mCropRight = mOutputFormat.getInteger("crop-right");
					if(mOutputFormat.containsKey("crop-bottom"))
						mCropBottom = mOutputFormat.getInteger("crop-bottom");
				}
				
				// After this flag is seen, the next data packet makes enqueueInputBuffer flush
				// first, and decodeFrame can finish a pending recreate.
				if((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
	                Log.e(TAG, "end of stream received");
	                mEndOfStreamReceived = true;
	            }
				
				if(sOldAPI)
				    bf = mOutputBuffers[res];
				else {
					bf = mCodec.getOutputBuffer(res);
				}

				// Entry layout read by decodeFrame and flush: buffer, offset, size, pts, flags,
				// width, height, this wrapper, output index and output format. Width and height
				// are null for audio.
				Object[] out = new Object[10];
				
				int insertionIndex;
				
				// The codec pts is shifted back by mDtsOffset, with -1 meaning none yet; 40000
				// with offset 900000 gives 940000.
				Long pts = bufferInfo.presentationTimeUs + (mDtsOffset==-1?0:mDtsOffset);

				
				if(pts != null) {
					// Before end of stream, once an offset exists, an output earlier than the
					// previous one is released unrendered and not handed out. mLastPts still takes
					// its value, so the next output is compared with it.
					if(!mEndOfStreamReceived && mLastPts >= 0 && (pts < mLastPts && mDtsOffset != -1)) { //not end of stream, ignore frame
						Log.w(TAG, "will need to reorder our frames ourselves: last was " + mLastPts + " and we got " + pts + " (" + bufferInfo.presentationTimeUs + " + " + mDtsOffset + " )");
						mLastPts = pts;
						
						try {
							this.releaseBuffer(res, false, 0);
						} catch(Exception e) {
							
						}
						
						ok = false;
						continue;
					} else {
						mLastPts = pts;
					}
				
				    mGotPic = true;
				}
				
				out[0] = bf;
				out[1] = bufferInfo.offset;
				out[2] = bufferInfo.size;
				out[3] = pts;
				out[4] = bufferInfo.flags;
				// crop-right 1919 reports a width of 1920; without a crop value the format width
				// is used.
				out[5] = mIsVideo?(mCropRight != 0?(mCropRight + 1):mOutputFormat.getInteger(MediaFormat.KEY_WIDTH)):null;
				out[6] = mIsVideo?(mCropBottom != 0?(mCropBottom + 1):mOutputFormat.getInteger(MediaFormat.KEY_HEIGHT)):null;
				out[7] = this;
				out[8] = res;
				out[9] = mOutputFormat;
				
				// Inserting from the tail keeps mOutputs sorted by pts. With 0, 40 and 120
				// pending, a new 80 steps back past 120, stops at 40 and lands at index 2.
				insertionIndex = mOutputs.size() - 1;
				boolean stop = false;
				while(insertionIndex >= 0 && !stop) {
					long outpts = (Long)(mOutputs.get(insertionIndex)[3]);
					if(outpts > pts) {
						Log.w(TAG, "last obtained pts was " + outpts + " but current one is " + pts);
						insertionIndex--;
					} else {
						break;
					}
				}
				
				insertionIndex++;
				if(insertionIndex == mOutputs.size()) {
					mOutputs.add(out); //add output buffer
				} else {
					Log.w(TAG, "reordering output frame");
					
					mOutputs.add(insertionIndex, out);
				}
				// Each output lowers mEnqueued and stamps mLastOutput, which decodeFrame compares
				// with a 200 ms limit.
				mEnqueued--;
				mLastOutput = System.currentTimeMillis();
				ok = false;
				continue;
			} else if(res != MediaCodec.INFO_TRY_AGAIN_LATER) {
				Log.i(TAG, "got an error result: " + res);
			}
			
			ok = false;
		}
		
		
	}

	/**
	 * Feeds one packet, or end of stream for null input, and hands back at most one decoded
	 * output. It copies the output's 10 fields into output and marks its index in use until
	 * releaseBuffer. Returns 0 when the packet was queued, -104 when it went in empty because a
	 * slice was dropped, -105 on a crypto error, and -1 when a recreate fails. It returns -103
	 * when no slot was free, on other exceptions, while a recreate is pending, or when an output
	 * was handed out before queuing.
	 */
	public int decodeFrame(ByteBuffer input,
			MediaCodec.CryptoInfo info, long dts, long pts, long duration, int flags, int discard, Object[] output) {
		
		int ok = 0;
		
		if(input == null) {
			if(!mEndOfStreamSignaled) {
				//signal end of stream
				try {
					if(enqueueInputBuffer(input, info, dts, pts, duration, flags, 0, mDrop)) {
						mEndOfStreamSignaled = true;
					}
				} catch(MediaCodec.CryptoException e) { 
					return -105;
				} catch(Exception e) { 
					return -103;
				}
			}
			
			// After end of stream, waits for a first output: up to 100 tries of 1000 microseconds
			// each, while frames are still inside the codec.
			int trycount = 0;
			
			while(mOutputs.size() == 0 && mEnqueued > 0 && trycount < 100) {
				dequeueBuffer(1000);
				trycount++;
			}
		} else {
			
			//rewind packet buffer
			input.clear();
			
			//try to dequeue existing buffers
			
			boolean flush = (mEndOfStreamReceived && mOutputsInUse.size() <= 1) || !((System.currentTimeMillis() - mLastOutput) < 200);
			
			// flush is true once end of stream came back with at most one output still held, or
			// when no output has arrived for 200 ms. During a recreate that is not yet flushable,
			// output is drained first.
			if(mRecreateCodec && !flush && !mEndOfStreamReceived) {
				dequeueBuffer((int) duration);
			}
			
			//if codec does not support adaptive playback, recreate codec at each resolution change
			if(mRecreateCodec && !mEndOfStreamSignaled) {
				// Queues end of stream again for a pending recreate until a slot accepts it.
				try {
					if(enqueueInputBuffer(null, null, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM, 0, mDrop)) {
						mEndOfStreamSignaled = true;
					}
				} catch(MediaCodec.CryptoException e) {
				} catch(Exception e) {
				}
			}
			
			// A pending output is handed out before the new packet is queued, and -103 is returned
			// without queuing it. With mReorder set, it waits until mCacheSize outputs are
			// pending.
			if(((!mReorder || mEndOfStreamSignaled) && mOutputs.size() >= 1) || (mReorder && mOutputs.size() >= mCacheSize)) {
				Object[] out = mOutputs.remove(0);
				for(int i = 0; i < out.length; i++) {
					output[i] = out[i];
				}
				
				mOutputsInUse.put((Integer)out[8], true); //mark this output used
				return -103;
			} else if((mRecreateCodec && !flush)) {
				return -103;
			} else if(mRecreateCodec) {
			
				// Once flushable, the old codec is flushed, stopped and released. A fresh one is
				// created with timing state reset, and the current packet is not queued on this
				// call.
				Log.i(TAG, "closing codec now, output size: " + mOutputsInUse.size() +", enqueued: " + mEnqueued);
				mRecreateCodec = false;
				
				try {
                	this.flush();
				} catch(Exception e) {
					Log.e(TAG, "recreate: flush failed");
				}
				try {
					mCodec.stop();
				} catch(Exception e) {
					Log.e(TAG, "recreate: could not stop codec");
				}
				try {
					mCodec.release();
				} catch(Exception e) {
					Log.e(TAG, "recreate: could not release codec");
				}
				
				// Outputs still marked in use belonged to the released codec, so their marks are
				// dropped.
				mOutputsInUse.clear();
				
				mCodec = null;
				
				mCodecStarted = false;
            	
            	mDtsOffset = -1L;
            	mLastPts = -1L;
            	mSentPPS = false;
				
            	try {
                     createCodec();
                     return -103;
                } catch (Exception e) {
                    Log.e(TAG, "could not recreate codec");
                    e.printStackTrace();
                    return -1;
                }
                
            }
			
			// A dts going backwards is only logged; the packet is still queued.
			if(mLastDts > 0 && dts < mLastDts) {
				Log.e(TAG, "discarding frame, dts " + dts + " < " + mLastDts);
			}
			
			mDrop[0] = 0;
			try {
			    if(enqueueInputBuffer(input, info, dts, pts, duration, flags, 0, mDrop)) {
			    	ok = 0;
			    } else {
			    	// With frames already queued, the call goes on to the output step, so a
			    	// decoded frame can still be returned along with -103.
			    	if(mEnqueued <= 0) {
				    	//nothing enqueued: dequeue one output to free an input slot
				    	if(mCodecStarted)
				    	    dequeueBuffer((int) duration);
				    	return -103;
				    } else
				    	ok = -103;
			    }
				
			} catch(MediaCodec.CryptoException e) {
				Log.e(TAG, "CryptoException: " + e.getMessage());
				return -105;
			} catch(Exception e) {
				return -103;
			}
			
			//dequeue one output for audio
			if(ok == 0 && !mIsVideo)
			    dequeueBuffer((int) duration);
			
			// mLastDts is recorded even when the packet was not queued. For audio, one output was
			// drained right after a successful queue.
			mLastDts = dts;
			
			// If a failed queue left nothing to return, a 10-microsecond wait gives one more
			// chance at an output.
			if(mOutputs.size() == 0 && ok == -103) { //try to dequeue one output
				dequeueBuffer(10);
			}
			
		}
		
		if(ok == 0 && mDrop[0] > 0) { //frame was dropped
			ok = -104;
		}
		
		// Hands out the oldest pending output alongside the status, under the same count rule as
		// above.
		if(((!mReorder || mEndOfStreamSignaled) && mOutputs.size() >= 1) || (mReorder && mOutputs.size() >= mCacheSize)){
			Object[] out = mOutputs.remove(0);
			for(int i = 0; i < out.length; i++) {
				output[i] = out[i];
			}
			mOutputsInUse.put((Integer)out[8], true); //mark this output used
		}
		
		return ok;
	}
	
	/**
	 * Gives an output slot back to the codec, rendering it to the surface when render is true, and
	 * clears its in-use mark. Errors are only printed.
	 */
	public void releaseBuffer(int index, boolean render, long timestamp) {
		try {
			if(mCodec != null) {
				mCodec.releaseOutputBuffer(index, render);
			}
		
			mOutputsInUse.remove(index);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 * Short version of close, leaves the codec alive
	 */
	public void flush() {
		// Does nothing for an unstarted codec. Resets all per-stream state, so the next AVC packet
		// must again bring an IDR and SPS and PPS are resent. Every pending output is returned
		// unrendered, then the codec is flushed, which takes back all its slots.
		if(this.mCodecStarted) {
			try {
				mEndOfStreamSignaled = false;
				mEndOfStreamReceived = false;
				mStarted = false;
				mLastDts = 0;
				mMaxInputSize = -1;
				mEnqueued = 0;
				mDtsOffset = -1L;
				mLastPts = -1L;
				mSentPPS = false;
				
				while(mOutputs.size() > 0) {
					Object[] out = mOutputs.remove(0);
					if(out[8] != null)
						this.releaseBuffer((Integer)out[8], false, 0);
				}
				mOutputs.clear();
				
				mCodec.flush();
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Releases audio codecs and codecs that never started. A started video codec is kept in the
	 * static per-type maps, with its dts offset, queued count and last dts, for the next
	 * constructor. Any codec already kept for this type is released first. A set surface is
	 * recorded weakly, so a later constructor can tell whether its surface matches.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public void close() {
		
		try {
			if(!this.mCodecStarted || !this.mIsVideo /*audio codec is not kept*/) {
	            mCodec.release();
				mCodec = null;
	        }
		} catch(Exception e) {
			try {
				e.printStackTrace();
				Log.e(TAG, "stopping codec because of exception for capabilities for type " + mType);
		
		        mCodec.release();
				mCodec = null;
			} catch(Exception e2) {
				e2.printStackTrace();
				return;
			}
		}
		
		try {
			//remove old element
			MediaCodec oldCodec = sMediaCodecPerType.remove(mType);
			sDtsOffsetPerType.remove(mType);
			sEnqueuedPerType.remove(mType);
			sOutputsPerType.remove(mType);
			sLastDtsPerType.remove(mType);
			//set new element
			
			if(oldCodec != null) {
				oldCodec.release();
			}
			
			if(mCodec != null) {
				sMediaCodecPerType.put(mType, mCodec);
				sDtsOffsetPerType.put(mType, mDtsOffset);
				sEnqueuedPerType.put(mType, mEnqueued);
				sLastDtsPerType.put(mType, mLastDts);
			}
			if(mSurface != null)
				sCurrentSurface = new WeakReference<Surface>(mSurface);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

}
