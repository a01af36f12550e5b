package com.cytavex.hss;

import com.cytavex.hss.downloads.HSSDownloadState;
import com.cytavex.splayer.LgySDRMPlayer;
import com.cytavex.tools.data.utils.FileUtils;

/**
 * Worker thread that sets up playback of a download once the player is ready. It stops with error
 * code 2 when a file the download needs is missing.
 */
final class HSSPlayer$7 extends Thread
{
	final HSSPlayer outer;

	HSSPlayer$7(HSSPlayer player)
	{
		super();
		outer = player;
	}

	@Override
	public final void run()
	{
		HSSLog.d("HSSPlayer", "player ready, setting params now");

		// Downloads with property 2 use the native IO callback and need the slice file "s"; all
		// others reset the callback to 0.
		if (outer.download.hasProperty(2L)) {
			int ioCallback = outer.jni_get_io_callback();
			outer.playerWrapper.setIOCallback(ioCallback);

			HSSLog.d("HSSPlayer", "io callback is : " + ioCallback);

			if (!FileUtils.exists(HSSDownloadManager.getInstance().joinPath(outer.download.getDownloadFolder(), 
							"s")))
			{
				HSSLog.e("HSSPlayer", "slice file missing");
				if (outer.errorListener != null) {
					outer.errorListener.onError(null, 2, 0);
				}
				return;
			}
		} else {
			outer.playerWrapper.setIOCallback(0);
		}

		String url;

		if (outer.download.getState() != HSSDownloadState.DONE) {
			HSSDownloadManager.getInstance().registerDownloadListener(outer);
		}

		LgySDRMPlayer player = (LgySDRMPlayer) outer.playerWrapper.getPlayer();
		url = HSSDownloadManager.getInstance().getDownloadFilePath(outer.download);
		// Fragmented downloads need the playlist file "pls" and play from a "local" prefix on the
		// main URL with a forced video level; others need the main file "m" and clear those
		// params.
		if (outer.download.getFragmentationType() != 0)
		{
			if (!FileUtils.exists(HSSDownloadManager.getInstance().joinPath(outer.download.getDownloadFolder(), 
							"pls")))
			{
				HSSLog.e("HSSPlayer", "playlist file missing");
				if (outer.errorListener != null) {
					outer.errorListener.onError(null, 2, 0);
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
					outer.errorListener.onError(null, 2, 0);
				}
				return;
			}

			player.setParam("cache_folder", null);
			player.setParam("force_video_level", null);
			player.setParam("force_audio_level", null);
		}

		if ((outer.download.getInstalledProtectionType() == 3) &&
				HSSAgent.instance.isVerimatrixAllowed()) {
			if (outer.verimatrixAddress == null) {
				outer.verimatrixAddress = HSSAgent.instance.getParams().verimatrixAddress;
				outer.verimatrixCompany = HSSAgent.instance.getParams().verimatrixCompany;
			}
		}

		HSSLog.d("HSSPlayer", "opening url " + url);
		int err = outer.playerWrapper.open(url);

		// Player readiness is reported even when opening failed; the error code from open is
		// passed to the listener afterwards.
		HSSPlayer.notifyPlayerReady(outer);

		if (err != 0) {
			if (outer.errorListener != null) {
				outer.errorListener.onError(null, err, 0);
			}
		}
	}
}
