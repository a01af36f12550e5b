package com.cytavex.hss.downloads;

import java.io.Serializable;

/**
 * The error of a download: its type (1 network, 3 file or folder, 13 licence expired...) and
 * details (a message, an HSSError, a code or data). It is saved with the download.
 */
public class HSSDownloadError implements Serializable {

	/**
	 * Changing this makes downloads saved with this class fail to load.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Fields are serialized by name, so renaming one loses its value in saved downloads.
	 */
	public int type;
	public Object details;

	public HSSDownloadError(int type, Object details) {
		this.type = type;
		this.details = details;
	}

	@Override
	public String toString() {
		return "HSSDownloadError " + type + ": " + details;
	}
}
