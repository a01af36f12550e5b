package com.cytavex.tools.requests.handlers;

import ch.boye.httpclientandroidlib.client.CookieStore;
import ch.boye.httpclientandroidlib.client.CredentialsProvider;
import ch.boye.httpclientandroidlib.conn.ClientConnectionManager;
import ch.boye.httpclientandroidlib.impl.client.DefaultHttpClient;
import ch.boye.httpclientandroidlib.params.HttpParams;

import java.util.HashMap;

/**
 * This class is responsible for defining specific settings for the requests.
 * 
 *
 */

public abstract class RequestSettingsHandler {

	/**
	 * Returns the global timeout in milliseconds for requests to be considered as lost.
	 */
	public abstract int getConnectionTimeout();
	
	/**
	 * Returns the maximum amount of times each request can be replayed if something's wrong with its status.
	 */
	public abstract int getRetryCount();
	
	/**
	 * Returns the maximum amount of time before binding attempts are considered failed.
	 */
	public abstract int getSocketTimeout();
	
	/**
	 * Builds the connection timeout, socket timeout and user agent into the parameters used to
	 * create the HTTP client.
	 */
	public abstract HttpParams getHttpParams();
	
	/**
	 * Implementations are expected to return a single shared client, built from
	 * getClientConnectionManager() and getHttpParams().
	 */
	public abstract DefaultHttpClient getHttpClient();
	
	/**
	 * The connection manager shared by all requests, and used to build the HTTP client.
	 */
	public abstract ClientConnectionManager getClientConnectionManager();
	
	/**
	 * Returns the absolute path of the folder containing the files we're downloading, or where they are supposed to be.
	 */
	public abstract String getDataDirPath();
	
	/**
	 * Returns the policy to be applied if a file already exists. Currently, two policies exist :
	 *  - OVERRIDE : the file is overriden
	 *  - RESUME : we try to resume the download of the file (doesn't matter if it has been fully downloaded already)
	 */
	public abstract RequestFilePolicies getExistingFilePolicy();
	
	/**
	 * Returns a value indicating if the ProgressListener is enabled (true) or not.
	 */
	public abstract boolean isProgressListenerEnabled();
	
	/**
	 * Returns a value indicating if the RedirectListener is enabled (true) or not.
	 */
	public abstract boolean isRedirectListenerEnabled();
	
	/**
	 * Returns a value indicating if data is supposed to be kept in memory (true) or not.
	 */
	public abstract boolean keepDataInMemory();
	
	
	/**
	 * Returns a map containing the custom headers you want to apply to your HTTP queries.
	 */
	public abstract HashMap<String, String> getCustomHeaders();
	
	/**
	 * May return null, for example when the user agent could not be determined; callers must allow
	 * for that.
	 */
	public abstract String getUserAgent();
	
	/**
	 * Size in bytes of the buffer used to read response data.
	 */
	public abstract int getBufferSize();
	
	/**
	 * When true, free space is expected to be checked before a download starts, and a shortage is
	 * reported as NOT_ENOUGH_SPACE_ERROR.
	 */
	public abstract boolean shouldEnsureSpaceBeforeStarting();
	
	/**
	 * Can be null; only meaningful when useCookieStore() returns true.
	 */
	public abstract CookieStore getCookieStore();
	
	/**
	 * Returns a value indicationg if we're supposed to keep the cookies used in the session.
	 */
	public abstract boolean useCookieStore();
	
	/**
	 * Called each time we need to save the cookies used in the session.
	 */
	public abstract void saveCookies();
	
	/**
	 * Indicates if the data received when encountering an error should be kept or not. 
	 */
	public abstract boolean getContentOnError();
	
	/**
	 * Returns the credential provider.
	 */
	public abstract CredentialsProvider getCredentials();
	
	/**
	 * Returns a value indicating if data is supposed to be processed as it comes in.
	 * @param urlString The URL of the request being ran.
	 */
	public abstract boolean processDataOnTheFly(String urlString);
	
	/**
	 * Returns the DataProcessor that will be called if {@link RequestSettingsHandler#processDataOnTheFly} returns true.
	 * @param urlString The URL of the request being ran.
	 */
	public abstract DataProcessor getDataProcessor(String urlString);
	
}
