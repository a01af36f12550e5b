/*
 * Runs one HTTP request on a worker thread, retrying failed attempts and following redirects
 * itself, and sends the body to memory, a file or a streaming processor as the settings object
 * decides. run drives a loop of executeRequest passes. Each pass builds a fresh method object,
 * adds headers, may set up a resumable file with a Range header, executes the request and branches
 * on the status code. readResponse copies the entity, unzipping gzip, while it reports progress
 * and applies a bandwidth cap shared by all instances. Status changes go through the synchronized
 * changeStatus, which notifies the status listener and treats CANCELLED as final, so a cancel from
 * another thread stops both the loop and the copy.
 */
package com.cytavex.tools.requests;

import android.net.Uri;
import android.os.StatFs;

import ch.boye.httpclientandroidlib.Header;
import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.ProtocolException;
import ch.boye.httpclientandroidlib.client.ClientProtocolException;
import ch.boye.httpclientandroidlib.client.CredentialsProvider;
import ch.boye.httpclientandroidlib.client.methods.CloseableHttpResponse;
import ch.boye.httpclientandroidlib.client.methods.HttpDelete;
import ch.boye.httpclientandroidlib.client.methods.HttpGet;
import ch.boye.httpclientandroidlib.client.methods.HttpHead;
import ch.boye.httpclientandroidlib.client.methods.HttpPost;
import ch.boye.httpclientandroidlib.client.methods.HttpPut;
import ch.boye.httpclientandroidlib.client.methods.HttpRequestBase;
import ch.boye.httpclientandroidlib.client.params.ClientPNames;
import ch.boye.httpclientandroidlib.entity.ByteArrayEntity;
import ch.boye.httpclientandroidlib.impl.client.DefaultHttpClient;
import ch.boye.httpclientandroidlib.impl.client.DefaultHttpRequestRetryHandler;

import com.cytavex.tools.requests.exceptions.FileIOException;
import com.cytavex.tools.requests.exceptions.NotEnoughSpaceException;
import com.cytavex.tools.requests.handlers.DataProcessor;
import com.cytavex.tools.requests.handlers.RequestErrors;
import com.cytavex.tools.requests.handlers.RequestFilePolicies;
import com.cytavex.tools.requests.handlers.RequestSettingsHandler;
import com.cytavex.tools.requests.listeners.IRequestListener;
import com.cytavex.tools.requests.listeners.IRequestProgressListener;
import com.cytavex.tools.requests.listeners.IRequestRedirectionListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

public class Request implements Runnable {
	
	/**
	 * Lifecycle values held in mRequestStatus. A request starts WAITING, only run moves it to
	 * RUNNING, and once it is CANCELLED changeStatus refuses every further change.
	 */
	public static final int STATUS_WAITING			= 0;
	public static final int STATUS_RUNNING			= 1;
	public static final int STATUS_COMPLETE			= 2;
	public static final int STATUS_ERROR			= 3;
	public static final int STATUS_CANCELLED		= 4;
	
	private static final String TAG = "Request";
	
	/**
	 * Values for mRequestType, each selecting which method object executeRequest builds for a
	 * pass.
	 */
	public static final int HTTP_GET_REQUEST	= 0;
	public static final int HTTP_POST_REQUEST	= 1;
	public static final int HTTP_HEAD_REQUEST	= 2;
	public static final int HTTP_PUT_REQUEST	= 3;
	public static final int HTTP_DELETE_REQUEST	= 4;
	
	/**
	 * Counter shared by all instances: ids start at 100 and each constructor takes the next one.
	 */
	private static int sNextRequestId = 100;
	
	/**
	 * Cap in roughly kilobytes per second, checked in every request's read loop after each chunk;
	 * zero turns throttling off.
	 */
	private static int sMaxKbytesPerSecond = 0;
	private int 			mRequestId;

	private RequestErrors	mRequestError;
	private String			mRequestErrorMessage;
	
	private int				mRequestType;
	private int				mRequestStatus;
	/**
	 * Counts failed attempts only; run stops looping once this reaches the settings' retry count.
	 */
	private int				mTryCount;
	/**
	 * Redirects followed so far, compared with the client's MAX_REDIRECTS value and passed to the
	 * redirection listener.
	 */
	private int				mRedirectCount;
	
	private String			mUrl;
	/**
	 * Set by a 3xx pass so that the end of executeRequest skips the try increment, then cleared
	 * there.
	 */
	private boolean 		mIsRedirecting;
	/**
	 * Latest redirect target; once set it replaces mUrl for every later attempt, while getFilePath
	 * and the host lookup on UnknownHostException still use mUrl.
	 */
	private String			mNewUrl;
	private String			mName;
	
	private byte[] 			mPostData;
	private byte[] 			mResponseBytes;
	
	/**
	 * Body bytes held locally. For file downloads it starts at the existing file length, which is
	 * the resume offset, and it grows per chunk, in compressed bytes for gzip.
	 */
	private long			mDownloaded;
	/**
	 * The streams of the attempt in progress are kept in fields so that cancel and the finally
	 * block of executeRequest can close them.
	 */
	private InputStream		mIs;
	private OutputStream	mOs;
	private DataProcessor 	mDataProcessor;
	private IRequestListener 	mStatusListener;
	private IRequestProgressListener 	mProgressListener;
	private IRequestRedirectionListener mRedirectionListener;

	private RequestSettingsHandler 	mSettings;
	private RequestCategory			mCategory;
	
	private HashMap<String, String> mOtherHeaders;
	
	private DefaultHttpClient mClient;
	private HttpRequestBase mHttpRequest;
	private CloseableHttpResponse mHttpResponse;
	
	/**
	 * Raw network bytes consumed under a gzip stream, raised by the wrapping FilterInputStream so
	 * progress can follow wire bytes rather than unzipped ones.
	 */
	private long mCompressedRead;
	
	private CredentialsProvider mCredentialsProvider;
	
	private Class mCutilsClass;
	private Method mGetAvailableMethod;
	private boolean mAvailInitDone;
	
	public Request(String name, String url, int requestType, byte[] postData, RequestCategory category,
			RequestSettingsHandler settings, IRequestListener statusListener, IRequestRedirectionListener redirectionListener,
			IRequestProgressListener progressListener, HashMap<String, String> otherHeaders) {
		
		mRequestId 	= sNextRequestId++;
		mRequestError = RequestErrors.NO_ERROR;
		mRequestErrorMessage = "";
		
		// These defaults are overwritten by the constructor arguments below; only the fields that
		// take no argument keep them.
		mRequestType	= HTTP_GET_REQUEST;
		mRequestStatus	= STATUS_WAITING;
		mTryCount 		= 0;
		mRedirectCount	= 0;
		
		mUrl = null;
		mIsRedirecting = false;
		mNewUrl	= null;
		mName = null;
		
		mPostData 		= null;
		mResponseBytes 	= null;
		
		mDownloaded		= 0;
		mIs 			= null;
		mOs 			= null;
		mDataProcessor	= null;
		mStatusListener = null;
		mProgressListener = null;
		mRedirectionListener = null;

		mSettings = null;
		mCategory = null;
		
		mOtherHeaders = null;
		mHttpResponse = null;
		mCompressedRead = 0;
		
		mAvailInitDone = false;
		
		mName 			= name;
		mUrl 			= url;
		mRequestType 	= requestType;
		mPostData 		= postData;
		mCategory 		= category;
		
		mSettings 			= settings;
		mStatusListener 	= statusListener;
		mRedirectionListener = redirectionListener;
		mProgressListener 	= progressListener;
		mOtherHeaders 		= otherHeaders;
	}

	public int getId() {
		return mRequestId;
	}
	
	/**
	 * Synchronized so that a caller on another thread sees the value written under the same lock
	 * by changeStatus.
	 */
	public synchronized int getRequestStatus() {
		return mRequestStatus;
	}

	public RequestErrors getRequestError() {
		return mRequestError;
	}

	public String getRequestErrorMessage() {
		return mRequestErrorMessage;
	}
	
	public byte[] getResponseBytes() {
		return mResponseBytes;
	}

	public RequestCategory getCategory() {
		return mCategory;
	}
	
	public String getUrl() {
		return mUrl;
	}
	
	public int getRequestType() {
		return mRequestType;
	}
	
	public byte[] getPostData() {
		return mPostData;
	}
	
	public String getName() {
		return mName;
	}

	/**
	 * Returns null when data stays in memory. Otherwise it joins the data directory, adding a
	 * slash if missing, with mName or, when the name is null or empty, the last path segment of
	 * mUrl.
	 */
	public String getFilePath() {
		if (mSettings.keepDataInMemory()) {
			return null;
		}
		
		String path = mSettings.getDataDirPath();
		
		if (!path.endsWith("/")) {
			path += "/";
		}
		
		if (mName != null && mName.length() >= 1) {
			path += mName;
		} else {
			if (mUrl.endsWith("/")) {
				String tmp = mUrl.substring(0, mUrl.length() - 1);
				path += tmp.substring(tmp.lastIndexOf("/") + 1);
			} else {
				path += mUrl.substring(mUrl.lastIndexOf("/") + 1);
			}
		}
		
		return path;
	}
	
	public void run() {
		synchronized (this) {
			// Checked under the lock, so a second call, or a call after cancel, returns at once
			// without touching the network.
			if (mRequestStatus != STATUS_WAITING) {
				return;
			}
		}
		
		try {
			// Lowers the worker thread to background priority; any exception from this call is
			// ignored.
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
		} catch (Exception e) {
		}
		
		changeStatus(STATUS_RUNNING);
		// The client is configured once per Request and reused by every pass of the loop below.
		createHttpClient();
		
		// Each pass is one HTTP attempt. Redirects do not raise mTryCount, so a chain of redirects
		// is bounded by the client's redirect limit and the redirection listener, while errors use
		// up tries until the retry count is reached.
		while (mRequestStatus == STATUS_RUNNING && mTryCount < mSettings.getRetryCount()) {
			executeRequest();
		}
	}

	/**
	 * Sets CANCELLED first, so the read loop and run's loop stop at their next check. With
	 * terminateRequest the request in flight is also aborted and the output stream closed, which
	 * breaks a blocked read with an exception that executeRequest handles.
	 */
	public void cancel(boolean terminateRequest) {
		changeStatus(STATUS_CANCELLED);
		
		if (terminateRequest && mHttpRequest != null) {
			mHttpRequest.abort();
			
			if (mOs != null) {
				try {
					mOs.close();
					mOs = null;
				} catch (Exception ioe) {
					ioe.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Headers exist only while mHttpResponse is set. The finally block of executeRequest closes
	 * and clears it, so they can be read from listener callbacks made during an attempt, such as
	 * the COMPLETE notice, but not once the attempt has ended, unless closing failed.
	 */
	public Header[] getResponseHeaders() {
		return (mHttpResponse != null ? mHttpResponse.getAllHeaders() : null);
	}

	/**
	 * Does nothing when the status is unchanged or already cancelled, so the listener hears each
	 * transition once and nothing after a cancel. The listener runs while the lock is held and
	 * must not be null.
	 */
	public synchronized void changeStatus(int status) {
		if (mRequestStatus != status && mRequestStatus != STATUS_CANCELLED) {
			mRequestStatus = status;
			mStatusListener.onRequestStateChanged(this, mRequestStatus);
		}
	}
	
	/**
	 * Configures the client from the settings on first use: it closes idle connections older than
	 * 10 seconds, allows one library retry but not for requests already sent, installs
	 * RequestNoRedirectHandler while executeRequest handles 3xx codes itself, and attaches the
	 * cookie store and credentials.
	 */
	private void createHttpClient() {
		if (mClient == null) {
			mClient = mSettings.getHttpClient();
			mClient.getConnectionManager().closeIdleConnections(10, TimeUnit.SECONDS);
			mClient.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(1, false));
			mClient.setRedirectHandler(new RequestNoRedirectHandler());
			
			if (mSettings.useCookieStore()) {
				mClient.setCookieStore(mSettings.getCookieStore());
				mSettings.getCookieStore().getCookies();
			}
			
			// Credentials apply only if setCredentialsProviders was called before run creates the
			// client.
			if (mCredentialsProvider != null) {
				mClient.setCredentialsProvider(mCredentialsProvider);
			}
		}
	}

	/**
	 * One attempt. Storage failures, HTTP error codes and refused redirects set ERROR at once;
	 * other exceptions only record mRequestError and leave the outcome to the try counter at the
	 * end.
	 */
	private void executeRequest() {
		try {
			RQMLog.d(TAG, "launching request for url : " + (mNewUrl == null ? mUrl : mNewUrl));
			int statusCode = 0;
			
			switch (mRequestType) {
			case HTTP_GET_REQUEST:
				mHttpRequest = new HttpGet();
				break;
				
			case HTTP_POST_REQUEST:
				mHttpRequest = new HttpPost();
				break;
				
			case HTTP_HEAD_REQUEST:
				mHttpRequest = new HttpHead();
				break;

			case HTTP_PUT_REQUEST:
				mHttpRequest = new HttpPut();
				break;
				
			case HTTP_DELETE_REQUEST:
				mHttpRequest = new HttpDelete();
				break;
			}
			
			// URI.create throws IllegalArgumentException on a malformed URL, which is caught below
			// as ILLEGAL_ARGUMENT_ERROR.
			mHttpRequest.setURI(URI.create(mNewUrl == null ? mUrl : mNewUrl));
			
			HashMap<String, String> defaultHeaders = mSettings.getCustomHeaders();
			
			if (defaultHeaders != null) {
				for (Map.Entry<String, String> header : defaultHeaders.entrySet()) {
					mHttpRequest.setHeader(header.getKey(), header.getValue());
					RQMLog.d(TAG, "one header is " + header.getKey() + " : " + header.getValue());
				}
			}
			
			// Set after the defaults, and setHeader replaces a header of the same name, so
			// per-request headers win over settings headers.
			if (mOtherHeaders != null) {
				for (Map.Entry<String, String> otherHeader : mOtherHeaders.entrySet()) {
					mHttpRequest.setHeader(otherHeader.getKey(), otherHeader.getValue());
					RQMLog.d(TAG, "one header is " + otherHeader.getKey() + " : " + otherHeader.getValue());
				}
			}
			
			// For file downloads this also fixes mDownloaded and may add a Range header; a Range
			// already supplied in mOtherHeaders is kept as is.
			if (!mSettings.keepDataInMemory()) {
				prepareFileAndHeaders(mHttpRequest);				
			}
			
			if (mRequestType == HTTP_POST_REQUEST && mPostData != null) {
				((HttpPost) mHttpRequest).setEntity(new ByteArrayEntity(mPostData));
			}else if(mRequestType == HTTP_POST_REQUEST){
				
			}
			
			RQMLog.d(TAG, "request host: "+mHttpRequest.getURI().getHost());
			
			// Failures from execute are mapped to error kinds by the catch blocks below.
			mHttpResponse = mClient.execute(mHttpRequest);
			statusCode = mHttpResponse.getStatusLine().getStatusCode();
			
			RQMLog.d(TAG, "request status code: " + statusCode);
			
			// Cookies are saved after every response, whatever its status; a failure to save is
			// ignored.
			if (mHttpResponse != null && mSettings != null && mSettings.useCookieStore()) {
				try {
					mSettings.saveCookies();
				} catch (Exception e) {
				}
			}
			
			switch (statusCode) {
			case 200:
			case 206:
				
				// A 200 carries the whole body. With a resumed file, mDownloaded is the local file
				// length, so a body length equal to it means nothing is left to fetch. The
				// connection is aborted instead of read.
				if (statusCode == 200 && mHttpResponse.getEntity() != null && mHttpResponse.getEntity().getContentLength() == mDownloaded) {
					// we already have a complete file, directly return
					if (mProgressListener != null) {
						mProgressListener.onProgressChanged(mRequestId, mDownloaded, mDownloaded);
					}
					
					Header[] headers = mHttpResponse.getAllHeaders();
					if (headers != null) {
						for (int i=0; i<headers.length; i++) {
							RQMLog.d(TAG, "response header : " + headers[i].getName() + " : " + headers[i].getValue());
						}
					}
					
					changeStatus(STATUS_COMPLETE);
					mHttpRequest.abort();
					mHttpResponse = null;
					return;
				}
				
				// otherwise a 200 is written from the start of the file, a 206 after what is there
				if (statusCode == 200) {
					// With mDownloaded at zero, readResponse opens the file without append, so any
					// stale partial data is overwritten.
					mDownloaded = 0;
				}
				readResponse(mHttpResponse);
				
				// A cancel during the read leaves CANCELLED in place instead of marking the
				// request complete.
				if (mRequestStatus != STATUS_CANCELLED) {
					changeStatus(STATUS_COMPLETE);					
				}
				
				break;
				
			case 301:
			case 307:
			case 302:
			case 303:
				// Marks this pass as a redirect so it is not counted as a failed try, and the next
				// pass uses mNewUrl, resolved against the URL just requested.
				mNewUrl = mHttpRequest.getURI().resolve(getLocationUrl(mHttpResponse)).toString();
				mIsRedirecting = true;

				RQMLog.d(TAG, "request redirected");
				
				// the client's redirect limit ends an endless chain; within it, check with the
				// listener if we can continue
				if (mRedirectCount >= mClient.getParams().getIntParameter(ClientPNames.MAX_REDIRECTS, 100)) {
					mRequestError = RequestErrors.REDIRECTION_CANCELLED;
					mRequestErrorMessage = "Maximum redirects (" + mRedirectCount + ") exceeded";
					changeStatus(STATUS_ERROR);
				} else if (mRedirectionListener != null) {
					RQMLog.d(TAG, "request redirected, ask listener");
					// The listener sees the count before the increment, so the first redirect is
					// reported as 0.
					if (mRedirectionListener.onRedirectionPossible(mRequestId, mRedirectCount, mNewUrl)) {
						mRedirectCount++;
					} else {
						mRequestError = RequestErrors.REDIRECTION_CANCELLED;
						mRequestErrorMessage = "Redirection cancelled by listener";
						changeStatus(STATUS_ERROR);
					}
				} else {
					mRedirectCount++;
				}
				
				break;

			case 416:
				if (mDownloaded > 0) {
					// part of the file is already there, nothing more to fetch
					changeStatus(STATUS_COMPLETE);
					break;
				}
				// otherwise handled as an HTTP error

			default:
				// With content-on-error set, the error body takes the same path as a success and
				// lands in memory, the file or the processor.
				if (mSettings.getContentOnError()) {
					readResponse(mHttpResponse);
				}

				mRequestError = RequestErrors.HTTP_ERROR_CODE;
				// Message in the form "404:Not Found", status code then reason phrase.
				mRequestErrorMessage = String.valueOf(statusCode) + ":" + mHttpResponse.getStatusLine().getReasonPhrase();
				
				if (mRequestStatus != STATUS_CANCELLED) {
					changeStatus(STATUS_ERROR);
				}

				break;
			}
		} catch (SocketTimeoutException e) {
			// Network failures only record the error; the pass counts as a failed try and run
			// retries until the retry count is reached.
			if (mHttpRequest != null) mHttpRequest.abort();
			mHttpResponse = null;
			
			mRequestError = RequestErrors.IO_ERROR;
			mRequestErrorMessage = e.getMessage();
			
			e.printStackTrace();
		} catch (SocketException e) {
			// A socket error can arrive mid-copy with the output stream open, so it is closed here
			// as well.
			if (mOs != null) {
				try {
					mOs.close();
					mOs = null;
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}

			if (mHttpRequest != null) mHttpRequest.abort();
			mHttpResponse = null;
			
			mRequestError = RequestErrors.IO_ERROR;
			mRequestErrorMessage = e.getMessage();
			
			e.printStackTrace();
		} catch (UnknownHostException e) {
			if (mHttpRequest != null) mHttpRequest.abort();
			mHttpResponse = null;
			
			try {
				InetAddress.getByName(Uri.parse(mUrl).getHost());
			} catch (UnknownHostException e1) {
				e1.printStackTrace();
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			
			mRequestError = RequestErrors.IO_ERROR;
			mRequestErrorMessage = e.getMessage();
			
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			if (mHttpRequest != null) mHttpRequest.abort();
			mHttpResponse = null;
			
			mRequestError = RequestErrors.CLIENT_PROTOCOL_ERROR;
			mRequestErrorMessage = e.getMessage();
			
			e.printStackTrace();
		} catch (FileIOException fioe) {
			mRequestError = RequestErrors.FILE_IO_ERROR;
			mRequestErrorMessage = fioe.getMessage();
			
			fioe.printStackTrace();
			
			if (mHttpRequest != null) mHttpRequest.abort();
			mHttpResponse = null;
			changeStatus(STATUS_ERROR);
		} catch (IOException e) {
			mRequestError = RequestErrors.IO_ERROR;
			// Any IOException whose message contains "time" in any case, such as "Read timed out",
			// counts as a timeout; a FileNotFoundException counts as a file error.
			if (e.getMessage() != null && e.getMessage().toLowerCase().contains("time")) {
				mRequestError = RequestErrors.TIMEOUT_ERROR;
			} else if(e instanceof FileNotFoundException) {
				mRequestError = RequestErrors.FILE_IO_ERROR;
			}

			mRequestErrorMessage = e.getMessage();
			
			if (mHttpRequest != null) mHttpRequest.abort();
			mHttpResponse = null;
			
			e.printStackTrace();
		} catch (ProtocolException e) {
			if (mHttpRequest != null) mHttpRequest.abort();
			mHttpResponse = null;
			
			mRequestError = RequestErrors.SERVER_PROTOCOL_ERROR;
			mRequestErrorMessage = e.getMessage();
			
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			if (mHttpRequest != null) mHttpRequest.abort();
			mHttpResponse = null;
			
			mRequestError = RequestErrors.ILLEGAL_ARGUMENT_ERROR;
			mRequestErrorMessage = e.getMessage();
			
			e.printStackTrace();
		} catch (NotEnoughSpaceException nese) {
			mRequestError = RequestErrors.NOT_ENOUGH_SPACE_ERROR;
			mRequestErrorMessage = nese.getMessage();

			if (mHttpRequest != null) mHttpRequest.abort();
			mHttpResponse = null;
			changeStatus(STATUS_ERROR);

			nese.printStackTrace();
		} catch (IllegalStateException e) {
			if (mHttpRequest != null) mHttpRequest.abort();
			mHttpResponse = null;
			
			e.printStackTrace();
			mRequestError = RequestErrors.ILLEGAL_ARGUMENT_ERROR;
			mRequestErrorMessage = e.getMessage();
		} catch (Exception e) {
			e.printStackTrace();
			
			if (mHttpRequest != null) mHttpRequest.abort();
			mHttpResponse = null;
			
			mRequestError = RequestErrors.ILLEGAL_ARGUMENT_ERROR;
			mRequestErrorMessage = e.getMessage();
		} finally {
			// Runs after every attempt, whatever the outcome: closes both streams, tells any
			// processor that reading failed when the pass did not complete, and releases the
			// response.
			try {
				if (mIs != null) {
					mIs.close();
				}
			} catch (Exception ioe) {
			}
			
			try {
				if (mOs != null) {
					mOs.close();
				}
			} catch (Exception ioe){
			}
			
			// mDataProcessor is only reset at the start of readResponse, so this may see a
			// processor set up by an earlier pass.
			if (mDataProcessor != null && mRequestStatus != STATUS_COMPLETE) {
				mDataProcessor.onErrorReading();
			}
			
			if (mHttpResponse != null) {
				try {
					mHttpResponse.close();
					mHttpResponse = null;
				} catch (Exception e) {
					e.printStackTrace();
				}				
			}
		}
		
		// Redirect passes never use up a try; other passes use one only when mRequestError is set.
		if (mIsRedirecting) {
			mIsRedirecting = false;
		}else if (mRequestError != RequestErrors.NO_ERROR) {
			mTryCount++;			
		}

		// After the last allowed failure ERROR is raised, which ends run's loop. For example, with
		// a retry count of 3, three timeouts take mTryCount to 1, 2, 3 and ERROR follows the
		// third.
		if (mTryCount == mSettings.getRetryCount()) {
			if (mRequestStatus != STATUS_COMPLETE && mRequestStatus != STATUS_CANCELLED) {
				changeStatus(STATUS_ERROR);
			}
		}
	}
	
	/**
	 * Copies the response entity to its destination in buffer-sized chunks, updating mDownloaded
	 * and the progress listener. Write failures are turned into FileIOException or
	 * NotEnoughSpaceException, which executeRequest treats as final.
	 */
	private void readResponse(HttpResponse response)
	throws 	NotEnoughSpaceException,
			IOException,
			FileIOException {

		Header[] headers = response.getAllHeaders();
		if (headers != null) {
			for (int i=0; i<headers.length; i++) {
				RQMLog.d(TAG, "response header : " + headers[i].getName() + " : " + headers[i].getValue());
			}
		}
		
		long toDownload = 0;
		mDataProcessor = null;
		
		if (response.getEntity() != null) {
			// This is the body length as announced; for a 206 it covers only the remaining range.
			toDownload = response.getEntity().getContentLength();
		} 
		
		RQMLog.d(TAG, "to download for request is " + toDownload);
		
		// The space check and directory creation apply only to file output, not to memory or
		// on-the-fly processing.
		if (!mSettings.keepDataInMemory() && !mSettings.processDataOnTheFly(mName)) {
			RQMLog.v(TAG, "checking if filesystem has enough free space for " + getFilePath());
			// checking the space available on the filesystem
			long availableSpace = 0;
			
			try {
				// Any failure to query the filesystem is reported as a file error.
				availableSpace = getAvailableSpace();
			} catch (Exception e) {
				throw new FileIOException("could not get available space");
			}
			
			// Only enforced when the settings ask for it; a negative length, meaning unknown,
			// always passes.
			if (toDownload > availableSpace && mSettings.shouldEnsureSpaceBeforeStarting()) {
				RQMLog.e(TAG, "not enough space to store response completely: " + availableSpace);
				mHttpRequest.abort();
				throw new NotEnoughSpaceException();
			}
			
			// need to make sure the parent hierarchy exists
			File localFile = new File(getFilePath());
			if (!localFile.getParentFile().exists()) {
				localFile.getParentFile().mkdirs();
			}
		}

		// Only a "gzip" Content-Encoding, matched without regard to case, is unzipped; other
		// codings are stored as received.
		Header contentCoding = response.getFirstHeader("Content-Encoding");
		boolean gzipped = false;
		mCompressedRead = 0;
		
		if (contentCoding != null && contentCoding.getValue().equalsIgnoreCase("gzip")) {
			RQMLog.d(TAG, "response is gzip encoded, using a gzipinputstream");
			gzipped = true;
			mIs = new GZIPInputStream(new FilterInputStream(response.getEntity().getContent()){
				public synchronized int read() throws IOException {
					mCompressedRead++;
					return super.read();
				}

				public synchronized int read(byte[] buffer, int offset, int length) throws IOException {
					int read = super.read(buffer, offset, length);
					mCompressedRead += read;
					return read;
				}
			});
		}else{
			// With no entity mIs is null; nothing is read, but the output below is still created,
			// giving an empty file or an empty byte array.
			mIs = response.getEntity() != null ? response.getEntity().getContent() : null;
		}
		
		if (mIs != null && mSettings.processDataOnTheFly(mName)) {
			// setting the default data processor for the listener
			mDataProcessor = mSettings.getDataProcessor(mName);
			// prepare is called before any data is handed over.
			mDataProcessor.prepare();
		} else {
			RQMLog.d(TAG, "creating output stream");
			// The in-memory buffer is presized to the announced length, or 100 bytes when it is
			// unknown. The file stream appends only when resuming (RESUME policy, partial content),
			// so a partial file is kept and extended.
			mOs = mSettings.keepDataInMemory()
					? new ByteArrayOutputStream((int)(toDownload > 0 ? toDownload : 100))
					: new FileOutputStream(getFilePath(), mDownloaded > 0);
		}
		
		if (mIs != null) {
			int bufLength = mSettings.getBufferSize();
			byte[] buffer = new byte[bufLength];
			int read = 0;
			int byteRead = 0;
			int toNotify = 0;
			long lastCompressedRead = 0;
			long startTime = System.currentTimeMillis();
			long endTime = System.currentTimeMillis();
			float kbytePerSecond = 0;
			
			// Ends at end of stream, on cancellation, or with an exception once the request is
			// aborted.
			while ((read = mIs.read(buffer, 0, bufLength)) > -1) {
				// Checked after the read, so a chunk already read when the cancel lands is
				// dropped.
				if (mRequestStatus == STATUS_CANCELLED) {
					break;
				}
				
				endTime = System.currentTimeMillis();
				// Bytes read divided by milliseconds is roughly kilobytes per second. For
				// example, 8192 bytes over 4 ms gives 2048.
				kbytePerSecond = (float) read / (endTime - startTime);
				
				try {
					if (mDataProcessor != null) {
						// The same buffer is refilled on the next pass, so the processor must copy
						// any bytes it keeps.
						mDataProcessor.onMoreDataAvailable(buffer, read, 0);
					} else {
						mOs.write(buffer, 0, read);
					}
					
					// progress is counted in compressed bytes for gzip responses
					if (gzipped) {
						read = (int) (mCompressedRead - lastCompressedRead);
						lastCompressedRead = mCompressedRead;
					}
					
					mDownloaded += read;
					toDownload -= read;
					byteRead += read;
					
					// Notifies when the bytes since the last notice exceed the threshold the
					// listener last returned, or when the announced length is used up; a returned
					// 65536 means the next call comes after more than 64 KiB, and 0 means every
					// chunk.
					if (mProgressListener != null && (byteRead > toNotify || toDownload == 0)) {
						toNotify = mProgressListener.onProgressChanged(mRequestId, mDownloaded, mDownloaded + toDownload);
						byteRead = 0;

						// The listener may cancel from inside its callback; the request is then
						// aborted and the next read ends the loop.
						if (getRequestStatus() != STATUS_RUNNING) {
							mHttpRequest.abort();
						}
					}
				}  catch (IOException ioe) {
					// After a write fails, an in-memory request rethrows the error. For a file,
					// less free space than one buffer means the disk is full; anything else is a
					// file error.
					mHttpRequest.abort();
					
					if (mOs != null) {
						mOs.close();
						mOs = null;
					}
					
					if (mSettings.keepDataInMemory()) {
						throw ioe;
					}
					
					long space = getAvailableSpace();

					if (space < bufLength) {	
						throw new NotEnoughSpaceException("There is not enough space left to finish the download");
					}

					throw new FileIOException("An error occured while writting data on file");
				}
				
				// Sleeps a multiple of the chunk's read time. With a cap of 100 and a measured
				// 700, (700 - 100) / 300 is 2 in integer division, so it sleeps twice that time; a
				// measured 350 gives 0 and no pause.
				if (sMaxKbytesPerSecond > 0) {
					if (kbytePerSecond > sMaxKbytesPerSecond) {
						try {
							Thread.sleep(
									(((long) (kbytePerSecond - sMaxKbytesPerSecond)) / 300L)
									* (endTime - startTime));
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}

				// Reset after the write and any sleep, so the next rate measures only the read.
				startTime = System.currentTimeMillis();
			}
			
			mIs.close();
		}
		
		mIs = null;
		
		if (mOs != null) {
			if (mOs instanceof ByteArrayOutputStream) {
				// The in-memory body is published only here, after the copy loop has ended.
				mResponseBytes = ((ByteArrayOutputStream) mOs).toByteArray();
			}
			
			mOs.close();
			mOs = null;
		}

		if (mDataProcessor != null) {
			// Called once the input stream is closed, before executeRequest marks the request
			// complete.
			mDataProcessor.onEndReached();
		}
	}

	/**
	 * Returns the Location value as received, which may be relative; that is why the caller
	 * resolves it against the request URI. A missing header becomes a ProtocolException, which
	 * uses up a try as SERVER_PROTOCOL_ERROR.
	 */
	public String getLocationUrl(HttpResponse response) 
		throws ProtocolException, IllegalArgumentException {
		if (response == null) {
			throw new IllegalArgumentException("HTTP response may not be null");
		}
		
		Header locationHeader = response.getFirstHeader("location");

		if (locationHeader == null) {
			throw new ProtocolException("Received redirect response " + response.getStatusLine()
					+ " but no location header");
		}
		
		return locationHeader.getValue();
	}

	/**
	 * Makes sure the target directory exists, picks the resume offset from any existing file under
	 * the settings' policy, and asks for the rest with a Range header; a 4096-byte file gives
	 * "bytes=4096-".
	 */
	private void prepareFileAndHeaders(HttpRequestBase request)
		throws FileIOException {
		
		RQMLog.d(TAG, "request response will be stored in a file");
		
		// The parent is everything before the last slash of the file path.
		File parentFile = new File(getFilePath().substring(0, getFilePath().lastIndexOf("/")));
		
		if (!parentFile.exists()) {
			if (!parentFile.mkdirs()) {
				// Thrown as a FileIOException, which sets ERROR at once with no retry.
				throw new FileIOException("Could not create directory receiving the file");
			}
		}
		
		File localFile = new File(getFilePath());
		
		RQMLog.d(TAG, "name of the file : " + localFile.getAbsolutePath());
		
		// Under OVERRIDE an existing file is deleted and the download starts over. Otherwise the
		// file length becomes the resume offset.
		if (localFile.exists() && mSettings.getExistingFilePolicy() == RequestFilePolicies.OVERRIDE) {
			try {
				localFile.delete();
			} catch (Exception e) {
			}
			mDownloaded = 0;
		} else if (localFile.exists()) {
			mDownloaded = localFile.length();
		} else {
			// no local file: nothing downloaded, so no Range header below
			mDownloaded = 0;
		}
		
		// A Range header already on the request is kept unchanged.
		if (mDownloaded > 0 && request.getFirstHeader("Range") == null) {
			request.setHeader("Range", "bytes=" + mDownloaded + "-");
		}
		
		if (mDownloaded > 0) {
			RQMLog.d(TAG, "will ask a start range of " + mDownloaded);
		}
	}
	
	/**
	 * Gets the number of available bytes left on filesystem
	 * 
	 * @return	Number of free bytes
	 */

	private long getAvailableSpace() {
		// Free space is measured on the data directory; the block count is widened to long before
		// multiplying so large volumes do not overflow int.
		StatFs statsFs  	= new StatFs(mSettings.getDataDirPath());
		return (long) statsFs.getAvailableBlocks() * statsFs.getBlockSize();
	}
	
	/**
	 * Changes the static cap for every request, including ones already reading, from their next
	 * chunk.
	 */
	public static void limitBandwidth(int kbytesPerSecond) {
		sMaxKbytesPerSecond = kbytesPerSecond;
	}

	/**
	 * Must be called before run, because the client takes the provider only when it is first
	 * configured.
	 */
	public void setCredentialsProviders(CredentialsProvider credentialsProvider) {
		mCredentialsProvider = credentialsProvider;
	}

}
