package com.cytavex.tools.requests.handlers;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;
import android.webkit.WebView;

import ch.boye.httpclientandroidlib.auth.AuthScope;
import ch.boye.httpclientandroidlib.auth.UsernamePasswordCredentials;
import ch.boye.httpclientandroidlib.client.CookieStore;
import ch.boye.httpclientandroidlib.client.CredentialsProvider;
import ch.boye.httpclientandroidlib.conn.ClientConnectionManager;
import ch.boye.httpclientandroidlib.conn.scheme.Scheme;
import ch.boye.httpclientandroidlib.conn.scheme.SchemeRegistry;
import ch.boye.httpclientandroidlib.impl.client.BasicCookieStore;
import ch.boye.httpclientandroidlib.impl.client.BasicCredentialsProvider;
import ch.boye.httpclientandroidlib.impl.client.DefaultHttpClient;
import ch.boye.httpclientandroidlib.impl.conn.tsccm.ThreadSafeClientConnManager;
import ch.boye.httpclientandroidlib.params.BasicHttpParams;
import ch.boye.httpclientandroidlib.params.HttpConnectionParams;
import ch.boye.httpclientandroidlib.params.HttpParams;
import ch.boye.httpclientandroidlib.params.HttpProtocolParams;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Default implementation of the request settings handler.
 * 
 *
 */

public class DefaultRequestSettingsHandler extends RequestSettingsHandler {
	
	private static final String TAG = DefaultRequestSettingsHandler.class.getSimpleName();
	/**
	 * Static so the user agent is resolved once per process and shared by every instance; it stays
	 * null outside the main process or if the WebView fails.
	 */
	private static String sUserAgent = null;
	
	public static final int DEFAULT_CONNECTION_TIMEOUT = 10000;
	public static final int DEFAULT_SOCKET_TIMEOUT = 20000;
	public static final int DEFAULT_RETRY_COUNT = 3;
	
	private ThreadSafeClientConnManager mClientConnectionManager = null;
	protected BasicCookieStore mBasicCookieStore = null;

	protected CredentialsProvider mCredentialsProvider = null;

	private DefaultHttpClient mClient = null;
	
	public DefaultRequestSettingsHandler(Context context, int keyStoreResourceId){
		// A WebView is only created in the app's main process; in other processes the user agent
		// is never set, and getUserAgent() returns null.
		if(sUserAgent == null && inMainProcess(context)){
			try{
				// The application context is used so the throwaway WebView does not hold on to the
				// caller's context.
				sUserAgent = (new WebView(context.getApplicationContext())).getSettings().getUserAgentString();

			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
		
      // http goes through LgyPlainSocketFactory and https through TlsSniSocketFactory, on their
      // standard ports.
      SchemeRegistry schemeRegistry = new SchemeRegistry();
      schemeRegistry.register(new Scheme("http", new LgyPlainSocketFactory(), 80));
      schemeRegistry.register(new Scheme("https", new TlsSniSocketFactory(), 443));
      
      // Pooled connections are kept alive for at most 10 seconds; the pool allows up to 20 per
      // route and 100 in total.
      mClientConnectionManager = new ThreadSafeClientConnManager(
               schemeRegistry, 10, TimeUnit.SECONDS);
      mClientConnectionManager.setDefaultMaxPerRoute(20);
      mClientConnectionManager.setMaxTotal(100);
		

	}
	   
   /**
    * True only when this process's name equals the package name, which is the app's main process.
    * Returns false if the process list is null or does not contain this pid.
    */
   private boolean inMainProcess(Context context) {
      ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
      List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
      if (processInfos != null) {
         for (ActivityManager.RunningAppProcessInfo processInfo : processInfos) {
            if (processInfo.pid == android.os.Process.myPid()) {
               if (processInfo.processName.equals(context.getPackageName())) {
                  return true;
               }
            }
         }
      }
      return false;
   }

	/**
	 * Returns the global timeout in milliseconds for requests to be considered as lost.
	 */
	public int getConnectionTimeout(){
		return DEFAULT_CONNECTION_TIMEOUT;
	}
	
	/**
	 * Returns the maximum amount of times each request can be replayed if something's wrong with its status.
	 */
	public int getRetryCount(){
		return DEFAULT_RETRY_COUNT;

	}
	
	/**
	 * Returns the maximum amount of time before binding attempts are considered failed.
	 */
	public int getSocketTimeout(){
		return DEFAULT_SOCKET_TIMEOUT;

	}
	
	/**
	 * A new params object is built on each call, so changes to the timeouts or user agent show up
	 * in clients created afterwards.
	 */
	public synchronized HttpParams getHttpParams(){
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, getConnectionTimeout());
		HttpConnectionParams.setSoTimeout(params, getSocketTimeout());
		HttpProtocolParams.setUserAgent(params, getUserAgent());

		return params;
		
	}
	
	/**
	 * The client is created lazily on the first call and reused afterwards. The check is not
	 * synchronized, so concurrent first calls may each build one.
	 */
	public DefaultHttpClient getHttpClient(){
		if(mClient == null){
			mClient = new DefaultHttpClient(getClientConnectionManager(), getHttpParams());
		}
		
		return mClient;
	}
	
	public ClientConnectionManager getClientConnectionManager(){
	   return mClientConnectionManager;
	}
	
	/**
	 * Returns the absolute path of the folder containing the files we're downloading, or where they are supposed to be.
	 */
	public String getDataDirPath(){
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}
	
	/**
	 * Returns the policy to be applied if a file already exists. Currently, two policies exist :
	 *  - OVERRIDE : the file is overriden
	 *  - RESUME : we try to resume the download of the file (doesn't matter if it has been fully downloaded already)
	 */
	public RequestFilePolicies getExistingFilePolicy(){
		return RequestFilePolicies.RESUME;
	}
	
	/**
	 * Returns a value indicating if the ProgressListener is enabled (true) or not.
	 */
	public boolean isProgressListenerEnabled(){
		return false;
	}
	
	/**
	 * Returns a value indicating if the RedirectListener is enabled (true) or not.
	 */
	public boolean isRedirectListenerEnabled(){
		return true;
	}
	
	/**
	 * Returns a value indicating if data is supposed to be kept in memory (true) or not.
	 */
	public boolean keepDataInMemory(){
		return true;
	}
	
	/**
	 * Returns a map containing the custom headers you want to apply to your HTTP queries.
	 */
	public HashMap<String, String> getCustomHeaders(){
		// Null means no custom headers are added.
		return null;
	}
	
	public String getUserAgent(){
		return sUserAgent;
	}
	
	/**
	 * Read buffer size in bytes.
	 */
	public int getBufferSize(){
		return 4096;
	}
	
	public boolean shouldEnsureSpaceBeforeStarting(){
		return true;
	}
	
	/**
	 * Stays null unless a subclass assigns mBasicCookieStore.
	 */
	public CookieStore getCookieStore(){
		return mBasicCookieStore;
	}
	
	/**
	 * Returns a value indicationg if we're supposed to keep the cookies used in the session.
	 */
	public boolean useCookieStore(){
		return false;
	}
	
	/**
	 * Called each time we need to save the cookies used in the session.
	 */
	public void saveCookies(){ }
	
	/**
	 * Indicates if the data received when encountering an error should be kept or not. 
	 */
	public boolean getContentOnError(){
		return true;
	}
	
	/**
	 * Returns the credential provider.
	 */
	public CredentialsProvider getCredentials(){
		return mCredentialsProvider;
	}
	
	/**
	 * Sets a credential provider.
	 */
	public void setCredentials(String credentialUsername, String credentialPassword){
		
		// Each call replaces the whole provider, so only the latest username and password are
		// kept; they apply to any host and port.
		mCredentialsProvider = new BasicCredentialsProvider();
		
	    mCredentialsProvider.setCredentials(
	    		new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT), 
	            new UsernamePasswordCredentials(credentialUsername, credentialPassword));

	}
	
	/**
	 * Returns a value indicating if data is supposed to be processed as it comes in.
	 * @param urlString The URL of the request being ran.
	 */
	public boolean processDataOnTheFly(String urlString){
		return false;
	}
	
	/**
	 * Returns the DataProcessor that will be called if {@link DefaultRequestSettingsHandler#processDataOnTheFly} returns true.
	 * @param urlString The URL of the request being ran.
	 */
	public DataProcessor getDataProcessor(String urlString){
		return null;
	}
	
}
