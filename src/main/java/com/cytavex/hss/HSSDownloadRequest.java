package com.cytavex.hss;

/**
 * Class encapsulating all available types of requests as well as the object to process.
 *
 */
final class HSSDownloadRequest {
	
	public static enum RequestType {
		RequestTypePlay,
		RequestTypeMainFile,
		RequestTypeSlice,
		RequestTypeLicense,
		RequestTypePlaylist,
		RequestTypeSegment,
		RequestTypeHLSKey,
		RequestTypeExtraFile
	}
	
	/**
	 * request type
	 */
	public RequestType requestType;
	/**
	 * the download itself
	 */
	public HSSDownload download;
	
	/**
	 * extra object of the request
	 */
	public Object extra;
	
	/**
	 * creation time in milliseconds
	 */
	public final long createdAt;
	
	public HSSDownloadRequest(RequestType aRequestType, HSSDownload aDownload, Object obj) {
		requestType = aRequestType;
		download = aDownload;
		extra = obj;
		// Stamped once at construction. The other fields are public and can be reassigned, but the
		// creation time cannot.
		createdAt = System.currentTimeMillis();
	}
}
