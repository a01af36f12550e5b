package com.cytavex.hss;

/**
 * Listener for the license steps of downloads.
 */
public interface HSSDownloadLicenseListener {
	/**
	 * Called when a license challenge is ready for a download.
	 * 
	 * @param Download the download
	 * @param type the challenge type
	 * @param continueRunnable runnable to continue the download
	 */
	boolean onDownloadLicenseChallengeReady(HSSDownload Download, int type, Runnable continueRunnable);
	

	/**
	 * Called when a license was installed for a download.
	 * @param Download
	 * @param response
	 */
	void onDownloadLicenseInstalled(HSSDownload Download, byte[] response);
}
