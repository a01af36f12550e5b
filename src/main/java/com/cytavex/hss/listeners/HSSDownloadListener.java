package com.cytavex.hss.listeners;

import com.cytavex.hss.HSSDownload;
import com.cytavex.hss.downloads.HSSDownloadError;
import com.cytavex.hss.downloads.HSSDownloadState;
import com.cytavex.hss.downloads.HSSDownloadStatus;

/**
 * Told of the changes of every download, once registered on the HSSDownloadManager.
 */
public interface HSSDownloadListener {

	/**
	 * Every registered listener hears every download, so an implementation compares the download
	 * with its own.
	 */
	void onDownloadProgressChanged(HSSDownload download, long bytesDownloaded, long size, double percent);

	/**
	 * HSSPlayer uses this to stop listening once its download is DONE.
	 */
	void onDownloadStateChanged(HSSDownload download, HSSDownloadState state);

	void onDownloadStatusChanged(HSSDownload download, HSSDownloadStatus status);

	/** error is null when the download's error is cleared */
	void onDownloadErrorChanged(HSSDownload download, HSSDownloadError error);
}
