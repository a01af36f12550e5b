package com.cytavex.hss.listeners;

/**
 * Gives fresh URLs for the downloads that were not added with a token; each method may return null.
 */
public interface HSSExternalDownloadHandler {

	/**
	 * Each method is called per download id, and null is an allowed answer.
	 */
	String getLicenseUrl(long downloadId);

	String getDownloadUrl(long downloadId);

	String getSliceUrl(long downloadId);
}
