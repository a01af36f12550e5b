/*
 * Each open call first runs createWrapper, which releases the previous wrapper, builds a new one
 * and replays the kept settings onto it; then, when the content is licensed, it readies DRM
 * through prepareDrm; then it opens the URL. A stream URL opens on the calling thread. A token
 * opens in the loader's completion callback, once the service has answered. A download opens on a
 * DownloadOpenThread that shares playerWrapper, download and errorListener with this object, and
 * releaseWrapper joins that thread before it releases anything. Failures reach the error listener
 * with a null MediaPlayer.
 */
package com.cytavex.hss;

import android.content.Context;
import android.media.MediaPlayer;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.SurfaceHolder;

import com.cytavex.hss.downloads.HSSDownloadError;
import com.cytavex.hss.downloads.HSSDownloadState;
import com.cytavex.hss.downloads.HSSDownloadStatus;
import com.cytavex.hss.exceptions.DeviceIdUnavailableException;
import com.cytavex.hss.listeners.HSSDownloadListener;
import com.cytavex.player.LgyPlayer;
import com.cytavex.player.LgyTrack;
import com.cytavex.splayer.LgySDRMPlayer;
import com.cytavex.tools.data.utils.FileUtils;
import com.cytavex.tools.security.utils.CUtils;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Plays a stream, a token or a download. A clear stream URL plays through the platform's
 * MediaPlayer (NativePlayerWrapper); a protected stream (licence URL, custom data or DRM token), a
 * token and a download play through LgySDRMPlayer (SdrmPlayerWrapper) with the agent's DRM
 * handler. Listeners, params and the display may be set before anything is opened: they are kept
 * and handed to each player created, and OnPlayerCreated fires before that player opens.
 */
public class HSSPlayer implements HSSDownloadListener {

	private static final String TAG = "HSSPlayer";

	/** Widevine's DRM system id */
	public static final UUID WIDEVINE_UUID = new UUID(0xEDEF8BA979D64ACEL, 0xA3C827DCD51D21EDL);

	/** error given to the error listener when the DRM agent cannot be made ready */
	static final int ERROR_DRM = 258;
	/** info given to the info listener while the DRM agent is made ready, then once it is */
	static final int INFO_PERSONALIZING_AGENT = 256;
	static final int INFO_AGENT_READY = 336;

	/**
	 * The kind of wrapper that createWrapper builds, also handed to OnPlayerCreated; subtitles are
	 * added and getLicenseModule answers non-zero only for TYPE_LGYSDRMPLAYER.
	 */
	public enum HSSPlayerType {
		TYPE_LGYSDRMPLAYER,
		/** android.media.MediaPlayer */
		TYPE_NATIVEPLAYER
	}

	/**
	 * Called from createWrapper with the wrapper's raw player, after the kept listeners, params
	 * and display have been applied and before open is called.
	 */
	public interface OnPlayerCreatedListener {
		void OnPlayerCreated(Object player, HSSPlayerType type);
	}

	private final Context context;

	// read by the download's open thread (DownloadOpenThread)
	PlayerWrapper playerWrapper = null;
	/**
	 * Set by openDownload, null otherwise; the download callbacks compare against it by identity,
	 * so events for other downloads are ignored.
	 */
	HSSDownload download = null;
	MediaPlayer.OnErrorListener errorListener = null;
	/**
	 * Set by setVMXAdressAndCompany, or by the open thread from the agent's params for an AES
	 * download when the address is still null.
	 */
	String verimatrixAddress = null;
	String verimatrixCompany = null;

	/**
	 * The kind of the current wrapper; releaseWrapper clears it together with playerWrapper.
	 */
	private HSSPlayerType type = null;
	/**
	 * Guarded by this object's monitor; cleared by notifyPlayerReady, or taken and joined by
	 * releaseWrapper.
	 */
	private Thread openThread = null;
	/**
	 * Non-null only while a token request is pending; both the completion callback and
	 * releaseWrapper reset and drop it.
	 */
	private PlayTokenLoader tokenLoader = null;

	/**
	 * The listener fields keep the last value set, null included, so that createWrapper can hand
	 * them to every new wrapper.
	 */
	private MediaPlayer.OnBufferingUpdateListener bufferingListener = null;
	private MediaPlayer.OnCompletionListener completionListener = null;
	private MediaPlayer.OnInfoListener infoListener = null;
	private MediaPlayer.OnPreparedListener preparedListener = null;
	private MediaPlayer.OnVideoSizeChangedListener videoSizeListener = null;
	private LgyPlayer.OnSubtitleEventListener subtitleListener = null;
	private LgyPlayer.AdaptiveStreamingListener adaptiveListener = null;
	private OnPlayerCreatedListener playerCreatedListener = null;
	/**
	 * Insertion order is kept, so params are replayed onto a new player in the order they were
	 * first set; setting a key again updates its value but keeps its place.
	 */
	private final Map<String, String> params = new LinkedHashMap<String, String>();

	/**
	 * createWrapper applies the display only when a holder has been set.
	 */
	private SurfaceHolder holder = null;
	private int screenId, width, height;

	/**
	 * Only its presence matters here: a non-empty token makes openStreamURL choose the SDRM
	 * player.
	 */
	private String marlinToken = null;
	/**
	 * Fallbacks for openStreamURL when it is given no licence URL or custom data; the PlayReady
	 * URL is preferred over the Widevine one.
	 */
	private String widevineLicenseUrl = null;
	private String playreadyLicenseUrl = null;
	private String playreadyCustomData = null;
	private int bonusDRMTime = 0;
	/**
	 * Set by each open path and read by getLicenseModule.
	 */
	private boolean licensed = false;

	public HSSPlayer(Context context) {
		this.context = context;
	}

	/** the native IO callback that reads the encrypted slices of a download */
	native int jni_get_io_callback();

	/**
	 * Called by the download's open thread once it has opened the player, even when that failed.
	 */
	static void notifyPlayerReady(HSSPlayer player) {
		// Same monitor as releaseWrapper, so clearing the field here cannot interleave with
		// releaseWrapper reading and clearing it.
		synchronized (player) {
			player.openThread = null;
		}
	}

	// ---- opening

	public void openStreamURL(String url, String licenseUrl, byte[] customData, String subtitlesUrl) {
		// For example, with only setWidevineLicenseUrl called and an empty argument, the Widevine
		// URL is used.
		if (TextUtils.isEmpty(licenseUrl))
			licenseUrl = !TextUtils.isEmpty(playreadyLicenseUrl) ? playreadyLicenseUrl : widevineLicenseUrl;
		if (customData == null && !TextUtils.isEmpty(playreadyCustomData))
			customData = playreadyCustomData.getBytes();
		// Any one of a licence URL, custom data or a Marlin token selects the SDRM player; with
		// none of them, the native MediaPlayer wrapper is used.
		licensed = !TextUtils.isEmpty(licenseUrl) || customData != null || !TextUtils.isEmpty(marlinToken);

		// The wrapper has to exist before it can be given the licence data and the DRM handler.
		createWrapper(licensed ? HSSPlayerType.TYPE_LGYSDRMPLAYER : HSSPlayerType.TYPE_NATIVEPLAYER);
		if (licensed) {
			playerWrapper.setCustomDataAndURLForLicenses(customData, licenseUrl);
			// prepareDrm has already reported ERROR_DRM, so the new wrapper is left unopened.
			if (!prepareDrm())
				return;
		}
		open(url, subtitlesUrl);
	}

	/**
	 * Plays the content a token gives: the service answers its URL and licence.
	 */
	public void openToken(String token) {
		// Created before the request is sent, so OnPlayerCreated fires before the token is
		// answered.
		createWrapper(HSSPlayerType.TYPE_LGYSDRMPLAYER);
		try {
			tokenLoader = new PlayTokenLoader(context, token, null);
		} catch (IllegalStateException e) {
			// no agent: nothing can answer the token
			HSSLog.e(TAG, "cannot play a token: HSS is not initialized");
			// The wrapper created above stays in place, unopened.
			notifyError(LgyPlayer.ERROR_UNKNOWN, 0);
			return;
		}
		tokenLoader.registerListener(0, new Loader.OnLoadCompleteListener<PlayTokenResult>() {
			@Override
			public void onLoadComplete(Loader<PlayTokenResult> loader, PlayTokenResult result) {
				// Reset and dropped first, so that a later releaseWrapper does not reset the
				// loader again.
				loader.reset();
				tokenLoader = null;
				// A missing URL counts as a failure even without an error; extra is the error's
				// extra field, or 0 when there is no error.
				if (result.error != null || TextUtils.isEmpty(result.url)) {
					notifyError(LgyPlayer.ERROR_UNKNOWN, result.error != null ? result.error.extra : 0);
					return;
				}
				// Unlike openStreamURL, the kept licence URLs and the Marlin token are not used
				// here; only the service's licence URL or custom data make the content protected,
				// and the SDRM wrapper is used either way.
				licensed = !TextUtils.isEmpty(result.licenseUrl) || !TextUtils.isEmpty(result.licenseCustomData);
				if (licensed) {
					playerWrapper.setCustomDataAndURLForLicenses(
							TextUtils.isEmpty(result.licenseCustomData) ? null : result.licenseCustomData.getBytes(),
							result.licenseUrl);
					if (!prepareDrm())
						return;
				}
				// Content from a token never gets a subtitles URL.
				open(result.url, null);
			}
		});
		tokenLoader.startLoading();
	}

	/**
	 * Plays a download, complete or still downloading; the player opens it on its own thread.
	 */
	public void openDownload(long downloadId) {
		// Created before the checks, so a download that cannot be played still leaves a fresh,
		// unopened wrapper.
		createWrapper(HSSPlayerType.TYPE_LGYSDRMPLAYER);
		HSSDownloadManager manager = HSSDownloadManager.getInstance();
		// A missing manager yields a null download, and the short-circuit below then never
		// dereferences the manager.
		download = manager == null ? null : manager.getDownload(downloadId);
		if (download == null || !manager.canStartPlayingDownload(downloadId)) {
			HSSLog.e(TAG, "download " + downloadId + " cannot be played");
			notifyError(LgyPlayer.ERROR_FILE_IO, 0);
			return;
		}
		licensed = download.isProtected();
		if (licensed && !prepareDrm())
			return;
		// The thread is stored under the lock that releaseWrapper also takes to find and join it.
		synchronized (this) {
			openThread = new DownloadOpenThread(this);
			openThread.start();
		}
	}

	/**
	 * Any earlier wrapper is released first, which also waits for its open thread and drops a
	 * pending token or download.
	 */
	private void createWrapper(HSSPlayerType newType) {
		releaseWrapper();
		type = newType;
		// The SDRM store lives under the app's files directory in "drm", keyed by udid(), which
		// may be null.
		if (newType == HSSPlayerType.TYPE_LGYSDRMPLAYER)
			playerWrapper = new SdrmPlayerWrapper(context, context.getFilesDir() + "/drm", udid());
		else
			playerWrapper = new NativePlayerWrapper();

		playerWrapper.setOnBufferingUpdateListener(bufferingListener);
		playerWrapper.setOnCompletionListener(completionListener);
		playerWrapper.setOnErrorListener(errorListener);
		playerWrapper.setOnInfoListener(infoListener);
		playerWrapper.setOnPreparedListener(preparedListener);
		playerWrapper.setOnVideoSizeChangedListener(videoSizeListener);
		playerWrapper.setOnSubtitleEventListener(subtitleListener);
		playerWrapper.setAdaptiveStreamingListener(adaptiveListener);
		// Replayed through applyParam, which has an effect only on LgyPlayer-based players; for
		// the native player the params just stay kept.
		for (Map.Entry<String, String> param : params.entrySet())
			applyParam(param.getKey(), param.getValue());
		if (holder != null)
			playerWrapper.setDisplay(holder, screenId, width, height);

		// Fires once every setting is in place and before any open.
		if (playerCreatedListener != null)
			playerCreatedListener.OnPlayerCreated(playerWrapper.getPlayer(), newType);
	}

	/** the device's id for the SDRM store, as the DRM handler gives it */
	private static byte[] udid() {
		// Answers null when the authent manager is not initialised or has no device id; otherwise
		// the SHA-1 bytes of the raw id.
		HSSAuthentManager authent = HSSAuthentManager.getInstance();
		try {
			return authent == null ? null : CUtils.sha1HashRaw(authent.getRawDeviceId());
		} catch (DeviceIdUnavailableException e) {
			return null;
		}
	}

	/**
	 * Makes the agent's DRM handler ready and hands it to the player.
	 * @return false, with ERROR_DRM given to the error listener, if it cannot be made ready
	 */
	private boolean prepareDrm() {
		LgyDRMHandler drm = LgyDRMHandler.getInstance();
		// Sent even when there is no handler; ERROR_DRM then follows.
		notifyInfo(INFO_PERSONALIZING_AGENT);
		boolean ready;
		try {
			// A null handler and a RuntimeException from ensureAgentReady both count as not ready.
			ready = drm != null && drm.ensureAgentReady();
		} catch (RuntimeException e) {
			HSSLog.e(TAG, "DRM agent: " + e.getMessage());
			ready = false;
		}
		if (!ready) {
			HSSLog.e(TAG, "the DRM agent is not ready");
			notifyError(ERROR_DRM, 0);
			return false;
		}
		// Handed to the wrapper only once ready, and INFO_AGENT_READY is sent after it.
		playerWrapper.setCustomDRMCredentialsHandler(drm);
		notifyInfo(INFO_AGENT_READY);
		return true;
	}

	private void open(String url, String subtitlesUrl) {
		HSSLog.d(TAG, "opening url " + url);
		// A non-zero return is an error code, handed unchanged as what to the error listener.
		int err = playerWrapper.open(url);
		if (err != 0) {
			// a player left unopened answers no position or duration
			releaseWrapper();
			notifyError(err, 0);
			return;
		}
		// Subtitles are added only after a successful open, and only to the SDRM player.
		if (!TextUtils.isEmpty(subtitlesUrl) && type == HSSPlayerType.TYPE_LGYSDRMPLAYER)
			playerWrapper.addSource(subtitlesUrl);
	}

	/**
	 * The MediaPlayer argument is null because this class raises these errors, not a player.
	 */
	private void notifyError(int what, int extra) {
		if (errorListener != null)
			errorListener.onError(null, what, extra);
	}

	private void notifyInfo(int what) {
		if (infoListener != null)
			infoListener.onInfo(null, what, 0);
	}

	/**
	 * Only LgyPlayer-based players take params.
	 */
	private void applyParam(String key, String value) {
		if (playerWrapper != null && playerWrapper.getPlayer() instanceof LgyPlayer)
			((LgyPlayer) playerWrapper.getPlayer()).setParam(key, value);
	}

	private void releaseWrapper() {
		Thread opening;
		// The thread is taken and cleared under the lock, so notifyPlayerReady or a second release
		// does not see it again.
		synchronized (this) {
			opening = openThread;
			openThread = null;
		}
		// the download's open thread uses the player until it has opened it
		if (opening != null && opening != Thread.currentThread()) {
			// The join is skipped when the open thread itself calls this, since a thread waiting
			// on itself would never return.
			try {
				opening.join();
			} catch (InterruptedException e) {
				// Keeps the interrupt flag set; the release then goes on without waiting.
				Thread.currentThread().interrupt();
			}
		}
		if (tokenLoader != null) {
			tokenLoader.reset();
			tokenLoader = null;
		}
		// Stops this player from receiving the download events it registered for while watching
		// the download.
		if (download != null && HSSDownloadManager.getInstance() != null)
			HSSDownloadManager.getInstance().unregisterDownloadListener(this);
		download = null;
		if (playerWrapper != null)
			playerWrapper.release();
		playerWrapper = null;
		type = null;
	}

	// ---- control

	public int start() {
		// Each control method answers -1, false, 0, 1.0 or null when there is no wrapper: before
		// any open, after release, or after a failed open.
		return playerWrapper != null ? playerWrapper.start() : -1;
	}

	public int pause() {
		return playerWrapper != null ? playerWrapper.pause() : -1;
	}

	public int stop() {
		return playerWrapper != null ? playerWrapper.stop() : -1;
	}

	public void release() {
		releaseWrapper();
	}

	public boolean isPlaying() {
		return playerWrapper != null && playerWrapper.isPlaying();
	}

	public boolean setPosition(long position) {
		return playerWrapper != null && playerWrapper.seekTo(position);
	}

	public long getPosition() {
		return playerWrapper != null ? playerWrapper.getPosition() : 0;
	}

	public long getDuration() {
		return playerWrapper != null ? playerWrapper.getDuration() : 0;
	}

	public int getVideoWidth() {
		return playerWrapper != null ? playerWrapper.getVideoWidth() : 0;
	}

	public int getVideoHeight() {
		return playerWrapper != null ? playerWrapper.getVideoHeight() : 0;
	}

	public double getSampleAspectRatio() {
		return playerWrapper != null ? playerWrapper.getSampleAspectRatio() : 1.0;
	}

	public LgyTrack[] getTracks() {
		return playerWrapper != null ? playerWrapper.getTracks() : null;
	}

	public int getSelectedTrackIndex(LgyTrack.TrackType trackType) {
		return playerWrapper != null ? playerWrapper.getSelectedTrackIndex(trackType) : -1;
	}

	public boolean selectTrack(LgyTrack.TrackType trackType, int index) {
		return playerWrapper != null && playerWrapper.selectTrack(trackType, index);
	}

	/**
	 * @return the DRM module of the licence in use (LgySDRMPlayer.MODULE_*), 0 for clear content
	 */
	public int getLicenseModule() {
		// Any licensed content on the SDRM player reports PlayReady, whichever licence URL was
		// used.
		return licensed && type == HSSPlayerType.TYPE_LGYSDRMPLAYER ? LgySDRMPlayer.MODULE_PLAYREADY : 0;
	}

	/**
	 * @return the end of the licence in ms, 0 or less if unlimited or none
	 */
	public long getLicenseEndDate() {
		return playerWrapper != null ? playerWrapper.getLicenseEndDate() : 0;
	}

	// ---- settings kept for the players created

	public void setDisplay(SurfaceHolder holder, int screenId, int width, int height) {
		// Kept even without a wrapper, for the next createWrapper.
		this.holder = holder;
		this.screenId = screenId;
		this.width = width;
		this.height = height;
		if (playerWrapper != null)
			playerWrapper.setDisplay(holder, screenId, width, height);
	}

	public void setParam(String key, String value) {
		// Stored before it is applied, so players created later get it too.
		params.put(key, value);
		applyParam(key, value);
	}

	public void setVMXAdressAndCompany(String address, String company) {
		verimatrixAddress = address;
		verimatrixCompany = company;
	}

	public void setMarlinLicenseToken(String token) {
		marlinToken = token;
	}

	public void setWidevineLicenseUrl(String url) {
		widevineLicenseUrl = url;
	}

	public void setPlayreadyLicenseUrlAndCustomData(String url, String customData) {
		playreadyLicenseUrl = url;
		playreadyCustomData = customData;
	}

	/** @param bonusDRMTime in ms */
	public void setBonusDRMTime(int bonusDRMTime) {
		this.bonusDRMTime = bonusDRMTime;
	}

	public void setOnPlayerCreatedListener(OnPlayerCreatedListener listener) {
		// Applies only to wrappers created from now on; the current player is not announced again.
		playerCreatedListener = listener;
	}

	public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listener) {
		bufferingListener = listener;
		if (playerWrapper != null)
			playerWrapper.setOnBufferingUpdateListener(listener);
	}

	public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
		completionListener = listener;
		if (playerWrapper != null)
			playerWrapper.setOnCompletionListener(listener);
	}

	public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
		errorListener = listener;
		if (playerWrapper != null)
			playerWrapper.setOnErrorListener(listener);
	}

	public void setOnInfoListener(MediaPlayer.OnInfoListener listener) {
		infoListener = listener;
		if (playerWrapper != null)
			playerWrapper.setOnInfoListener(listener);
	}

	public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
		preparedListener = listener;
		if (playerWrapper != null)
			playerWrapper.setOnPreparedListener(listener);
	}

	public void setOnVideoSizeChangedListener(MediaPlayer.OnVideoSizeChangedListener listener) {
		videoSizeListener = listener;
		if (playerWrapper != null)
			playerWrapper.setOnVideoSizeChangedListener(listener);
	}

	public void setOnSubtitleEventListener(LgyPlayer.OnSubtitleEventListener listener) {
		subtitleListener = listener;
		if (playerWrapper != null)
			playerWrapper.setOnSubtitleEventListener(listener);
	}

	public void setAdaptiveStreamingListener(LgyPlayer.AdaptiveStreamingListener listener) {
		adaptiveListener = listener;
		if (playerWrapper != null)
			playerWrapper.setAdaptiveStreamingListener(listener);
	}

	// ---- the download being played

	@Override
	public void onDownloadProgressChanged(HSSDownload d, long bytesDownloaded, long size, double percent) {
	}

	/**
	 * Fires for every download; the check below acts only on the one being played.
	 */
	@Override
	public void onDownloadStateChanged(HSSDownload d, HSSDownloadState state) {
		// registered while the download runs: a finished download needs no more watching
		if (d == download && state == HSSDownloadState.DONE)
			HSSDownloadManager.getInstance().unregisterDownloadListener(this);
	}

	@Override
	public void onDownloadStatusChanged(HSSDownload d, HSSDownloadStatus status) {
	}

	@Override
	public void onDownloadErrorChanged(HSSDownload d, HSSDownloadError error) {
		// A cleared error (null) is not reported; the download's error type becomes extra, with
		// what set to ERROR_FILE_IO.
		if (d == download && error != null)
			notifyError(LgyPlayer.ERROR_FILE_IO, error.type);
	}

	/**
	 * Worker thread that sets up playback of a download once the player is ready. It stops with error
	 * ERROR_FILE_IO when a file the download needs is missing.
	 */
	private static final class DownloadOpenThread extends Thread
	{
		final HSSPlayer outer;

		DownloadOpenThread(HSSPlayer player)
		{
			super();
			outer = player;
		}

		@Override
		public final void run()
		{
			HSSLog.d("HSSPlayer", "player ready, setting params now");

			// Sliced downloads use the native IO callback and need the slice file "s"; all
			// others reset the callback to 0.
			if (outer.download.hasProperty(HSSDownload.HSSDOWNLOAD_FLAG_SLICED)) {
				// The callback is set before the slice file is checked, so it stays set even when
				// the check fails.
				int ioCallback = outer.jni_get_io_callback();
				outer.playerWrapper.setIOCallback(ioCallback);

				HSSLog.d("HSSPlayer", "io callback is : " + ioCallback);

				if (!FileUtils.exists(HSSDownloadManager.getInstance().joinPath(outer.download.getDownloadFolder(), 
								"s")))
				{
					HSSLog.e("HSSPlayer", "slice file missing");
					if (outer.errorListener != null) {
						outer.errorListener.onError(null, LgyPlayer.ERROR_FILE_IO, 0);
					}
					return;
				}
			} else {
				outer.playerWrapper.setIOCallback(0);
			}

			String url;

			// Only an unfinished download is watched, so that its errors reach the error listener
			// during playback; onDownloadStateChanged stops the watching at DONE.
			if (outer.download.getState() != HSSDownloadState.DONE) {
				HSSDownloadManager.getInstance().registerDownloadListener(outer);
			}

			// The cast holds because openDownload always creates the SDRM wrapper.
			LgySDRMPlayer player = (LgySDRMPlayer) outer.playerWrapper.getPlayer();
			// The path used for unfragmented downloads; a fragmented download replaces it below.
			url = HSSDownloadManager.getInstance().getDownloadFilePath(outer.download);
			// A fragmented download needs its "pls" playlist and plays from its folder as a cache,
			// with the video level forced to the download's level and the audio level to 0.
			if (outer.download.getFragmentationType() != HSSDownload.FRAGMENTATION_TYPE_NONE)
			{
				if (!FileUtils.exists(HSSDownloadManager.getInstance().joinPath(outer.download.getDownloadFolder(), 
								"pls")))
				{
					HSSLog.e("HSSPlayer", "playlist file missing");
					if (outer.errorListener != null) {
						outer.errorListener.onError(null, LgyPlayer.ERROR_FILE_IO, 0);
					}
					return;
				}

				url = "local" + outer.download.getMainUrl();
				HSSLog.d("HSSPlayer", "using url for download: " + url + ", with forced video level=" + outer.download.getForcedVideoLevel());
				player.setParam("cache_folder", outer.download.getDownloadFolder());
				player.setParam("force_video_level", "" + outer.download.getForcedVideoLevel());
				player.setParam("force_audio_level", "0");
			} else {
				if (!FileUtils.exists(HSSDownloadManager.getInstance().joinPath(outer.download.getDownloadFolder(), 
								"m")))
				{
					HSSLog.e("HSSPlayer", "main file missing");
					if (outer.errorListener != null) {
						outer.errorListener.onError(null, LgyPlayer.ERROR_FILE_IO, 0);
					}
					return;
				}

				// Nulls override any of these keys that createWrapper may have replayed from
				// params.
				player.setParam("cache_folder", null);
				player.setParam("force_video_level", null);
				player.setParam("force_audio_level", null);
			}

			// Only for AES-installed downloads when the agent allows Verimatrix; values set
			// through setVMXAdressAndCompany take precedence, decided by the address alone.
			if ((outer.download.getInstalledProtectionType() == HSSDownload.PROTECTION_AES) &&
					HSSAgent.instance.isVerimatrixAllowed()) {
				if (outer.verimatrixAddress == null) {
					outer.verimatrixAddress = HSSAgent.instance.getParams().verimatrixAddress;
					outer.verimatrixCompany = HSSAgent.instance.getParams().verimatrixCompany;
				}
			}

			HSSLog.d("HSSPlayer", "opening url " + url);
			int err = outer.playerWrapper.open(url);

			// Called whatever open returned, so openThread is cleared before any error is
			// reported.
			HSSPlayer.notifyPlayerReady(outer);

			if (err != 0) {
				if (outer.errorListener != null) {
					outer.errorListener.onError(null, err, 0);
				}
			}
		}
	}
}
