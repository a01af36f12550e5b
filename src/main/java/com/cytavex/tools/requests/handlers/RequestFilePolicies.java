package com.cytavex.tools.requests.handlers;

/**
 * Enum to determine wether we want to override the file we try to download, or resume it.
 * Resume means that we're going to try to resume the download of the file if the file hasn't been fully downloaded already.
 * 
 *
 */

public enum RequestFilePolicies {
	/**
	 * RESUME continues a partly downloaded file; OVERRIDE replaces the existing file.
	 */
	RESUME,
	OVERRIDE,
}
