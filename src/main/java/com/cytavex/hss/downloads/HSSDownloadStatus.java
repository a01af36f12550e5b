package com.cytavex.hss.downloads;

/**
 * The step a download has reached, in order.
 */
public enum HSSDownloadStatus {
	/**
	 * STATUS_FINISHED is the last step; a new step goes where it happens.
	 */
	STATUS_PREPARING, STATUS_INIT, STATUS_RETRIEVING_INFOS, STATUS_DOWNLOADING, STATUS_FINISHED
}
