package com.cytavex.hss;

/**
 * Listener for the license steps of downloads.
 */
public interface HSSDownloadLicenseListener {
	/**
	 * Called when a license challenge is ready for a download.
	 * 
	 * @param download the download
	 * @param type the challenge type
	 * @param continueRunnable runnable to continue the download
	 */
	boolean onDownloadLicenseChallengeReady(HSSDownload download, int type, Runnable continueRunnable);
	

	/**
	 * Called when a license was installed for a download.
	 * @param download
	 * @param response
	 */
	void onDownloadLicenseInstalled(HSSDownload download, byte[] response);
}
