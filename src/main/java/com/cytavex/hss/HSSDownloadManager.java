/*
 * Runs offline media downloads. It keeps a persisted map of download records and chooses which
 * ones run, based on network constraints, priorities and a limit on simultaneous downloads. Each
 * running download is driven by launchDownloadStep through its stages: play request, manifest or
 * size discovery, DRM license, file or segment transfers, then DONE. That step is re-entered on an
 * executor after every HTTP or service response, and mainRequests and serviceRequests map request
 * IDs back to the owning download. A looper worker thread serializes loading, saving, deletion and
 * throttled progress events. The singleton exists only after initialize, and several queries block
 * until the saved downloads are loaded.
 */
package com.cytavex.hss;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaDrm;
import android.media.NotProvisionedException;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import ch.boye.httpclientandroidlib.Header;

import com.cytavex.hss.data.HSSError;
import com.cytavex.hss.downloads.HSSDownloadError;
import com.cytavex.hss.downloads.HSSDownloadState;
import com.cytavex.hss.downloads.HSSDownloadStatus;
import com.cytavex.hss.listeners.HSSDownloadListener;
import com.cytavex.hss.listeners.HSSExternalDownloadHandler;
import com.cytavex.hss.listeners.HSSRequestListener;
import com.cytavex.hss.receivers.SDCardReceiver;
import com.cytavex.hss.receivers.WifiStateReceiver;
import com.cytavex.hss.utils.ETATool;
import com.cytavex.hss.utils.HSSUtils;
import com.cytavex.tools.data.utils.FileUtils;
import com.cytavex.tools.requests.Request;
import com.cytavex.tools.requests.RequestManager;
import com.cytavex.tools.requests.handlers.RequestErrors;
import com.cytavex.tools.requests.listeners.IRequestProgressListener;
import com.cytavex.tools.requests.listeners.IRequestRedirectionListener;
import com.cytavex.tools.requests.listeners.IRequestStateChangeListener;
import com.cytavex.tools.security.CryptoManager;
import com.cytavex.tools.security.utils.Base64;
import com.cytavex.tools.security.utils.CUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public class HSSDownloadManager {
	/**
	 * Singleton reference, assigned by the first initialize call; getInstance returns null until
	 * then.
	 */
	private static HSSDownloadManager instance = null;
	
	/**
	 * set to true while the downloads are being saved to disk
	 */
	static boolean saving = false;
	
	/**
	 * timestamp of the last time the downloads were saved to disk
	 */
	static long lastSaveTime = 0;
	
	/**
	 * set to true while the downloads are being launched
	 */
	static boolean launching = false;
	
	/**
	 * all the downloads, by ID
	 */
	private HashMap<Long, HSSDownload> downloads = null;
	
	/**
	 * maps the ongoing HTTP requests with the corresponding download
	 */
	private HashMap<Integer, HSSDownloadRequest> mainRequests = new HashMap<Integer, HSSDownloadRequest>();
	
	/**
	 * maps the ongoing HSS service requests with the corresponding download
	 */
	private HashMap<Integer, HSSDownloadRequest> serviceRequests = new HashMap<Integer, HSSDownloadRequest>();
	
	
	/**
	 * contains all the downloads which are running
	 */
	private List<HSSDownload> activeDownloads = new ArrayList<HSSDownload>();
	
	/**
	 * external download listeners
	 */
	private HashMap<HSSDownloadListener, HSSDownloadListener> downloadListeners = new HashMap<HSSDownloadListener, HSSDownloadListener>();
	
	/**
	 * external download license listeners
	 */
	private HashMap<HSSDownloadLicenseListener, HSSDownloadLicenseListener> licenseListeners = new HashMap<HSSDownloadLicenseListener, HSSDownloadLicenseListener>();
	
	/**
	 * The thread in which events will be handled
	 */
	private Thread workerThread = null;
	
	/**
	 * handler used to synchronize access to the HSS downloads states
	 */
	private volatile Handler handler = null;
	
	/**
	 * Computes the estimated time before completion
	 */
	private ETATool etaTool = new ETATool();
	
	/**
	 * The request manager used to send HSS service requests
	 */
	private HSSRequestManager requestManager = null;
	
	/**
	 * The request manager used to download files
	 */
	private RequestManager downloadRequestManager = null;
	
	/**
	 * security manager, used for the key exchange and the fingerprint
	 */
	private SecurityManager keyManager = null;
	
	/**
	 * used to know if the DRM libraries are available
	 */
	private HSSLibraryManager libraryManager = null;
	
	/**
	 * the agent instance we should report to for out request status changes
	 */
	private HSSAgent agent = null;
	
	/**
	 * The ID of the next download to be created
	 */
	private long nextDownloadId = 0;
	
	/**
	 * stats manager
	 */
	private HSSStatsManager statsManager = null;
	
	/**
	 * file containing the list of the current downloads
	 */
	private static final String DOWNLOADS_FILE = "hss_downloads_file";
	
	/**
	 * false while the active downloads are being restarted
	 */
	private boolean activated = true;
	
	/**
	 * true if the downloads have been loaded
	 */
	private boolean loaded = false;
	
	/**
	 * Consulted only for downloads without a token: when a main, slice or license URL has been
	 * flagged as consumed, it supplies a replacement URL for the download ID, and the step clears
	 * the consumed flag.
	 */
	private HSSExternalDownloadHandler externalDownloadHandler = null;
	
	/**
	 * for each download, a list of the segments to be downloaded
	 */
	private HashMap<Long, ArrayList<FileRecord>> segmentQueues = new HashMap<Long, ArrayList<FileRecord>>();
	
	/**
	 * for each download, the HTTP settings used to download the files
	 */
	private HashMap<Long, HSSDownloadRequestSettings> segmentRequestSettings = new HashMap<Long, HSSDownloadRequestSettings>();
	
	/**
	 * the maximum amount of segments which can be downloaded in parallel for one download
	 */
	private int maxPendingSegments = 6;
	
	/**
	 * network constraints used when a download does not specify its own
	 */
	private int defaultNetworkConstraints = HSSConstraintsChecker.CONSTRAINT_ALLOW_ALL;
	
	/**
	 * the thread pool executor used to execute background tasks
	 */
	private ThreadPoolExecutor executor = null;
	
	/**
	 * Orders downloads by ascending ID, so getAllDownloads and every list derived from it come
	 * back in creation order.
	 */
	private Comparator<HSSDownload> idComparator = new Comparator<HSSDownload>() {
		@Override
		public int compare(HSSDownload lhs, HSSDownload rhs) {
			// Subtracting the IDs gives a negative value when lhs is older: for IDs 3 and 7 it
			// returns -4, so ID 3 sorts first.
			return (int) (lhs.getId() - rhs.getId());
		}
	};
	
	/**
	 * Handler for fingerprint/public key exchange
	 */
	private FingerprintListener fingerprintListener = new FingerprintListener();
	
	/**
	 * Registered with the library manager when PlayReady libraries are missing, so that active
	 * PlayReady downloads are relaunched or failed once the libraries' status changes.
	 */
	private LibraryStatusHandler libraryStatusListener = new LibraryStatusHandler();
	
	/**
	 * Receives completions and errors of HSS service requests (play, replay, report) and resolves
	 * them through serviceRequests.
	 */
	private HSSRequestCallback hssRequestCallback = new HSSRequestCallback();
	
	/**
	 * Receives progress, redirection and state events for every request of the shared
	 * RequestManager; events whose ID is not in mainRequests are ignored.
	 */
	private RequestEventListener requestEventListener = new RequestEventListener();
	
	/**
	 * Wires the singletons this class depends on and registers its listeners. It creates a
	 * ThreadPoolExecutor with core size 1 and an unbounded queue; such a pool does not grow past
	 * its core size, so executor tasks run one at a time in submission order. It then starts the
	 * worker thread and blocks until that thread's handler exists, and finally posts message 102
	 * so the saved downloads load on the worker thread.
	 */
	private HSSDownloadManager(Context context, HSSAgent agent){
		this.context = context;
		this.agent = agent;
		
		// get the request manager
		this.downloadRequestManager = RequestManager.getInstance();
		// Because the RequestManager is shared, these three registrations deliver events for
		// requests issued by other components too; each RequestEventListener callback filters them
		// by looking the ID up in mainRequests.
		this.downloadRequestManager.registerProgressListener(requestEventListener);
		this.downloadRequestManager.registerRedirectionListener(requestEventListener);
		this.downloadRequestManager.registerStateChangeListener(requestEventListener);
		
		
		// get the HSS request manager
		this.requestManager = HSSRequestManager.getInstance();
		
		// the callback for the HSS service requests
		this.requestManager.registerListener(hssRequestCallback);
		
		// the security manager
		this.keyManager = SecurityManager.getInstance();
		
		this.statsManager = HSSStatsManager.getInstance();
		
		this.libraryManager = HSSLibraryManager.getInstance();
		
		// default network constraints from the agent params
		this.defaultNetworkConstraints = this.agent.getParams().defaultNetworkConstraints;
		
		// create the executor
		this.executor = new ThreadPoolExecutor(1, 5, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
		
		// add our fingerprint listener
		keyManager.addListener(fingerprintListener);
		
		// initialize the worker thread
		workerThread = new Thread("HSS Downloads Thread"){
			// The worker thread prepares a Looper before creating the Handler, so the handler is
			// bound to this thread and every message below runs here, one at a time.
			@Override
			public void run(){
				// make the thread an active thread on the calling thread
				Looper.prepare();
	
				// create the handler to synchronise downloads state changes
				handler = new Handler(){
					@Override
					public void handleMessage(Message msg){
						// Message codes: 100 deletes a removed download's files and licenses, 101
						// launches downloads, 102 loads and restores from disk, 104 updates the
						// listening hint, 105 runs a download step, 106 saves, 107 emits a
						// deferred progress event, and 108 clears connection errors.
						switch(msg.what){
						// Posted by scheduleDelete 300 ms after the download was removed from the
						// map; the REMOVED state is set only after the folder and licenses are
						// gone.
						case 100:
							{
								HSSDownload d = (HSSDownload)msg.obj;
								
								HSSLog.e("HSSDownloadManager", "actually deleting downloaded files for download " + d.getId());
								
								// remove the files
								FileUtils.deleteDir(ensureDownloadFolder(d));
								
								try{
									// Licenses are deleted only when all DRM libraries are
									// present, the DRM agent can be made ready, and the download
									// has rights with a content ID; any exception here is logged,
									// so the REMOVED event still follows.
									if(HSSLibraryManager.getInstance().hasAllLibs() && agent.getDrmHandler().ensureAgentReady()
											&& d.getRights() != null && d.getRights().getContentId() != null){
										agent.getDrmHandler().deleteLicenses(d.getRights().getContentId());
									}
								}
								catch(Exception e){  e.printStackTrace();  }
								
								// notify we are removed
								HSSLog.e("HSSDownloadManager", "sending removed event for download " + d.getId());
								// setDownloadState always proceeds for REMOVED, even if the state
								// already matches, so listeners are notified.
								setDownloadState(d, HSSDownloadState.REMOVED);
							}
							break;
							
						// Runs launchDownloads on the worker thread rather than on the executor
						// used by scheduleLaunch.
						case 101:
							launchDownloads();
							break;
						
						// Loading, restoring and receiver updates run in this order:
						// restoreDownloads needs the map that loadDownloads creates, and
						// updateReceiversState counts the restored unfinished downloads.
						case 102:
							try{
								// load downloads from disk
								HSSLog.d("HSSDownloadManager", "will load downloads");
								loadDownloads();
								
								// wait for downloads to be loaded, to start them
								restoreDownloads();
								
								// we should enable/disable the broadcast receivers
								updateReceiversState();
								
								HSSLog.d("HSSDownloadManager", "downloads loaded properly");
							}
							catch(Exception e){
								HSSLog.e("HSSDownloadManager", "exception when loading downloads");
								e.printStackTrace();
							}
							// Set even when loading threw, so waitForLoad callers stop polling
							// instead of blocking forever.
							loaded = true;
							break;
							
						// message used to update the state of the listeners (whether they should keep playing)
						case 104:
							// we tell the application if it should keep playing or not
							if(context instanceof HSSApplication){
								// Posted 2 s after a download leaves RUNNING; the application is
								// told to stop listening only if no download is active by then.
								if(activeDownloads.size() == 0)
									((HSSApplication)context).hintOnListeningToDownloads(false);
							}
							break;
							
						// An exception during the step becomes an error of type 5 on the download
						// instead of stopping the looper.
						case 105:
							try{launchDownloadStep((HSSDownload)msg.obj);}
							catch(Exception e){
								e.printStackTrace();
								setDownloadError((HSSDownload)msg.obj, new HSSDownloadError(5, "Unhandled exception: " + e.getMessage()));
							}
							break;
							
						// Sent by scheduleUpdate; earlier pending 106 messages are removed before
						// sending, so bursts of changes collapse into one save.
						case 106:
							saveDownloads();
							break;
							
						// Posted by launchPendingSegments when a progress event comes less than
						// 500 ms after the previous one; it delivers the latest values once the
						// delay has passed.
						case 107:
							{
								// download progress changed
								HSSDownload download = (HSSDownload)msg.obj;
								// Updating the timestamp here restarts the 500 ms throttle window
								// that launchPendingSegments checks.
								download.lastProgressUpdate = System.currentTimeMillis();
								for(HSSDownloadListener l : getDownloadListeners())
									l.onDownloadProgressChanged(download, download.getBytesDownloaded(), download.getSize(), download.getPercentComplete());
							}
							break;
							
						// Posted 2 s after a connection change; it clears only errors of type 1,
						// the generic network type produced in handleRequestError.
						case 108:
							{
								// resets the connection errors for unfinished downloads
								ArrayList<HSSDownload> unfinished = getUnfinishedDownloads();
								for(HSSDownload d : unfinished){
									try{
										// Errors of other types, such as disk (3) or space (2),
										// stay until recheckFileErrors or a reset clears them.
										if(d.getError() != null && d.getError().type == 1)
											setDownloadError(d, null);
									}
									catch(Exception e){}
								}
							}
							break;
							
						default:
							break;
						}
					}
				};
				
				// Wakes the constructor, which waits on the same monitor, once handler is
				// assigned; handler is volatile so the constructor sees the new value.
				synchronized (workerThread) {
					workerThread.notify();
				}
				// Blocks for the life of the process, dispatching messages to handleMessage.
				Looper.loop();
			}
		};
		
		// A daemon thread does not keep the JVM alive on its own.
		workerThread.setDaemon(true);
		
		// The start-then-wait pair guarantees that handler is non-null before the constructor
		// sends message 102 and before any public method posts to it.
		synchronized(workerThread){
			try{
				workerThread.start();
				workerThread.wait();
			}
			catch(InterruptedException e){  e.printStackTrace();  }
		}
		
		// do load downloads
		handler.sendEmptyMessage(102);
	}

	/**
	 * Returns null until initialize has run.
	 */
	static HSSDownloadManager getInstance(){  return instance;  }
	
	/**
	 * Only the first call creates the manager; later calls ignore their arguments.
	 */
	static void initialize(Context c, HSSAgent agent){
		if(instance == null)
			instance = new HSSDownloadManager(c, agent);
	}
	
	/**
	 * Creates a download from direct URLs. It marks init as done, because no play request is
	 * needed to learn the URLs, and it persists the download before listeners hear about it. It
	 * returns the new ID, which is never reused because nextDownloadId is saved with the map.
	 */
	private long addDownloadInternal(final String mainUrl, final String licenseUrl, 
			final String licenseCustomData, final String sliceUrl, final int constraints, final boolean paused, String extraFileUrl){
		waitForLoad();
		HSSDownload download  = new HSSDownload();
		download.setId(nextDownloadId ++);
		download.setNetworkConstraints(constraints);
		download.setMainUrl(mainUrl);
		download.setLicenseUrl(licenseUrl);
		download.setLicenseCustomData(licenseCustomData);
		download.setSliceUrl(sliceUrl);
		download.setExtraFileUrl(extraFileUrl);
		download.setNetworkConstraints(constraints);
		// Runs before INIT_DONE is set, so the fragmentation type is known before the first step
		// chooses a path.
		detectFragmentation(download);
		download.setProperty(HSSDownload.HSSDOWNLOAD_FLAG_INIT_DONE);
		if(paused)
			download.setState(HSSDownloadState.PAUSED);

		download.setAddedDate(System.currentTimeMillis());
		// The priority is the added time in whole seconds: added at 12,345,678 ms gives priority
		// 12,345. Lower values sort first, so older downloads take precedence in launchDownloads.
		download.setPriority((int)(download.getAddedDate()/1000));

		// Writes to the map are guarded by the map's own monitor, matching the readers in
		// getAllDownloads and saveDownloads.
		synchronized(downloads){
			downloads.put(download.getId(), download);
		}
		
		scheduleUpdate();

		// A count of exactly 1 means this is the only unfinished download, so the broadcast
		// receivers, which may have been disabled, are turned back on.
		if(getUnfinishedDownloadsCount() == 1)
			updateReceiversState();

		// Status listeners get STATUS_INIT even for a paused download; launching is skipped only
		// when paused is true.
		setDownloadStatus(download, HSSDownloadStatus.STATUS_INIT);
		if(!paused)
			scheduleLaunch();

		HSSLog.d("HSSDownloadManager", "download url: " + download.getMainUrl());
		HSSLog.d("HSSDownloadManager", "download license url: " + download.getLicenseUrl());
		HSSLog.d("HSSDownloadManager", "download custom data: " + (download.getLicenseCustomData() != null ? "set" : "none"));
		HSSLog.d("HSSDownloadManager", "added download with id " + download.getId() + " in state: " + download.getState().toString());

		return download.getId();
	}
	
	/**
	 * Same as the direct-URL form without a slice; the extra file is fetched alongside the media,
	 * and playback waits for EXTRA_FILE_DONE.
	 */
	public long addDownloadWithExternalSubtitles(final String mainUrl, final String licenseUrl, 
			final String licenseCustomData, final String extraFileUrl, final int constraints, final boolean paused){
		return addDownloadInternal(mainUrl, licenseUrl, licenseCustomData, null, constraints, paused, extraFileUrl);
	}
	
	public long addDownload(final String mainUrl, final String licenseUrl, 
			final String licenseCustomData, final String sliceUrl, final int constraints, final boolean paused){
		return addDownloadInternal(mainUrl, licenseUrl, licenseCustomData, sliceUrl, constraints, paused, null);
	}
	
	/**
	 * Token-based download: INIT_DONE is not set, so the first step sends a play request and the
	 * response supplies the URLs; fragmentation is detected only then, in the RequestTypePlay
	 * branch of handleRequestComplete.
	 */
	public long addDownload(final String token, final String tokenMode, final int constraints, final boolean paused){
		waitForLoad();
		HSSDownload download  = new HSSDownload();
		download.setId(nextDownloadId ++);
		download.setNetworkConstraints(constraints);
		download.setToken(token);
		download.setTokenMode(tokenMode);

		download.setAddedDate(System.currentTimeMillis());
		download.setPriority((int)(download.getAddedDate()/1000));

		if(paused)
			download.setState(HSSDownloadState.PAUSED);

		synchronized(downloads){
			downloads.put(download.getId(), download);
		}

		scheduleUpdate();

		if(getUnfinishedDownloadsCount() == 1)
			updateReceiversState();

		if(!paused)
			scheduleLaunch();

		return download.getId();
	}

	/**
	 * Sets the fragmentation type from the upper-cased main URL. The checks run in order (HLS,
	 * then Smooth Streaming, then Dash) and the first match wins. A null URL leaves the download
	 * unchanged.
	 */
	private static void detectFragmentation(HSSDownload download){
		String str = download.getMainUrl();
		if(str == null)
			return;
		
		if(str.toUpperCase().contains("")){
			// HLS
			download.setFragmentationType(HSSDownload.FRAGMENTATION_TYPE_HLS);
		}
		else if(str.toUpperCase().contains("/MANIFEST") && !str.toUpperCase().contains("")){
			// Smooth Streaming
			download.setFragmentationType(HSSDownload.FRAGMENTATION_TYPE_SSM);
		}
		else if(str.toUpperCase().contains("")){
			// Dash
			download.setFragmentationType(HSSDownload.FRAGMENTATION_TYPE_DASH);
		}
		else{
			// A URL matching no format is fragmented manually by byte ranges, unless the download
			// is sliced; in that case the whole main file is downloaded instead.
			if(!download.hasProperty(HSSDownload.HSSDOWNLOAD_FLAG_SLICED)){
				// manual fragmentation
				download.setFragmentationType(HSSDownload.FRAGMENTATION_TYPE_MANUAL);
			}
			else{
				// no fragmentation
				download.setProperty(HSSDownload.HSSDOWNLOAD_FLAG_MAIN_REQUIRED);
			}
		}
	}

	/**
	 * Replaces any earlier handler; passing null disables URL renewal for downloads without a
	 * token.
	 */
	public void setExternalDownloadHandler(HSSExternalDownloadHandler h){
		externalDownloadHandler = h;
	}

	/**
	 * Runs launchDownloads on the executor, so callers such as setDownloadState never re-enter it
	 * on their own stack.
	 */
	private void scheduleLaunch(){
		executor.execute(new Runnable(){
			@Override
			public void run(){
				launchDownloads();
			}
		});
	}

	
	
	/**
	 * Does not wait for loading, and reads the map without locking; it returns null for unknown
	 * IDs.
	 */
	public HSSDownload getDownload(long id){
		return downloads.get(id);
	}
	
	/**
	 * Calls ensureDownloadFolder, so asking for a path can create the download folder and save the
	 * downloads.
	 */
	private String getSlicePath(HSSDownload d){
		return joinPath(ensureDownloadFolder(d), "");
	}
	
	/**
	 * The playable file lives inside the per-download folder returned by ensureDownloadFolder.
	 */
	final String getDownloadFilePath(HSSDownload download){
		return joinPath(ensureDownloadFolder(download), "");
	}
	
	/**
	 * Same folder as getDownloadFilePath; ensureDownloadFolder assigns and creates it on first
	 * use.
	 */
	final String getDownloadFilePathCopy(HSSDownload download){
		return joinPath(ensureDownloadFolder(download), "");
	}
	
	/**
	 * Finds the sliced download whose file path matches, ignoring case, and returns its decrypted
	 * slice. Non-sliced downloads are skipped, and the result is null when nothing matches.
	 */
	private byte[] getPieceDataForDownloadAtPath(String path){
		byte[] data = null;
		ArrayList<HSSDownload> downloads = getAllDownloads();
		
		HSSLog.d("HSSDownloadManager", "in get piece data for download at path : " + (path != null ? path : "no path"));
		
		for(HSSDownload d : downloads){
			if(d.hasProperty(HSSDownload.HSSDOWNLOAD_FLAG_SLICED)){
				if(path.equalsIgnoreCase(getDownloadFilePath(d))){
					HSSLog.d("HSSDownloadManager", "found matching download");
					data = readSliceData(getSlicePath(d));
					
					HSSLog.d("HSSDownloadManager", "download was sliced, do we have a piece ? " + (data != null ? "yes" : ""));
					break;
				}
			}
		}
		return data;
	}
	
	/**
	 * Decodes the slice file with the SecurityManager's secret key and init vector; the
	 * RequestTypeSlice handler treats a null result as an invalid slice.
	 */
	private static byte[] readSliceData(String path){
		return CUtils.decodeFileToBytes(SecurityManager.getInstance().getSecretKey(), SecurityManager.getInstance().getInitVector(), path);
	}

	/**
	 * Returns the size of the download whose file path equals path exactly, or 0 when none
	 * matches.
	 */
	private long getFileSizeForDownloadAtPath(String path){
		long ret = 0;
		
		// copy the downloads collection
		ArrayList<HSSDownload> ds = null;
		synchronized(this){
			ds = new ArrayList<HSSDownload>(downloads.values());
		}
		
		for(HSSDownload d : ds){
			String p = getDownloadFilePath(d);
			if(p != null && p.equals(path)){
				
				HSSLog.d("HSSDownloadManager", "getting size for download to play : " + d.getSize() + " and downloaded : " + d.getBytesDownloaded());
				
				// Prefers the announced size, then bytes downloaded, then the file length on disk:
				// size 0 with 4,096 bytes downloaded gives 4,096.
				long s = d.getSize() == 0 ? d.getBytesDownloaded() : d.getSize();
				if(s == 0){
					// this should not happen, we have no size
					s = new File(p).length();
				}
				
				ret = s;
				break;
			}
		}
		
		return ret;
	}
	
	/**
	 * Waits until the worker thread has loaded the saved downloads, unless called from it.
	 */
	private void waitForLoad(){
		// The worker thread is exempt because it performs the loading itself; waiting there would
		// never end. Other threads poll once per second.
		while(!loaded && Thread.currentThread() != workerThread){
			try{  Thread.sleep(1000); }
			catch(InterruptedException e){  e.printStackTrace();  }
		}
	}
	
	/**
	 * Snapshots the map under its lock and sorts the copy by ID, so callers can iterate while the
	 * map changes.
	 */
	public ArrayList<HSSDownload> getAllDownloads(){
		waitForLoad();
		
		ArrayList<HSSDownload> ret;
		synchronized(downloads){
			ret = new ArrayList<HSSDownload>(downloads.values());
		}
		Collections.sort(ret, idComparator);
		return ret;
	}
	
	/**
	 * Keeps PAUSED, WAITING and RUNNING downloads; DONE, REMOVED and REMOVING are filtered out.
	 */
	public ArrayList<HSSDownload> getUnfinishedDownloads(){
		ArrayList<HSSDownload> ret = getAllDownloads();
		Iterator<HSSDownload> iter = ret.iterator();
		while(iter.hasNext()){
			HSSDownloadState s = iter.next().getState();
			if(s == HSSDownloadState.DONE || s == HSSDownloadState.REMOVED || s == HSSDownloadState.REMOVING){
				iter.remove();
			}
		}
		return ret;
	}
	
	/**
	 * Same filter as getUnfinishedDownloads, then sorted by ascending priority, so older downloads
	 * come first in launchDownloads.
	 */
	public ArrayList<HSSDownload> getUnfinishedDownloadsPrioritySorted(){
		ArrayList<HSSDownload> ret = getAllDownloads();
		Iterator<HSSDownload> iter = ret.iterator();
		while(iter.hasNext()){
			HSSDownloadState s = iter.next().getState();
			if(s == HSSDownloadState.DONE || s == HSSDownloadState.REMOVED || s == HSSDownloadState.REMOVING){
				iter.remove();
			}
		}
		Collections.sort(ret, new Comparator<HSSDownload>() {
			@Override
			public int compare(HSSDownload lhs, HSSDownload rhs) {
				// Priorities are added times in seconds: 100 and 250 give -150, so the one with
				// 100 comes first.
				return lhs.getPriority() - rhs.getPriority();
			}
		});
		return ret;
	}
	
	/**
	 * Keeps only DONE downloads; through getAllDownloads it waits for loading.
	 */
	public ArrayList<HSSDownload> getCompletedDownloads(){
		ArrayList<HSSDownload> ret = getAllDownloads();
		Iterator<HSSDownload> iter = ret.iterator();
		while(iter.hasNext()){
			if(iter.next().getState() != HSSDownloadState.DONE){
				iter.remove();
			}
		}
		return ret;
	}
	
	/**
	 * Unlike the list getters, this count does not wait for loading and counts downloads in any
	 * state.
	 */
	public int getDownloadsCount(){  
		synchronized(downloads){
			return downloads.size(); 
		}
	}
	
	public int getCompletedDownloadsCount(){
		return getCompletedDownloads().size();
	}
	
	public int getUnfinishedDownloadsCount(){
		return getUnfinishedDownloads().size();
	}
	
	/**
	 * Keying the map by the listener itself makes it a set: registering the same listener twice
	 * keeps one entry.
	 */
	public void registerDownloadListener(HSSDownloadListener listener){
		synchronized(downloadListeners){
			downloadListeners.put(listener, listener);
		}
	}
	
	public void registerDownloadLicenseListener(HSSDownloadLicenseListener listener){
		synchronized (licenseListeners) {
			licenseListeners.put(listener, listener);
		}
	}
	
	public void unregisterDownloadListener(HSSDownloadListener listener){
		synchronized(downloadListeners){
			downloadListeners.remove(listener);
		}
	}
	
	public void unregisterDownloadLicenseListener(HSSDownloadLicenseListener listener){
		synchronized (licenseListeners) {
			licenseListeners.remove(listener);
		}
	}
	
	/**
	 * If the last save was more than 2 s ago, a save runs at once; otherwise it is delayed 1 s.
	 * For example, saves requested 500 ms and 800 ms after the last one both end up as a single
	 * message 106 fired 1 s after the second request.
	 */
	final void scheduleUpdate(){
		if(lastSaveTime + 2000 < System.currentTimeMillis()){
			handler.removeMessages(106);
			handler.sendEmptyMessage(106);
		}
		else{
			handler.removeMessages(106);
			handler.sendEmptyMessageDelayed(106, 1000);
		}
	}
	
	/**
	 * Skipped until loading has finished, so an empty map cannot overwrite the saved file.
	 */
	final void saveDownloads(){
		if(!loaded)
			return;
		
		// prevent simultaneous saves
		synchronized(this){
			if(saving)
				return;
			saving = true;
		}
		
		lastSaveTime = System.currentTimeMillis();
		ObjectOutputStream oos = null;
		try{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			oos = new ObjectOutputStream(bos);
			
			// Serializing under the map's lock keeps writers from changing the map mid-stream.
			synchronized(downloads){
				oos.writeObject(downloads);
			}
			
			// The ID counter is written after the map; loadDownloads reads both back in the same
			// order.
			oos.writeLong(nextDownloadId);
			oos.flush();
			
			// The serialized bytes go through CryptoManager under a fixed name, so only
			// CryptoManager.loadFile can read them back.
			CryptoManager.getInstance().saveFile(bos.toByteArray(), DOWNLOADS_FILE);
			oos.close();
		}
		catch(Exception e){  e.printStackTrace();  }
		finally{
			saving = false;
			if(oos != null){
				try{oos.close();}
				catch(Exception e){  e.printStackTrace();  }
			}
		}
	}
	
	@SuppressWarnings("unchecked")
    private synchronized void loadDownloads(){
		CryptoManager cm = CryptoManager.getInstance();
		if(cm != null){
			if(cm.hasEncryptedFile(DOWNLOADS_FILE)){
				byte[] b = cm.loadFile(DOWNLOADS_FILE, false);
				if(b == null)
					b = cm.loadFile(DOWNLOADS_FILE, true);
				
				if(b != null){
					ObjectInputStream ois = null;
					try{
						ois = new ObjectInputStream(new ByteArrayInputStream(b));
						downloads = (HashMap<Long, HSSDownload>)ois.readObject();
						nextDownloadId = ois.readLong();
						ois.close();
					}
					catch(Exception e){
						e.printStackTrace();
						if(SecurityManager.getInstance() != null)
							SecurityManager.getInstance().reportSecurityEvent(3, "HSSDownloadManager could not load its downloads");
					}
					finally{
						if(ois != null){
							try{ois.close();}
							catch(Exception e){  e.printStackTrace();  }
						}
					}
				}
			}
			if(downloads == null){
				downloads = new HashMap<Long, HSSDownload>();
				nextDownloadId = 0;
			}
		}
	}
	
	private synchronized void restoreDownloads(){
		// Set before the loop because scheduleDelete does nothing unless loaded is true, and
		// REMOVING downloads are deleted below.
		loaded = true;
		for(HSSDownload d : new ArrayList<HSSDownload>(downloads.values())){
			// The current and failure flags describe requests from the previous run, which no
			// longer exist, so they are cleared.
			d.clearCurrents();
			d.clearFails();
			
			// A download saved as RUNNING becomes WAITING; the old state was RUNNING, so
			// interruptDownload runs and launchDownloads can start it again.
			if(d.getState() == HSSDownloadState.RUNNING){
				setDownloadState(d, HSSDownloadState.WAITING);
			}
			else if(d.getState() == HSSDownloadState.REMOVING){
				scheduleDelete(d);
			}
		}
		if(agent.getParams().autoDeleteExpired)
			autoDeleteExpired();
		resetAllDownloadErrors();
	}
	
	/**
	 * Expired protected downloads are collected first and moved to REMOVING afterwards; doing it
	 * during iteration would fail, because scheduleDelete removes entries from the same map.
	 */
	private synchronized void autoDeleteExpired(){
		if(downloads != null){
			ArrayList<HSSDownload> toDelete = new ArrayList<HSSDownload>();
			for(HSSDownload d : downloads.values()){
				if(d.isProtected() && d.getRights() != null){
					if(!d.getRights().isValid()){
						HSSLog.e("HSSDownloadManager", "deleting expired download : " + d.getId());
						toDelete.add(d);
					}
				}
			}
			for(HSSDownload d : toDelete){
				setDownloadState(d, HSSDownloadState.REMOVING);
			}
		}
	}

	/**
	 * Ignored before loading. The change is posted to the worker thread, and downloads that are
	 * missing, DONE, REMOVING or already PAUSED are left unchanged.
	 */
	public void pauseDownload(final long id){
		if(!loaded){
			return;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				HSSDownload d = getDownload(id);
				if(d == null)
					HSSLog.e("HSSDownloadManager", "trying to pause a download which does not exist");
				if(d == null || d.getState() == HSSDownloadState.DONE || d.getState() == HSSDownloadState.REMOVING || d.getState() == HSSDownloadState.PAUSED){
					return;
				}
				HSSLog.d("HSSDownloadManager", "will change download state to paused");
				setDownloadState(d, HSSDownloadState.PAUSED);
			}
		});
	}
	
	/**
	 * Only a PAUSED download moves to WAITING; launchDownloads then decides whether it runs.
	 */
	public void unpauseDownload(final long id){
		if(!loaded){
			return;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				HSSDownload d = getDownload(id);
				if(d == null)
					HSSLog.e("HSSDownloadManager", "trying to unpause a download which does not exist");
				if(d == null || d.getState() != HSSDownloadState.PAUSED){
					return;
				}
				setDownloadState(d, HSSDownloadState.WAITING);
			}
		});
		
	}
	
	/**
	 * Reads the current state on the caller's thread and posts the matching pause or unpause;
	 * scheduleLaunch runs afterwards to fill any freed slot.
	 */
	public void togglePauseForDownload(long id){
		HSSDownload d = getDownload(id);
		if(d == null){
			HSSLog.e("HSSDownloadManager", "trying to toggle pause for download which does not exist");
			return;
		}
		if(d.getState() == HSSDownloadState.PAUSED){
			unpauseDownload(d.getId());
		}
		else{
			pauseDownload(d.getId());
		}
		scheduleLaunch();
	}
	
	/**
	 * Runs on the caller's thread; setDownloadState(REMOVING) interrupts a running download and
	 * schedules the file deletion.
	 */
	public void deleteDownload(long id){
		HSSDownload d = getDownload(id);
		if(d != null)
			setDownloadState(d, HSSDownloadState.REMOVING);
		else
			HSSLog.w("HSSDownloadManager", "could not delete download " + id + ", download not found");
	}
	
	/**
	 * Posted to the worker thread; each download goes through setDownloadState(REMOVING), which
	 * removes it from the map.
	 */
	public void deleteAllDownloads(){
		handler.post(new Runnable() {
			@Override
			public void run() {
				for(HSSDownload d : getAllDownloads())
					setDownloadState(d, HSSDownloadState.REMOVING);
			}
		});
	}
	
	/**
	 * A value of 0 on the download means it has no constraints of its own, so the manager-wide
	 * default applies.
	 */
	private int getNetworkConstraintsFor(HSSDownload download){
		if(download.getNetworkConstraints() != 0){
			HSSLog.d("HSSDownloadManager", "download " + download.getId() + "(" + download.getState().toString() + ") specifies constraint " + download.getNetworkConstraints());
			return download.getNetworkConstraints();
		}
		else{
			HSSLog.d("HSSDownloadManager", "download " + download.getId() + "(" + download.getState().toString() + ") will use " + defaultNetworkConstraints + " as default constraints");
			return defaultNetworkConstraints;
		}
	}
	
	public void startDownload(long id){
		startDownload(id, true);
	}
	
	/**
	 * Starts a download right away, bypassing priority order. It refuses when the network doesn't
	 * satisfy the download's constraints. With stopNetworkBusyDownloads set and the limit reached,
	 * the first entry of activeDownloads is moved to WAITING after this one starts; with a limit
	 * of 2 and A, B active, starting C leaves B and C running.
	 */
	public void startDownload(long id, boolean stopNetworkBusyDownloads){
		if(!loaded)
			return;
		
		HSSDownload d = getDownload(id);
		if(d != null){
			if(!HSSConstraintsChecker.checkConstraints(getNetworkConstraintsFor(d))){
				HSSLog.w("HSSDownloadManager", "cannot start download " + id + " now, wrong network");
				return;
			}
			
			if(d.getState() == HSSDownloadState.RUNNING)
				return;
			
			resetDownloadError(d);
			
			HSSLog.w("HSSDownloadManager", "starting download " + id + " now");
			
			HSSDownload toStop = null;
			// The download to evict is picked under the list's lock but changed after the new one
			// is RUNNING, so the active list never drops below the limit in between.
			if(stopNetworkBusyDownloads){
				synchronized (activeDownloads) {
					if(agent.getParams().maxSimultaneousDownloads > 0){
						if(activeDownloads.size() >= agent.getParams().maxSimultaneousDownloads){
							if(activeDownloads.size() > 0)
								try{  toStop = activeDownloads.get(0);  }
								catch(Exception e){}
						}
					}
				}
			}
			setDownloadState(d, HSSDownloadState.RUNNING);
			
			if(toStop != null)
				setDownloadState(toStop, HSSDownloadState.WAITING);
		}
	}
	
	private List<HSSDownloadListener> getDownloadListeners(){
		List<HSSDownloadListener> ret = null;
		synchronized (downloadListeners) {
			ret = new ArrayList<HSSDownloadListener>(downloadListeners.values());
		}
		return ret;
	}
	
	/**
	 * Post an event to handle the next step of the download on the executor
	 * @param download
	 */
	private void postLaunchStep(final HSSDownload download){
		executor.execute(new Runnable() {
			@Override
			public void run() {
				launchDownloadStep(download);
			}
		});
	}
	
	/**
	 * Central state transition. It applies the new state under the download's lock, then updates
	 * activeDownloads, interrupts requests when leaving RUNNING, schedules deletion for REMOVING,
	 * notifies listeners, saves, and triggers another launch pass. A repeated state is ignored,
	 * except REMOVING and REMOVED.
	 */
	private void setDownloadState(final HSSDownload download, final HSSDownloadState state){
		if(download == null)
			return;
		
		long a = System.currentTimeMillis();
		
		// ensure there's no race collision here
		HSSDownloadState old = HSSDownloadState.DONE;
		synchronized(download){
			// old defaults to DONE, so on an ignored transition nothing downstream sees a fake
			// RUNNING origin; REMOVING and REMOVED always pass so deletion can be retried.
			if(state != download.getState() || state == HSSDownloadState.REMOVING || state == HSSDownloadState.REMOVED){
				old = download.getState();
				download.setState(state);
			}
			else
				return;
		}
		
		HSSLog.d("HSSDownloadManager", "changing state of download " + download.getId() + "" + state);
		
		switch (state) {
		case DONE:
			setDownloadStatus(download, HSSDownloadStatus.STATUS_FINISHED);
			
			// remove
			synchronized (activeDownloads) {
				activeDownloads.remove(download);
			}
			break;
			
		// PAUSED clears the error and failures, then falls through to the shared branch of the
		// non-running states.
		case PAUSED:
			resetDownloadError(download);
		case REMOVING:
		case REMOVED:
		case WAITING:
			// we should update the current listening permission
			handler.sendEmptyMessageDelayed(104, 2000);

			// Only a download that was RUNNING has requests to cancel; going from WAITING to
			// PAUSED skips the interruption.
			if(old == HSSDownloadState.RUNNING)
				interruptDownload(download);
			break;
			
		// Adds to activeDownloads before posting the step, because launchDownloadStep returns at
		// once for a download that is not in that list.
		case RUNNING:
			// add
			synchronized (activeDownloads) {
				if(!activeDownloads.contains(download))
					activeDownloads.add(download);
			}
			// The download ID is cast to int for the ETA tool, which resets its history so the
			// estimate starts fresh.
			etaTool.initializeForId((int)download.getId());
			download.setRemainingTime(-1);
			HSSLog.d("HSSDownloadManager", "time to add to active : " + (System.currentTimeMillis() - a));
			// schedule execution
			postLaunchStep(download);
			break;

		default:
			break;
		}
		
		// schedule delete
		if(state == HSSDownloadState.REMOVING){
			
			// Counted after the state change, so the download being removed is already excluded; 0
			// lets updateReceiversState disable the receivers.
			if(getUnfinishedDownloadsCount() == 0)
				updateReceiversState();
			
			scheduleDelete(download);
		}
		else if(state == HSSDownloadState.DONE){
			
			if(getUnfinishedDownloadsCount() == 0)
				updateReceiversState();
		}

		
		// notify listeners
		for(HSSDownloadListener l : getDownloadListeners()){
			// Listeners are called on whatever thread changed the state, which may be the
			// executor, the worker or a caller.
			l.onDownloadStateChanged(download, state);
		}
		HSSLog.d("HSSDownloadManager", "time to notify listeners : " + (System.currentTimeMillis() - a));
		
		scheduleUpdate();

		// Every transition can free or need a slot, so a launch pass is queued; launchDownloads
		// ignores overlapping passes through its launching flag.
		scheduleLaunch();
	}
	
	/**
	 * Sets the status, notifies listeners synchronously, then asks for a save.
	 */
	private void setDownloadStatus(HSSDownload download, HSSDownloadStatus status){
		download.setStatus(status);

		for(HSSDownloadListener l : getDownloadListeners()){
			l.onDownloadStatusChanged(download, download.getStatus());
		}
		
		scheduleUpdate();
	}
	
	/**
	 * Called when a download step failed because of a certain error
	 * @param download The download which has failed
	 * @param fail the operation which failed
	 * @param type the error type
	 * @param details the error details
	 */
	private void addFailure(final HSSDownload download, final long fail, int type, final Object details){
		// Records a failed step. It clears the matching current flag first so the step can be
		// retried. When the device is offline, a type 1 failure only moves the download to
		// WAITING, without counting. Otherwise the failure is counted: below 3 the step is
		// re-posted, and at 3 an error is set. License failures first try the next protection
		// type, and their counter restarts for each type.
		HSSLog.e("HSSDownloadManager", "add fail for download " + download.getId() + " of type " + fail + " error " + type + " detail: " + details);
		synchronized (download) {
			// Without clearing the current flag, launchDownloadStep would treat the request as
			// still in flight and never retry it.
			switch((int)fail){
			case (int)HSSDownload.FAILED_SLICE:
				download.clearCurrent(HSSDownload.HSSDOWNLOAD_CURRENT_SLICE);
				break;
			case (int)HSSDownload.FAILED_MAIN:
				download.clearCurrent(HSSDownload.HSSDOWNLOAD_CURRENT_MAIN);
				break;
			case (int)HSSDownload.FAILED_LICENSE:
				download.clearCurrent(HSSDownload.HSSDOWNLOAD_CURRENT_PROTECTION);
				break;
			case (int)HSSDownload.FAILED_PLAY:
				download.clearCurrent(HSSDownload.HSSDOWNLOAD_CURRENT_INIT);
				break;
			case (int)HSSDownload.FAILED_FRAG_LIST:
				download.clearCurrent(HSSDownload.HSSDOWNLOAD_CURRENT_FRAGMENT_LIST);
				break;
			case (int)HSSDownload.FAILED_SEGMENT:
				download.clearCurrent(HSSDownload.HSSDOWNLOAD_CURRENT_FRAGMENTS);
				break;
			case (int)HSSDownload.FAILED_EXTRA_FILE:
				download.clearCurrent(HSSDownload.HSSDOWNLOAD_CURRENT_EXTRA_FILE);
				break;

			default:
				break;
			}
		}
		
		// for network errors, we set the download as waiting
		if(type == 1 && !HSSConnectionManager.getInstance().isConnected())
			setDownloadState(download, HSSDownloadState.WAITING);
		else{
			// The third failure of the same kind is the limit: counts 1 and 2 re-post the step,
			// count 3 ends in an error or a protection switch.
			download.addFail(fail);
			if(download.failedCount(fail) >= 3){
				// before sending an error, check if there are remaining protection agents 
				if(fail == HSSDownload.FAILED_LICENSE){
					// With protections [PlayReady, Widevine], three PlayReady failures move the
					// index to 1 and reset the counter; three Widevine failures make the index 2,
					// which equals the count, so it resets to 0 and the error is set.
					download.curProtectionIndex ++;
					if(download.curProtectionIndex < download.getProtectionCount()){
						// reset retries for license
						download.clearFail(HSSDownload.FAILED_LICENSE);
						postLaunchStep(download);
						return;
					}
					else{
						// reset current protection index
						download.curProtectionIndex = 0;
					}
				}
				setDownloadError(download, new HSSDownloadError(type, details));
			}
			else{
				// schedule execution
				postLaunchStep(download);
			}
		}
	}
	
	/**
	 * Sets or clears the error and tells listeners. A new error on a running or active download
	 * moves it to WAITING. Clearing an error (null) queues a launch pass, since launchDownloads
	 * skips downloads that have errors.
	 */
	private void setDownloadError(final HSSDownload download, HSSDownloadError error){
		download.setError(error);
		
		// Checking activeDownloads as well catches a download that is already in the active list
		// but whose state isn't RUNNING yet.
		if(error != null && (download.getState() ==  HSSDownloadState.RUNNING || activeDownloads.contains(download)))
			setDownloadState(download, HSSDownloadState.WAITING);
		else if(error == null){
			scheduleLaunch();
		}
		
		for(HSSDownloadListener l : getDownloadListeners())
			l.onDownloadErrorChanged(download, error);
	}
	
	@SuppressWarnings("unchecked")
	private void interruptDownload(HSSDownload download){
		long a = System.currentTimeMillis();
		
		synchronized (activeDownloads) {
			activeDownloads.remove(download);
		}
		
		download.clearCurrents();
		
		HSSLog.d("HSSDownloadManager", "interrupt 1: " + (System.currentTimeMillis() - a));
		
		// cancel current main file request
		HashMap<Integer, HSSDownloadRequest> mains;
		// The maps are cloned under their locks so cancellation can iterate while callbacks remove
		// entries.
		synchronized(mainRequests){ mains = (HashMap<Integer, HSSDownloadRequest>)mainRequests.clone(); }
		for(int id : mains.keySet()){
			HSSDownloadRequest r = mains.get(id);
			if(r != null && r.download.equals(download)){
				mainRequests.remove(id);
				// The cancellation arrives as a CANCELLED error, which onRequestError ignores; the
				// mapping is removed here first.
				downloadRequestManager.cancelRequest(id, false, true);
			}
		}
		
		HSSLog.d("HSSDownloadManager", "interrupt 2: " + (System.currentTimeMillis() - a));
		
		// forget the current HSS service requests
		HashMap<Integer, HSSDownloadRequest> hssRequests;
		synchronized(serviceRequests){ hssRequests = (HashMap<Integer, HSSDownloadRequest>)serviceRequests.clone(); }
		for(int id : hssRequests.keySet()){
			HSSDownloadRequest r = hssRequests.get(id);
			if(r.download.equals(download)){
				// Service requests are not cancelled; removing the mapping makes their late
				// responses miss in HSSRequestCallback and get dropped.
				serviceRequests.remove(id);
			}
		}
		
		HSSLog.d("HSSDownloadManager", "interrupt 3: " + (System.currentTimeMillis() - a));
		
		// mark the queued segments as not pending
		synchronized(segmentQueues){
			// complete is the record's requested flag; setting it false lets launchPendingSegments
			// count and issue it again.
			ArrayList<FileRecord> segs = segmentQueues.get(download.getId());
			if(segs != null){
				for(FileRecord r : segs)
					r.complete = false;
			}
		}
		
		HSSLog.d("HSSDownloadManager", "interrupt 4: " + (System.currentTimeMillis() - a));
		
		HSSLog.d("HSSDownloadManager", "interrupt 5: " + (System.currentTimeMillis() - a));
	}
	
	/**
	 * Removes the download from the map at once, so lists and saves no longer include it, and
	 * defers the file deletion to message 100, 300 ms later on the worker thread. It does nothing
	 * before loading.
	 */
	private void scheduleDelete(final HSSDownload download){
		if(loaded){
			HSSLog.d("HSSDownloadManager", "do delete download");
			if(download != null){
				synchronized(downloads){
					downloads.remove(download.getId());
				}
				
				Message m = handler.obtainMessage(100, 0, 0, download);
				handler.sendMessageDelayed(m, 300);
			}
		}
	}
	
	/**
	 * Clears the errors of all the unfinished downloads
	 */
	public void resetAllDownloadErrors(){
		// Ignored before loading; exceptions are swallowed so one bad download doesn't stop the
		// rest.
		if(!loaded)
			return;
		
		try{
			ArrayList<HSSDownload> downloads = getUnfinishedDownloads();
			for(HSSDownload d : downloads){
				resetDownloadError(d);
			}
		}
		catch(Exception e){}
	}
	
	/**
	 * Checks each download folder that has been assigned. An unreadable or missing folder sets an
	 * error of type 3 with the folder path, except for downloads being removed. A readable folder
	 * clears an existing type 3 error, which queues a launch.
	 */
	public void recheckFileErrors(){
		if(!loaded)
			return;
		
		HSSLog.d("HSSDownloadManager", "recheck file errors");
		
		try{
			ArrayList<HSSDownload> downloads = getAllDownloads();
			for(HSSDownload d : downloads){
				if(d.getDownloadFolder() == null)
					continue;
				
				File f = new File(d.getDownloadFolder());
				if(!f.exists() || !f.canRead()){
					if(d.getState() != HSSDownloadState.REMOVING && d.getState() != HSSDownloadState.REMOVED){
						setDownloadError(d, new HSSDownloadError(3, d.getDownloadFolder()));
					}
				}
				else{
					if(d.getError() != null && d.getError().type == 3)
						setDownloadError(d, null);
				}
			}
		}
		catch(Exception e){}
	}
	
	/**
	 * Clears the fails and the error of the download
	 * @param d
	 */
	private void resetDownloadError(HSSDownload d){
		// Failure counters are always cleared; the error is cleared unless it is type 13, the
		// error installPlayReadyLicense sets when freshly installed rights are not valid.
		d.clearFails();

		// just reset the error
		if(d.getError() != null){
			switch(d.getError().type){
			// Clearing a type 13 error would only retry a license that was just judged invalid, so
			// it is kept.
			case 13:
				break;
				
			default:
				setDownloadError(d, null);
				break;
			}
		}
	}
	
	/**
	 * A copy under the list's lock, so callers can change states while iterating.
	 */
	private List<HSSDownload> getActiveDownloads(){
		ArrayList<HSSDownload> ret = null;
		synchronized (activeDownloads) {
			ret = new ArrayList<HSSDownload>(activeDownloads);
		}
		return ret;
	}
	
	/**
	 * Restart all the active downloads step by step.
	 */
	public void restartDownloads(){
		// activated is false while the active downloads are interrupted, so any launchDownloads
		// pass in that window returns and releases locks instead of restarting them halfway.
		HSSLog.d("HSSDownloadManager", "restart downloads");
		activated = false;
		for(HSSDownload d : getActiveDownloads()){
			// interrupt all
			interruptDownload(d);
		}
		// The interrupted downloads keep their RUNNING state but are no longer in activeDownloads,
		// so the launch pass below can start them again.
		activated = true;
		scheduleLaunch();
	}
	
	/**
	 * Saves the new priorities and runs a launch pass on the caller's thread, so a higher-priority
	 * download can take over a slot.
	 */
	public void applyDownloadPriorities(){
		scheduleUpdate();
		launchDownloads();
	}
	
	/**
	 * Fills the running slots from the unfinished downloads in priority order. It bails out when
	 * deactivated, not loaded, idle or offline, releasing connection locks in the first and third
	 * cases. The static launching flag lets only one pass run at a time.
	 */
	private void launchDownloads(){
		if(!activated){
			HSSLog.e("HSSDownloadManager", "launch : download manager not activated");
			HSSConnectionManager.getInstance().releaseLocks();
			return;
		}
		if(!loaded){
			HSSLog.e("HSSDownloadManager", "launch : downloads not loaded");
			return;
		}
		
		// With nothing left to download, the connection locks are released so the device can idle.
		if(getUnfinishedDownloadsCount() == 0){
			HSSConnectionManager.getInstance().releaseLocks();
			return;
		}
		
		if(!HSSConnectionManager.getInstance().isConnected()){
			HSSLog.d("HSSDownloadManager", "launchdownloads: offline");
			return;
		}
		
		
		// The launching flag is checked and set under this instance's lock; a pass that is already
		// running makes later callers return immediately.
		synchronized(this){
			if(launching)
				return;
			launching = true;
		}

		// A value of 0 or less means no limit: the replacement branch below is skipped and every
		// eligible WAITING download is started.
		int maxActive = agent.getParams().maxSimultaneousDownloads;

		// count the active downloads
		int nbActive = 0;
		List<HSSDownload> active = null;
		synchronized (activeDownloads) {
			active = new ArrayList<HSSDownload>(activeDownloads);
		}
		// sort active downloads:
		Collections.sort(active, new Comparator<HSSDownload>() {

			@Override
			public int compare(HSSDownload lhs, HSSDownload rhs) {
				// Sorted ascending, so the last element has the largest priority value, meaning
				// the most recently added; that is the one displaced first.
				return lhs.getPriority() - rhs.getPriority();
			}
		});
		
		nbActive = active.size();
		
		HSSLog.d("HSSDownloadManager", "launchDownloads: " + nbActive + " active downloads and max is " + maxActive);

		// get the current downloads
		ArrayList<HSSDownload> ds = getUnfinishedDownloadsPrioritySorted();

		// Downloads already in the active snapshot are skipped; the rest are considered from
		// oldest priority to newest.
		for(HSSDownload d : ds){
			if(!active.contains(d)){
				// At the limit, a candidate replaces the last active download only if its priority
				// value is lower, it has no error, and the network suits it. With limit 2, active
				// priorities 100 and 200, and candidate 150, the 200 download goes to WAITING and
				// 150 is considered.
				if(maxActive > 0 && nbActive >= maxActive){
					// there are already too many downloads launched: only a download with more priority than a running one replaces it
					if(active.size() <= 0 || d.getPriority() >= active.get(active.size() - 1).getPriority() || d.getError() != null 
							|| !HSSConstraintsChecker.checkConstraints(getNetworkConstraintsFor(d)))
						continue;
					// The displaced download is taken out of the local snapshot before
					// setDownloadState, so the comparison for the next candidate uses the new last
					// element.
					HSSDownload pausedDownload = active.get(active.size() - 1);
					active.remove(pausedDownload);
					nbActive --;
					setDownloadState(pausedDownload, HSSDownloadState.WAITING);
				}
				// Only WAITING downloads without an error start here; PAUSED downloads and
				// downloads with errors are left alone.
				if(HSSConstraintsChecker.checkConstraints(getNetworkConstraintsFor(d)) 
						&& d.getState() == HSSDownloadState.WAITING 
						&& d.getError() == null){
					active.add(d);
					HSSLog.d("HSSDownloadManager", "launching download " + d.getId());
					setDownloadState(d, HSSDownloadState.RUNNING);
					nbActive++;
				}
				else{
					HSSLog.d("HSSDownloadManager", "not launching download " + d.getId() + " now, state: " + d.getState().toString() + ", error: " + d.getError());
				}
			}
		}
		
		// The application is told to keep listening while anything is active; message 104 later
		// tells it to stop once the list is empty.
		if(context instanceof HSSApplication){
			if(activeDownloads.size() > 0){
				((HSSApplication)context).hintOnListeningToDownloads(true);
			}
		}
		
		// Connection locks are taken only when at least one download is counted as running.
		if(nbActive > 0)
			HSSConnectionManager.getInstance().acquireLocks();
		
		// Reset without the lock; a new pass can begin once this store is seen.
		launching = false;
	}

	
	/**
	 * We enable/disable wi-fi receivers
	 */
	private void updateReceiversState(){
		// we disable the broadcast receiver if there's no unfinished download
		PackageManager pm = context.getPackageManager();
		// Disables the Wi-Fi receiver when nothing is unfinished. The SD card receiver stays
		// enabled only while completed downloads exist. Any unfinished download enables both
		// receivers. DONT_KILL_APP keeps the application running during the component change.
		if(getUnfinishedDownloadsCount() == 0){
			pm.setComponentEnabledSetting(new ComponentName(context, WifiStateReceiver.class), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
			
			// we make sure there's downloads on external storage: else we disable the SDCardReceiver
			if(getCompletedDownloadsCount() == 0)
				pm.setComponentEnabledSetting(new ComponentName(context, SDCardReceiver.class), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
			else{
				pm.setComponentEnabledSetting(new ComponentName(context, SDCardReceiver.class), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
			}
		}
		else{
			pm.setComponentEnabledSetting(new ComponentName(context, WifiStateReceiver.class), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
			pm.setComponentEnabledSetting(new ComponentName(context, SDCardReceiver.class), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
		}		
	}
	
	/**
	 * The Context passed to initialize; used for the package manager, folder paths, native library
	 * checks and the application hint.
	 */
	private Context context = null;
	
	/**
	 * HLS AES needs no license fetch: when the agent allows Verimatrix and keys are not stored
	 * offline, the download is marked as protected by AES with protection done, and the step
	 * continues at once. The other cases count as license failures of type 5.
	 */
	private void launchAesLicense(final HSSDownload d){
		if(agent.isVerimatrixAllowed()){
			if(agent.getParams().storeVerimatrixKeysForDownloads){
				addFailure(d, HSSDownload.FAILED_LICENSE, 5, "offline storage of verimatrix keys is not supported");
			}
			else{
				// nothing to retrieve: we rely on the encrypted playlist 
				d.setInstalledProtectionType(HSSDownload.PROTECTION_AES);
				d.setProperty(HSSDownload.HSSDOWNLOAD_FLAG_PROTECTION_DONE);
				launchDownloadStep(d);
			}
		}
		else{
			addFailure(d, HSSDownload.FAILED_LICENSE, 5, "offline storage of HLS AES is not supported yet");
		}
	}

	/**
	 * Downloads the extra file into the download folder through mainRequests; a null folder sets a
	 * type 3 error instead of issuing the request.
	 */
	private void launchExtraFileDownload(final HSSDownload d){
		d.setCurrent(HSSDownload.HSSDOWNLOAD_CURRENT_EXTRA_FILE);
		String dest = ensureDownloadFolder(d);
		if(dest == null){
			HSSLog.e("HSSDownloadManager", "dest path is null");
			setDownloadError(d, new HSSDownloadError(3, "cannot get path for download"));
		}
		else{
			HSSDownloadRequestSettings hrs = new HSSDownloadRequestSettings(context, agent.getParams().certStoreResource, dest, true, false, false);
			HSSDownloadRequest r = new HSSDownloadRequest(HSSDownloadRequest.RequestType.RequestTypeExtraFile, d, null);
			synchronized(mainRequests){
				HashMap<String, String> headers = new HashMap<String, String>();
				HSSLog.d("HSSDownloadManager", "will download extra file to " + dest + "");
				// The request ID is stored under the mainRequests lock in the same block, so a
				// completion callback looking up the ID finds the mapping.
				int reqId = downloadRequestManager.addRequest("", d.extraFileUrl(), Request.HTTP_GET_REQUEST, null, HSSRequestCategoryHandler.CATEGORY_MOVIE, hrs, true, headers);
				mainRequests.put(reqId, r);
				HSSLog.d("HSSDownloadManager", "extra file request added with id " + reqId);
			}
		}
	}

	
	/**
	 * Fetches a Widevine offline license. A consumed license URL is renewed first, by a replay
	 * request for token downloads or through the external handler otherwise. Fragmented downloads
	 * use their first DRM header as init data. The key request runs in a Runnable that a license
	 * listener may take over.
	 */
	@SuppressLint("NewApi")
	private void launchWidevineLicense(final HSSDownload d){
		HSSLog.d("HSSDownloadManager", "launch widevine license for download " + d.getId());

		// check if we should get a new license URL
		if(d.hasProperty(HSSDownload.HSSDOWNLOAD_FLAG_LICENSE_URL_CONSUMMED) && d.getLicenseUrl() != null){
			// When a replay is already in flight, the method returns; the replay response re-posts
			// the step, which comes back here with the new URL.
			if(d.getToken() != null){
				if(d.hasCurrent(HSSDownload.HSSDOWNLOAD_CURRENT_INIT)){
					HSSLog.d("HSSDownloadManager", "replay request already in progress");
					return;
				}
				replayPlayRequest(d);
			}
			else if(externalDownloadHandler != null){
				d.setLicenseUrl(externalDownloadHandler.getLicenseUrl(d.getId()));
				d.clearProperty(HSSDownload.HSSDOWNLOAD_FLAG_LICENSE_URL_CONSUMMED);
			}
		}

		d.setCurrent(HSSDownload.HSSDOWNLOAD_CURRENT_PROTECTION);

		// Non-fragmented downloads pass null init data to getKeyRequest.
		byte[] data = null;
		if(d.hasProperty(HSSDownload.HSSDOWNLOAD_FLAG_FRAGMENTED))
			data = d.getDRMHeaders().get(0);
		
		HSSLog.d("HSSDownloadManager", "got data ? " + (data == null ? "" : "yes, of length " + data.length));
		
		final byte[] headerData = data;
		final Runnable run = new Runnable() {

			@Override
			public void run() {
				try{
					// The MediaDrm instance and session are captured by the callback below, which
					// feeds the response into the same session.
					MediaDrm drm = new MediaDrm(HSSPlayer.WIDEVINE_UUID);
					byte[] session = null;
					byte[] request = null;
					String defaultUrl = null;
					boolean provisioning = false;
					
					try{
						session = drm.openSession();

						// KEY_TYPE_OFFLINE requests a persistable license. The Widevine-specific
						// URL is preferred, with the generic license URL as fallback.
						request = drm.getKeyRequest(session, headerData, "video/avc", MediaDrm.KEY_TYPE_OFFLINE, null).getData();
						defaultUrl = d.getWidevineLicenseUrl();
						if(defaultUrl == null)
							defaultUrl = d.getLicenseUrl();
					}
					catch(NotProvisionedException e){
						// device must be provisioned prior to getting the license
						HSSLog.e("HSSDownloadManager", "widevine: must provision device");
						
						// set flag
						provisioning = true;
						
						// If the device is not provisioned, the body is empty and the signed
						// request is appended to the provisioning URL, so the response carries a
						// provisioning answer instead of a license.
						MediaDrm.ProvisionRequest r = drm.getProvisionRequest();
						request = new byte[0];
						
						
						defaultUrl = r.getDefaultUrl() + "&signedRequest=" + new String(r.getData());
					}

					final byte[] sesh = session;
					
					HashMap<String, String> headers = new HashMap<String, String>();
					
					// Handles the server reply. With a session, it installs the keys and accepts
					// them only if the status reports PlayAllowed and PersistAllowed as true.
					// Without a session, the bytes are given to provideProvisionResponse and the
					// step is relaunched to request the key. A null reply counts as an
					// empty-license failure.
					ObjectCallback cb = new ObjectCallback() {
						@Override
						public void accept(Object o) {
							if(o != null){
								try{
									byte[] license = (byte[])o;
									if(sesh != null){
										byte[] provide = drm.provideKeyResponse(sesh, license);
										
										// get additional info
										HashMap<String, String> licenseInfos = drm.queryKeyStatus(sesh);
										
										String playbackDurationRemainingStr = licenseInfos.get("PlaybackDurationRemaining");
										
										String playAllowedStr = licenseInfos.get("PlayAllowed");
										
										String renewAllowedStr = licenseInfos.get("RenewAllowed");
										
										String licenseDurationRemainingStr = licenseInfos.get("LicenseDurationRemaining");
										
										String licenseTypeStr = licenseInfos.get("LicenseType");
										
										String persistAllowedStr = licenseInfos.get("PersistAllowed");
										
										String renewalServerUrlStr = licenseInfos.get("RenewalServerUrl");
										
										// A license that may play but may not persist is rejected
										// with type 12, since it could not be used offline.
										if(provide != null && playAllowedStr != null && playAllowedStr.equalsIgnoreCase("true") && persistAllowedStr != null 
												&& persistAllowedStr.equalsIgnoreCase("true")){
											long playbackDurationRemaining = -1;
											if(playbackDurationRemainingStr != null)
												playbackDurationRemaining = Long.parseLong(playbackDurationRemainingStr);
											long licenseDurationRemaining = -1;
											if(licenseDurationRemainingStr != null){
												licenseDurationRemaining = Long.parseLong(licenseDurationRemainingStr);

												// Negative or Long.MAX_VALUE durations mean no limit
												// and are stored as -1.
												if(licenseDurationRemaining < 0 || licenseDurationRemaining == Long.MAX_VALUE)
													licenseDurationRemaining = -1;
											}
												
											// save rights
											
											HSSDownloadRights rights = new HSSDownloadRights(-1, 
													-1L, 
													licenseDurationRemaining <= 0 ? -1 : System.currentTimeMillis()+ licenseDurationRemaining*1000, 
															Base64.encodeBytes(provide), playbackDurationRemainingStr != null);
											// The expiry is now plus the remaining seconds times
											// 1000: 86,400 gives now + 86,400,000 ms. Zero or -1
											// gives -1. The installed key set is stored
											// Base64-encoded as the content ID so it can be
											// restored later.
											d.setRights(rights);

											HSSLog.d("HSSDownloadManager", "widevine license retrieved:\n" + rights.toString());

											// Saved right away so the rights survive even if the
											// next step fails.
											saveDownloads();

											// The init data, key set and expiry are recorded for
											// offline playback lookup.
											WidevineOfflineManager.save(headerData, provide, licenseDurationRemaining <= 0 ? -1 : System.currentTimeMillis()+ licenseDurationRemaining*1000);

											d.setInstalledProtectionType(HSSDownload.PROTECTION_WIDEVINE);
											
											d.setProperty(HSSDownload.HSSDOWNLOAD_FLAG_PROTECTION_DONE);
											
											d.clearCurrent(HSSDownload.HSSDOWNLOAD_CURRENT_PROTECTION);
											
											// Called on the callback's thread rather than posted;
											// the launchingStep flag still prevents two concurrent
											// steps.
											launchDownloadStep(d);
										}
										else{
											// widevine response is invalid
											HSSLog.w("HSSDownloadManager", "invalid widevine license retrieved");  
											addFailure(d, HSSDownload.FAILED_LICENSE, 12, "license is not valid or not persistent");
										}
									}
									else{
										// This branch finishes provisioning only; clearing
										// PROTECTION and relaunching the step makes a second pass
										// request the actual key.
										drm.provideProvisionResponse((byte[])o);
										
										d.clearCurrent(HSSDownload.HSSDOWNLOAD_CURRENT_PROTECTION);
										// try sending the key
										launchDownloadStep(d);
									}
								}
								catch(Exception e){
									e.printStackTrace();
									addFailure(d, HSSDownload.FAILED_LICENSE, 12, "an exception occurred: " + e.getMessage());
								}
							}
							else
								addFailure(d, HSSDownload.FAILED_LICENSE, 8, "empty license");
						}
					};
					
					// forwardLicenseRequest returns true when this manager should send the request
					// itself; false means the application sends it and calls cb with the response.
					boolean serviceHandlesLicenseRequests = HSSAgent.forwardLicenseRequest(provisioning ? HSSLicenseAcquisitionDeledate.REQUEST_TYPE_WIDEVINE_PROVISIONING_REQUEST : HSSLicenseAcquisitionDeledate.REQUEST_TYPE_WIDEVINE_LICENSE_REQUEST, request, null, d.getMainUrl(), defaultUrl, headers, cb);
					
					// The callback is stored as the request's extra so handleRequestComplete can
					// pass the body to it for Widevine licenses.
					if(serviceHandlesLicenseRequests){
						HSSDownloadRequest r = new HSSDownloadRequest(HSSDownloadRequest.RequestType.RequestTypeLicense, d, cb);
						synchronized(mainRequests){
							int reqId = downloadRequestManager.addRequest("license", defaultUrl, Request.HTTP_POST_REQUEST, request, HSSRequestCategoryHandler.CATEGORY_DEFAULT, headers);
							mainRequests.put(reqId, r);
						}
					}
					else{
						HSSLog.d("HSSDownloadManager", "license request handled by the application");
					}
					
				}
				catch(Exception e){
					e.printStackTrace();
					addFailure(d, HSSDownload.FAILED_LICENSE, 11, "could not generate challenge: " + e.getMessage());
				}
			}
		};
		
		// a listener returning false takes care of running the challenge itself
		ArrayList<HSSDownloadLicenseListener> listeners;
		synchronized (licenseListeners) {
			listeners = new ArrayList<HSSDownloadLicenseListener>(licenseListeners.values());
		}
		boolean calledHandler = false;
		// The first listener returning false takes ownership of running the challenge and stops
		// the loop; if none does, it runs here synchronously.
		for(HSSDownloadLicenseListener dll : listeners){
			if(!dll.onDownloadLicenseChallengeReady(d, HSSDownload.PROTECTION_WIDEVINE, run)){
				calledHandler = true;
				break;
			}
		}
		
		if(!calledHandler)
			run.run();
	}

	/**
	 * Acquires a PlayReady license. If the libraries are missing, it starts fetching them and
	 * returns; LibraryStatusHandler later relaunches the step. The header data comes from the
	 * slice, the start of the main file, or the first DRM header. The challenge then goes through
	 * the same listener and forwarding path as Widevine, and installPlayReadyLicense handles the
	 * response.
	 */
	private void launchPlayReadyLicense(final HSSDownload d){
		// make sure the certs are loaded
		if(!libraryManager.hasAllLibs()){
			// if not, we get then
			HSSLog.d("HSSDownloadManager", "must get certificates");
			// Returning without setting CURRENT_PROTECTION means a later step calls this method
			// again, which can register the listener again.
			libraryManager.addListener(libraryStatusListener);
			libraryManager.launchLibs();
			
			return;
		}
		
		
		// check if we should get a new license URL
		if(d.hasProperty(HSSDownload.HSSDOWNLOAD_FLAG_LICENSE_URL_CONSUMMED) && d.getLicenseUrl() != null){
			if(d.getToken() != null){
				if(d.hasCurrent(HSSDownload.HSSDOWNLOAD_CURRENT_INIT)){
					HSSLog.d("HSSDownloadManager", "replay request already in progress");
					return;
				}
				replayPlayRequest(d);
			}
			else if(externalDownloadHandler != null){
				d.setLicenseUrl(externalDownloadHandler.getLicenseUrl(d.getId()));
				d.clearProperty(HSSDownload.HSSDOWNLOAD_FLAG_LICENSE_URL_CONSUMMED);
			}
		}

		d.setCurrent(HSSDownload.HSSDOWNLOAD_CURRENT_PROTECTION);

		byte[] data = null;
		
		if(d.hasProperty(HSSDownload.HSSDOWNLOAD_FLAG_SLICED))
			data = readSliceData(getSlicePath(d));
		// Without a slice, the header is searched in the start of the main file: up to 512,000
		// bytes, or fewer if less is downloaded. With 300,000 bytes downloaded, 300,000 are read.
		if(data == null && d.hasProperty(HSSDownload.HSSDOWNLOAD_FLAG_MAIN_REQUIRED)){
			FileInputStream fis = null;
			try{
				fis = new FileInputStream(getDownloadFilePath(d));
				data = new byte[Math.min(512000, (int)d.getBytesDownloaded())];
				fis.read(data);
			}
			catch(Exception e){}
			finally{
				if(fis != null){
					try{fis.close();}
					catch(IOException e){ e.printStackTrace(); }
				}
			}
		}
		
		// For fragmented downloads the manifest or segment header replaces whatever the file reads
		// above produced.
		if(d.hasProperty(HSSDownload.HSSDOWNLOAD_FLAG_FRAGMENTED))
			data = d.getDRMHeaders().get(0);
		
		HSSLog.d("HSSDownloadManager", "got pr header data ? " + (data == null ? "" : "yes, of length " + data.length));
		
		// An agent that cannot be readied counts as a license failure of type 14, so the
		// three-strike rule applies.
		if(!LgyDRMHandler.getInstance().ensureAgentReady()){
			addFailure(d, HSSDownload.FAILED_LICENSE, 14, "could not init DRM agent");
			return;
		}
		
		final byte[] headerData = data;
		final Runnable run = new Runnable() {

			@Override
			public void run() {
				try{
					StringBuffer baseUrlBuf = new StringBuffer();
					// createChallenge also fills baseUrlBuf with a URL, used as the last fallback
					// for the license URL.
					String challenge = agent.getDrmHandler().createChallenge(headerData, d.getLicenseCustomData() != null ? d.getLicenseCustomData().getBytes() : null, baseUrlBuf);
					
	                HashMap<String, String> headers = new HashMap<String, String>();
	                headers.put("Content-Type", "text/xml; charset=utf-8");
	                headers.put("SOAPAction", "http://schemas.microsoft.com/DRM/2007/03/protocols/AcquireLicense");
	                
	                // URL preference: the PlayReady-specific URL, then the generic license URL,
	                // then the one found during challenge creation.
	                String licenseUrl = d.getPlayreadyLicenseUrl();
	                if(licenseUrl == null){
	                	licenseUrl = d.getLicenseUrl();
	                }
	                if(licenseUrl == null){
	                	licenseUrl = baseUrlBuf.toString();
	                }
	                
	                ObjectCallback cb = new ObjectCallback() {
						@Override
						public void accept(Object o) {
							HSSLog.i("HSSDownloadManager", "got PR response");
							if(o != null){
								byte[] license = (byte[])o;
								try{
									installPlayReadyLicense(d, license);
								}
								catch(Exception e){
									HSSLog.e("HSSDownloadManager", "exception in process PR license for download");
									e.printStackTrace();
									addFailure(d, HSSDownload.FAILED_LICENSE, 12, "an exception occurred: " + e.getMessage());
								}
								
							}
							else
								addFailure(d, HSSDownload.FAILED_LICENSE, 8, "empty license");
						}
	                };
	                
	                // Both this callback and the HTTP path end in installPlayReadyLicense: the
	                // request registered below has null extra, and its response is handled in the
	                // RequestTypeLicense branch.
	                boolean serviceHandlesLicenseRequests = HSSAgent.forwardLicenseRequest(HSSLicenseAcquisitionDeledate.REQUEST_TYPE_PLAYREADY_CHALLENGE, challenge.getBytes(), null, d.getMainUrl(), licenseUrl, headers, cb);
	                
	                if(serviceHandlesLicenseRequests){
		                HSSLog.d("HSSDownloadManager", "challenge is: " + challenge);
		                HSSDownloadRequest r = new HSSDownloadRequest(HSSDownloadRequest.RequestType.RequestTypeLicense, d, null);
		                synchronized(mainRequests){
		                	int reqId = downloadRequestManager.addRequest("license", licenseUrl, Request.HTTP_POST_REQUEST, challenge.getBytes(), HSSRequestCategoryHandler.CATEGORY_DEFAULT, headers);
		                    mainRequests.put(reqId, r);
		                }
	                }
	                else{
	                	HSSLog.d("HSSDownloadManager", "license request handled by the application");
	                }
				}
				catch(Exception e){
					e.printStackTrace();
					addFailure(d, HSSDownload.FAILED_LICENSE, 11, "could not generate challenge: " + e.getMessage());
				}
			}
		};
		
		// a listener returning false takes care of running the challenge itself
		ArrayList<HSSDownloadLicenseListener> listeners;
		synchronized (licenseListeners) {
			listeners = new ArrayList<HSSDownloadLicenseListener>(licenseListeners.values());
		}
		boolean calledHandler = false;
		for(HSSDownloadLicenseListener dll : listeners){
			if(!dll.onDownloadLicenseChallengeReady(d, HSSDownload.PROTECTION_PR, run)){
				calledHandler = true;
				break;
			}
		}
		
		if(!calledHandler)
			run.run();
	}
	
	/**
	 * Installs a Marlin license through reflection. It requires exactly one DRM header, which
	 * becomes the content ID, and a non-empty license URL or token. It then initializes and
	 * personalizes the runtime, processes the service token, and looks up licenses for that
	 * content ID. A content ID with no licenses counts as a type 12 failure.
	 */
	private void launchMarlinLicense(final HSSDownload d){
		if(d.getDRMHeaders() == null){
			addFailure(d, HSSDownload.FAILED_LICENSE, 18, "Missing KID for download");
		}
		else if(d.getDRMHeaders().size() > 1){
			addFailure(d, HSSDownload.FAILED_LICENSE, 18, "HSS does not support contents with multiple KID");
		}
		else{
			if(d.getLicenseUrl() == null || d.getLicenseUrl().length() == 0){
				addFailure(d, HSSDownload.FAILED_LICENSE, 8, "Missing Marlin license for download");
			}
			else{
				HSSLog.d("HSSDownloadManager", "launch marlin license");

				// install the rights
				byte[] ba = d.getDRMHeaders().get(0);
				// The single DRM header's bytes are decoded with the platform default charset to
				// form the content ID used for the lookup.
				String cid = new String(ba);

				try{
					// The runtime is loaded by name, so an application without it fails here with
					// an exception, which becomes a type 12 license failure.
					Class<?> wasabiRuntimeClass = Class.forName("com.intertrust.wasabi.Runtime");

					// init the store and personalize in case we haven't done it before
					Method wasabiInitMethod = wasabiRuntimeClass.getMethod("initialize", String.class);
					wasabiInitMethod.invoke(null, context.getFilesDir().getAbsolutePath());

					// check if we are personalized
					Method isPersonalizedMethod = wasabiRuntimeClass.getMethod("isPersonalized");
					Object res = isPersonalizedMethod.invoke(null, (Object[])null);

					// Personalization runs only once per device store; isPersonalized skips it
					// afterwards.
					if(!((Boolean)res)){
						HSSLog.d("HSSDownloadManager", "will personalize Marlin");
						// personalize
						Method personalizeMethod = wasabiRuntimeClass.getMethod("personalize");
						personalizeMethod.invoke(null);
					}

					// process service token
					Method tokenMethod = wasabiRuntimeClass.getMethod("processServiceToken", String.class);
					
					// A dedicated Marlin token is preferred; otherwise the license URL field is
					// passed as the service token.
					String serviceToken = d.getMarlinLicenseToken();
					if(serviceToken == null)
						serviceToken = d.getLicenseUrl();
					
					tokenMethod.invoke(null, serviceToken);
					
					Class<?> licenseStoreClass = Class.forName("com.intertrust.wasabi.licensestore.LicenseStore");
					Class<?> licenseClass = Class.forName("com.intertrust.wasabi.licensestore.License");
					Method findLicsMethod = licenseStoreClass.getMethod("findLicensesByContentIds", String[].class);

					// find the corresponding licenses
					Object store = licenseStoreClass.newInstance();
					Object[] licenses = (Object[])findLicsMethod.invoke(store, new Object[]{new String[]{cid}});

					if(licenses == null || licenses.length == 0){
						addFailure(d, HSSDownload.FAILED_LICENSE, 12, "Installed license is not valid for content");
						return;
					}
					
					// get expiration data
					Method getExpDateMethod = licenseClass.getMethod("getExpirationData");
					int expTime = 0;
					
					// Takes the largest expiration among matching licenses, with -1 meaning
					// unlimited and winning at once: values 30 and 120 give 120, and 30 and -1
					// give -1.
					for(Object l : licenses){
						Integer exp = (Integer)getExpDateMethod.invoke(l);
						if(exp == -1){
							// infinite
							expTime = -1;
							break;
						}
						else if(exp > expTime)
							expTime = exp;
					}
					// Expiration units are converted by 60,000 per unit: 120 gives 7,200,000.
					HSSDownloadRights rights = new HSSDownloadRights(-1, -1L, 
							expTime == -1 ? expTime : 60000L * expTime, cid, false);
					d.setRights(rights);
					HSSLog.d("HSSDownloadManager", "rights for downloads: " + rights.toString());

					// set us as ok for marlin
					d.setInstalledProtectionType(HSSDownload.PROTECTION_MARLIN);

					saveDownloads();

					d.setProperty(HSSDownload.HSSDOWNLOAD_FLAG_PROTECTION_DONE);

					d.clearCurrent(HSSDownload.HSSDOWNLOAD_CURRENT_PROTECTION);

					// Posted instead of called directly, since this method runs inside the current
					// step.
					postLaunchStep(d);
				}
				catch(Exception e){
					e.printStackTrace();
					addFailure(d, HSSDownload.FAILED_LICENSE, 12, "Could not install Marlin license: " + e.getMessage());
				}
			}
		}
	}
	
	/**
	 * Called to know if it is possible to trigger playback.
	 */
	public boolean canStartPlayingDownload(long downloadId){
		// A download is playable when it exists and is not being removed, its extra file (if any)
		// is done, init and the protection check are done, and its license is done, not needed, or
		// deferred. Fragmented downloads also need their fragment list.
		HSSDownload d = getDownload(downloadId);
		boolean ready = d != null && 
				d.getState() != HSSDownloadState.REMOVING && d.getState() != HSSDownloadState.REMOVED &&
				(d.extraFileUrl() == null || d.extraFileUrl().length() <= 0 || d.hasProperty(HSSDownload.HSSDOWNLOAD_FLAG_EXTRA_FILE_DONE)) &&
				d.hasProperty(HSSDownload.HSSDOWNLOAD_FLAG_INIT_DONE) && d.hasProperty(HSSDownload.HSSDOWNLOAD_FLAG_PROTECTION_CHECKED) && (!d.isProtected() || d.hasProperty(HSSDownload.HSSDOWNLOAD_FLAG_PROTECTION_DONE) 
						|| d.retrieveLicenseLater());
		if(ready){
			if(d.hasProperty(HSSDownload.HSSDOWNLOAD_FLAG_FRAGMENTED))
				ready = d.hasProperty(HSSDownload.HSSDOWNLOAD_FLAG_FRAGMENT_LIST_RETRIEVED);
		}
		return ready;
	}
	
	/**
	 * Recomputes the download's rights from the locally installed license. The branches depend on
	 * flag values 2, 16 and 128, then save the downloads; any exception is printed and the rights
	 * are left as they were.
	 */
	@TargetApi(18)
	public void forceCheckRights(HSSDownload download){
		HSSLog.d("HSSDownloadManager", "forceCheckRights for download " + download.getId());
		try{
			// The slice data is decrypted and passed to the DRM handler's checkRights; an unready
			// agent leaves the rights unchanged.
			if(download.hasProperty(2L)){
				byte[] data = readSliceData(getSlicePath(download));
				
				if(!LgyDRMHandler.getInstance().ensureAgentReady()){
					return;
				}

				HSSDownloadRights rd = LgyDRMHandler.getInstance().checkRights(data);
				download.setRights(rd);
			}
			else if(download.hasProperty(16L)){
				// The first 524,288 bytes of the main file are read and given to checkRights.
				byte[] b = HSSUtils.getDataAtPath(getDownloadFilePath(download), 524288);
				
				if(!LgyDRMHandler.getInstance().ensureAgentReady()){
					return;
				}

				download.setRights(LgyDRMHandler.getInstance().checkRights(b));
			}
			else if(download.hasProperty(128L)){
				// DRM headers can be missing after a restart because they live in the playlist
				// file on disk, not in the saved map.
				if(download.getDRMHeaders() == null){
					// get PSSH headers from file
					loadPlaylistsFromDisk(download);
				}
				
				if(download.getDRMHeaders() != null && download.getDRMHeaders().size() > 0){
					HSSDownloadRights rd = null;
					// For installed type 2, checkRights runs on the header at the protection index
					// of type 2.
					if(download.getInstalledProtectionType() == 2){
						// check headers for rights
						if(!LgyDRMHandler.getInstance().ensureAgentReady()){
							return;
						}

						byte[] ppsh = (byte[])download.getDRMHeaders().get(download.protectionIndex(2));
						rd = LgyDRMHandler.getInstance().checkRights(ppsh);
						download.setRights(rd);
						
						HSSLog.d("HSSDownloadManager", "PR rights for download are:\n" + download.getRights().toString());
					}
					if(download.getInstalledProtectionType() == 4){
						checkMarlinRights(download);
					}
					else if(download.getInstalledProtectionType() == 5){
						MediaDrm drm = null;
						try{
							// Widevine rights are re-queried only when they may change after the
							// first play; the stored content ID holds the Base64 key set to
							// restore.
							if(download.getRights().getContentId() != null && download.getRights().willChangeAfterFirstPlay()){
								drm = new MediaDrm(HSSPlayer.WIDEVINE_UUID);

								byte[] session = drm.openSession();

								byte[] wk = Base64.decode(download.getRights().getContentId());
								// restoreKeys loads the offline key set into a new session so
								// queryKeyStatus reports the current remaining durations.
								drm.restoreKeys(session, wk);

								HashMap<String, String> licenseInfos = drm.queryKeyStatus(session);
								String playbackDurationRemainingStr = licenseInfos.get("PlaybackDurationRemaining");

								String playAllowedStr = licenseInfos.get("PlayAllowed");

								String renewAllowedStr = licenseInfos.get("RenewAllowed");

								String licenseDurationRemainingStr = licenseInfos.get("LicenseDurationRemaining");

								String licenseTypeStr = licenseInfos.get("LicenseType");

								String persistAllowedStr = licenseInfos.get("PersistAllowed");

								String renewalServerUrlStr = licenseInfos.get("RenewalServerUrl");

								long playbackDurationRemaining = -1;
								if(playbackDurationRemainingStr != null){
									playbackDurationRemaining = Long.parseLong(playbackDurationRemainingStr);
									if(playbackDurationRemaining < 0 || playbackDurationRemaining == Long.MAX_VALUE)
										playbackDurationRemaining = -1;
								}
								long licenseDurationRemaining = -1;
								if(licenseDurationRemainingStr != null){
									licenseDurationRemaining = Long.parseLong(licenseDurationRemainingStr);
									if(licenseDurationRemaining < 0 || licenseDurationRemaining == Long.MAX_VALUE)
										licenseDurationRemaining = -1;
								}

								// choose the smallest value
								long duration = -1;

								// When the two durations differ, a -1 on one side takes the other,
								// and otherwise the smaller wins: playback 3,600 and license
								// 86,400 give 3,600, so the expiry becomes now + 3,600,000 ms.
								if(playbackDurationRemaining != licenseDurationRemaining){
									if(licenseDurationRemaining == -1)
										duration = playbackDurationRemaining;
									else if(playbackDurationRemaining == -1)
										duration = licenseDurationRemaining;
									else{
										duration = licenseDurationRemaining < playbackDurationRemaining ? licenseDurationRemaining : playbackDurationRemaining;
									}
								}

								
								rd = new HSSDownloadRights(-1, 
										-1L, 
										duration <= 0 ? -1 : System.currentTimeMillis()+ duration*1000, 
												download.getRights().getContentId(), false);
								download.setRights(rd);
								saveDownloads();
								
								HSSLog.d("HSSDownloadManager", "rights for download are:\n" + rd.toString());
								
								// The session is closed only after a successful query; the finally
								// block releases the MediaDrm instance in every case.
								drm.closeSession(session);
							}
						}
						catch(Exception e){}
						finally{
							if(drm != null)
								try{ drm.release(); } catch(Exception e){ }
						}
					}
				}
			}


			saveDownloads();
		}
		catch(Exception e){  e.printStackTrace();  }
	}
	
	/**
	 * Recomputes Marlin rights the same way launchMarlinLicense does, but processes no token. When
	 * no license matches, the rights are left unchanged, and errors are only logged.
	 */
	private void checkMarlinRights(HSSDownload download){
		try{
			HSSLog.d("HSSDownloadManager", "check Marlin license for download: " + download.getId());

			byte[] ba = (byte[])download.getDRMHeaders().get(0);
			String cid = new String(ba);

			Class<?> wasabiRuntimeClass = Class.forName("com.intertrust.wasabi.Runtime");

			// init the store and personalize in case we haven't done it before
			Method wasabiInitMethod = wasabiRuntimeClass.getMethod("initialize", String.class);
			wasabiInitMethod.invoke(null, context.getFilesDir().getAbsolutePath());

			// check if we are personalized
			Method isPezMethod = wasabiRuntimeClass.getMethod("isPersonalized");
			Object res = isPezMethod.invoke(null, (Object[])null);

			if(!((Boolean)res)){
				HSSLog.d("HSSDownloadManager", "will personalize Marlin");
				// personalize
				Method pezMethod = wasabiRuntimeClass.getMethod("personalize");
				pezMethod.invoke(null);
			}

			Class<?> licenseStoreClass = Class.forName("com.intertrust.wasabi.licensestore.LicenseStore");
			Class<?> licenseClass = Class.forName("com.intertrust.wasabi.licensestore.License");
			Method findLicsMethod = licenseStoreClass.getMethod("findLicensesByContentIds", String[].class);
			Object store = licenseStoreClass.newInstance();
			Object[] licenses = (Object[])findLicsMethod.invoke(store, new Object[]{new String[]{cid}});

			// No matching license leaves the existing rights untouched instead of recording them
			// as expired.
			if(licenses == null || licenses.length == 0){
				return;
			}

			// get expiration data
			Method getExpDateMethod = licenseClass.getMethod("getExpirationData");
			int expTime = 0;
			for(Object l : licenses){
				Integer exp = (Integer)getExpDateMethod.invoke(l);
				if(exp == -1){
					// infinite
					expTime = -1;
					break;
				}
				else if(exp > expTime)
					expTime = exp;
			}
			
			HSSDownloadRights rights = new HSSDownloadRights(-1, -1L, 
					expTime == -1 ? expTime : expTime * 60000L, cid, false);
			download.setRights(rights);
			HSSLog.d("HSSDownloadManager", "rights for download: " + rights.toString());
		}
		catch(Exception e){
			HSSLog.e("HSSDownloadManager", "could not check rights for download (Marlin): " + e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * To call when the network connection has changed
	 */
	public void onConnectionChanged(int newState){
		// Moves active downloads that no longer meet their constraints to WAITING, clears errors
		// and failures, schedules the type 1 error sweep 2 s later, and runs a launch pass on the
		// caller's thread.
		HSSLog.d("HSSDownloadManager", "onConnectionChanged to " + newState);
		for(HSSDownload d : getActiveDownloads()){
			// check connection
			if(!HSSConstraintsChecker.checkConstraints(getNetworkConstraintsFor(d))){
				setDownloadState(d, HSSDownloadState.WAITING);
			}
		}
		
		// recheck download
		resetAllDownloadErrors();
		
		// The delay gives the new connection time to settle before network errors are cleared and
		// downloads retried.
		handler.sendEmptyMessageDelayed(108, 2000);
		
		launchDownloads();
	}
	
	/**
	 * Instantiate the license request stats line and add it to the upload queue
	 */
	private static void sendLicenseStats(HSSDownload d, boolean success, int error){
		// Builds a stats line with the license result and error code, plus the download's token
		// and CID when non-empty, and queues it in category 2 of the stats manager; d may be null.
		String cid = d != null ? d.getCID() : null;
		String token = d != null ? d.getToken() : null;
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("", "player");
		params.put("", "license");
		params.put("status", success ? "" : "");
		params.put("code", String.valueOf(error));
		params.put("", "");
		if(! TextUtils.isEmpty(token))
			params.put("", token);
		else
			params.put("", "");
		if(! TextUtils.isEmpty(cid))
			params.put("", cid);
		else
			params.put("", "");
		
		HSSStatsManager.getInstance().addLineToStats(2, params);
	}
	
	/**
	 * Return the folder with the most free space
	 * @param folders
	 * @return
	 */
	private static String pickBestFolder(List<String> folders){
		// Returns the folder with the most available space, creating missing folders before
		// measuring. Free space of 2 GB, 5 GB and 1 GB picks the second. If none reports more than
		// 0 bytes, the first folder is returned. A null list gives null.
		String ret = null;
		
		if(folders != null){
			int idx = -1;
			long bestSize = 0;
			File f;
			for(int i=0;i<folders.size();i++){
				String p = folders.get(i);
				try{
					f = new File(p);
					if(!f.exists())
						f.mkdirs();
					
					long available = CUtils.getAvailable(p);
					if(available > bestSize){
						bestSize = available;
						idx = i;
					}
				}
				catch(Exception e){  e.printStackTrace();  }
			}
			if(idx >= 0)
				ret = folders.get(idx);
			else{
				ret = folders.get(0);
			}
		}
		
		return ret;
	}
	
	public String getCurrentDownloadFolderPrimary(){
		// first we try to get path the standard way
		Class<? extends Context> clazz = context.getClass();
		try{
			// getExternalFilesDir is called through reflection, so a failure or null falls through
			// to the fixed external storage path below.
			Method m = clazz.getMethod("getExternalFilesDir", String.class);
			File f = (File)m.invoke(context, "downloads");
			if(f != null)
				return f.getAbsolutePath();
		}
		catch(Exception e){}
		
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + HSSAgent.getHssServiceId() + "/downloads"; 
	}
	
	/**
	 * Picks the root for new download folders. A forced location, with "/downloads" appended,
	 * wins. Otherwise the primary external folder is used, or, when auto-selection is on, the
	 * candidate with the most free space. This is read only when a download's folder is first
	 * assigned.
	 */
	public String getCurrentDownloadFolder(){
		String ret = null;
		
		// The folder is created here if needed, but the path is returned even when mkdirs fails;
		// ensureDownloadFolder reports that later.
		if(agent.mParams.forcedSaveLocation != null){
			String p = agent.mParams.forcedSaveLocation + "/downloads";
			HSSLog.d("HSSDownloadManager", "force saving to: " + p);
			try{
				File d = new File(p);
				if(!d.isDirectory()){
					HSSLog.d("HSSDownloadManager", "download folder does not exist yet");
					if(!d.mkdirs()){
						HSSLog.e("HSSDownloadManager", "could not create download folder");
					}
				}
			}
			catch(Exception e){  e.printStackTrace();  }
			ret = agent.mParams.forcedSaveLocation + "/downloads";
		}
		
		else if(!agent.mParams.autoSelectSaveLocation)
			ret = getCurrentDownloadFolderPrimary();
		else{
			// get the list of suitable folders
			List<String> folders = HSSUtils.getPossibleSaveLocations(context, "downloads");
			
			if(folders == null)
				folders = new ArrayList<String>();
			
			for(String p : folders)
				HSSLog.d("HSSDownloadManager", "possible save location: " + p);
			
			// we get a default value if no folder is suitable/writable
			if(folders.size() == 0)
				folders.add(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + HSSAgent.getHssServiceId() + "/downloads");
			
			// The list is non-empty at this point, because the default path was added when no
			// candidate was found.
			ret = pickBestFolder(folders);
		}
		
		return ret;
	}
	
	/**
	 * Assigns a download its folder once, as current root + "/" + ID (root R and ID 7 give R/7),
	 * saves that choice, and creates the folder when it is missing. A folder under
	 * /storage/emulated/0 that cannot be created is replaced by the application's Android/data
	 * path.
	 */
	private String ensureDownloadFolder(HSSDownload d){
		if(d.getDownloadFolder() == null){
			d.setDownloadFolder(getCurrentDownloadFolder() + "/" + d.getId());
			HSSLog.d("HSSDownloadManager", "download folder for download will be: " + d.getDownloadFolder());
			// The assignment is saved at once so a restart finds files in the same folder even if
			// the root selection changes.
			saveDownloads();
		}
		
		try{
			File f = new File(d.getDownloadFolder());
			if(!f.exists()){
				HSSLog.d("HSSDownloadManager", "download folder " + f.getPath() + " does not exist, create it");
				if(!f.mkdirs()){
					HSSLog.e("HSSDownloadManager", "could not create download folder: " + f.getPath());
				}
				// The replacement path is stored on the download, so later calls and saves use it.
				if(d.getDownloadFolder().startsWith("/storage/emulated/0")){
					// workaround for permission exceptions: use the subfolder Android/data/<package name>
					
					HSSLog.w("HSSDownloadManager", "try workaround for permission exception");
					
					d.setDownloadFolder("/sdcard/Android/data/" + context.getPackageName() + "/files/downloads/" + d.getId());
					File f2 = new File(d.getDownloadFolder());
					if(!f2.exists()){
						HSSLog.d("HSSDownloadManager", "download folder " + f2.getPath() + " does not exist, create it");
						if(!f2.mkdirs()){
							HSSLog.e("HSSDownloadManager", "could not create download folder: " + f2.getPath());
						}
					}
					
				}
			}
		}
		catch(Exception e){
			HSSLog.e("HSSDownloadManager", "could not create dirs for download: " + e.getMessage());
		}
		return d.getDownloadFolder();
	}
	
	/**
	 * Joins with exactly one slash: "a/" and "b" give "a/b", as do "a" and "b". A null part gives
	 * null.
	 */
	static String joinPath(String first, String last){
		if(first != null && last != null){
			if(first.charAt(first.length() - 1) == '/')
				return first + last;
			return first + "/" + last;
		}
		return null;
	}
	
	/**
	 * Naive search for the first occurrence of pattern in data. For data [1,2,3,2,3] and pattern
	 * [2,3] it returns 1. An empty pattern, or one longer than the data, gives -1.
	 */
	private static int indexOfBytes(byte[] data, byte[] pattern) {
		if(pattern.length == 0)
			return -1;
		
		int end = data.length - pattern.length;
		outer:
			for(int i = 0; i <= end; i++) {
				for(int j = 0; j < pattern.length; j++) {
					if(pattern[j] != data[i + j])
						continue outer;
				}
				return i;
			}
		return -1;
	}
	
	/**
	 * Returns the bytes from the start marker through the end of the end marker, or null when
	 * either marker is not found.
	 */
	private static byte[] extractPlayReadyHeader(byte[] data){
		byte[] ret = null;
		
		if(data != null){
			byte[] init = new byte[] {};
			byte[] end = new byte[] {};
			
			int startIdx = indexOfBytes(data, init);
			int endIdx = -1;
			
			if(startIdx >= 0){
				HSSLog.d("HSSDownloadManager", "found beginning of DRM header");
				
				// start has been found: we can find the end
				endIdx = indexOfBytes(data, end);
				
				if(endIdx >= 0){
					HSSLog.d("HSSDownloadManager", "found end of DRM header");
					
					// The length includes the end marker: a start at 10 and an end marker at 50
					// with length 4 copy 44 bytes.
					ret = new byte[endIdx + end.length - startIdx];
					System.arraycopy(data, startIdx, ret, 0, endIdx + end.length - startIdx);
				}
			}
		}
		
		return ret;
	} // end of extractPlayReadyHeader()
	
	
	/**
	 * Searches for two alternative markers in order. After the first match it reads a 4-byte
	 * big-endian length at 16 bytes past the match and returns that many bytes starting 20 bytes
	 * past it. It returns null when neither marker is found.
	 */
	private static byte[] extractWidevineHeader(byte[] data){
		byte[] ret = null;
		
		if(data != null){
			byte[] init = new byte[] {};
			byte[] init2 = new byte[] {};
			
			int startIdx = indexOfBytes(data, init);
			int dataStart;
			
			if(startIdx >= 0){
				HSSLog.d("HSSDownloadManager", "found widevine type1 header (EDEF)");
				
				// Big-endian: length bytes 00 00 01 02 give (((0<<8|0)<<8|1)<<8)|2 = 258.
				int len = data[16+startIdx] & 0xff;
				for(int i=1;i<4;i++)
					len = (len << 8) | (data[16+startIdx+i] & 0xff);
				
				// the header starts after 16 bytes of system ID, and 4 bytes for length
				dataStart = startIdx + 16 + 4;
				ret = new byte[len];
				System.arraycopy(data, dataStart, ret, 0, len);
			}
			else{
				int startIdx2 = indexOfBytes(data, init2);
				if(startIdx2 >= 0){
					HSSLog.d("HSSDownloadManager", "found widevine type2 header (2970)");
					int len = data[16+startIdx2] & 0xff;
					for(int i=1;i<4;i++)
						len = (len << 8) | (data[16+startIdx2+i] & 0xff);
					
					// the header starts after 16 bytes of system ID, and 4 bytes for length
					dataStart = startIdx2 + 16 + 4;
					ret = new byte[len];
					System.arraycopy(data, dataStart, ret, 0, len);
				}
			}
		}
		
		return ret;
	} // end of extractWidevineHeader()
	
	/**
	 * Writes the value as 8 bytes, least significant first: 258 is written as 02 01 00 00 00 00 00
	 * 00.
	 */
	private static void writeLong(FileOutputStream fos, long value) throws IOException{
		fos.write((byte)value);
		fos.write((byte)(value >> 8));
		fos.write((byte)(value >> 16));
		fos.write((byte)(value >> 24));
		fos.write((byte)(value >> 32));
		fos.write((byte)(value >> 40));
		fos.write((byte)(value >> 48));
		fos.write((byte)(value >> 56));
	}
	
	/**
	 * Called when we received a content length header: we generate the "Byte Range" download from it
	 * @param d
	 * @param headers
	 */
	private void processContentLengthHeaders(final HSSDownload d, Header[] headers){
		// Handles the HEAD response for a manually fragmented download. It reads Content-Length
		// and splits the file into byte-range segments of one playlist. The ranges are written to
		// a map file as start/end pairs of 8-byte little-endian longs, the playlists are saved,
		// and the step is posted.
		if(headers == null){
			addFailure(d, HSSDownload.FAILED_FRAG_LIST, 8, "no headers received from CDN");
			return;
		}
		
		long size = -1;
		for(Header h : headers){
			// If several Content-Length headers are present, the last one that parses wins.
			if(h.getName().equals("Content-Length")){
				try{  size = Long.parseLong(h.getValue());  }
				catch(Exception e){  addFailure(d, HSSDownload.FAILED_FRAG_LIST, 8, "invalid content-length: " + h.getValue());  return;  }
			}
		}
		
		if(size <= 0){
			addFailure(d, HSSDownload.FAILED_FRAG_LIST, 8, "invalid size for download: " + size);
			return;
		}
		
		HSSLog.d("HSSDownloadManager", "download " + d.getId() + " has a size of " + size);
		d.setSize(size);
		
		long writtenBytes = 0;
		// The chunk is 1/500 of the size, but at least 2 MiB: a 10,000,000,000-byte file gives
		// 20,000,000-byte chunks (500 segments), while 5,242,880 bytes give 2,097,152-byte chunks.
		long chunkSize = size / 500;
		int refSize = 2*1024*1024;
		if(chunkSize < refSize)
			chunkSize = refSize;
		
		HSSDownloadPlaylist p = new HSSDownloadPlaylist();
		p.url = d.getMainUrl();
		p.download = true;
		// The playlists are reset so a retried HEAD does not append duplicate segments.
		d.setPlaylists(null);
		d.addPlaylist(p);
		
		// write the map file
		FileOutputStream fos = null;
		try{
			Uri uri = Uri.parse(d.getMainUrl());
			String path = uri.getPath() + (uri.getQuery() == null ? "" : "?" + uri.getQuery());
			
			fos = new FileOutputStream(joinPath(ensureDownloadFolder(d), ""));
			
			HSSDownloadSegment s;
			int index  = 0;
			// For 5,242,880 bytes, the segments are [0, 2,097,151], [2,097,152, 4,194,303] and
			// [4,194,304, 5,242,879]; rangeEnd is inclusive, as the Range header in
			// launchPendingSegments expects.
			while(size > 0){
				
				writeLong(fos, writtenBytes);
				
				long segSize = Math.min(size, chunkSize);
				
				s = new HSSDownloadSegment(path, index);
				s.rangeStart = writtenBytes;
				writtenBytes += segSize;
				s.rangeEnd = writtenBytes -1;
				
				writeLong(fos, s.rangeEnd);
				
				size -= segSize;
				
				p.addSegment(s);
				
				index ++;
			}
			
			// The segment list is persisted before the flag is set, so a restart can reload the
			// ranges from disk.
			savePlaylistsToDisk(d);
			
			d.setProperty(HSSDownload.HSSDOWNLOAD_FLAG_FRAGMENT_LIST_RETRIEVED);
			d.clearCurrent(HSSDownload.HSSDOWNLOAD_CURRENT_FRAGMENT_LIST);
			
			// next step of the download
			postLaunchStep(d);
		}
		catch(Exception e){
			addFailure(d, HSSDownload.FAILED_FRAG_LIST, 3, "could not write map file");
		}
		finally{
			if(fos != null)
				try{fos.close();}
				catch(IOException e){  }
		}
	}
	
	/**
	 * Parses a Dash manifest. It replaces every playlist after index 0 with the parsed
	 * representations and marks one per stream for download: the best video under the bitrate cap,
	 * or the first for other types. The first supported DRM among those found is recorded, and
	 * unsupported DRM fails the step. The playlists are then saved and the step is posted.
	 */
	private void processDashManifest(final HSSDownload d, byte[] data){
		try{
			HSSDownloadPlaylist mainPl = d.getPlaylists().get(0);
			String playlistRedirUri = mainPl.redirectedUri;
			// this name is only used for local saving of the master playlist
			String playlistName = CUtils.hash(mainPl.url, "UTF-8", "");
			String destFolder = ensureDownloadFolder(d);

			// save the playlist
			if(data != null)
				FileUtils.saveFile(joinPath(destFolder, playlistName), data);
			
			HSSLog.d("HSSDownloadManager", "will process dash manifest with url " + mainPl.url);
			SAXParser sp = SAXParserFactory.newInstance().newSAXParser();
			DashManifestHandler handler = new DashManifestHandler(mainPl.url);
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			// The parser is created before the data is checked, so null data makes the stream
			// constructor throw, which the catch turns into a FAILED_FRAG_LIST failure.
			sp.parse(bais, handler);

			// process
			synchronized (d) {
				// remove all playlists beyond the first one
				while(d.getPlaylists().size() > 1)
					d.getPlaylists().remove(d.getPlaylists().size() - 1);
				
				// Parsed playlists inherit the manifest's redirect target, and redirectionChecked
				// is set so computeSegmentList does not fetch the manifest again.
				for(HSSDownloadPlaylist p : handler.playlists){
					p.redirectedUri = playlistRedirUri;
					// so that we don't check backworks redirection
					p.redirectionChecked = true;
					d.addPlaylist(p);
				}

				// Playlists are grouped by their stream index, skipping entry 0, which is the
				// manifest itself.
				HashMap<Object, ArrayList<HSSDownloadPlaylist>> playlistsPerStream = new HashMap<Object, ArrayList<HSSDownloadPlaylist>>();
				for(int i=1;i<d.getPlaylists().size();i++){
					HSSDownloadPlaylist p = d.getPlaylists().get(i);
					ArrayList<HSSDownloadPlaylist> list = playlistsPerStream.get(p.index);
					if(list == null){
						list = new ArrayList<HSSDownloadPlaylist>();
						playlistsPerStream.put(p.index, list);
					}
					list.add(p);
				}
				for(ArrayList<HSSDownloadPlaylist> list : playlistsPerStream.values()){
					String type = list.get(0).type;
					
					// choose the best playlist considering the quality settings and avail bitrates
					long desiredBR = Long.MAX_VALUE;
					if(d.getMaxVideoBitrate() > 0)
						desiredBR = d.getMaxVideoBitrate();

					long bestBRForDownload = 0;
					int indexForDownload = -1;

					long minBR = Long.MAX_VALUE;
					int indexMinBR = -1;

					if(type != null && type.equalsIgnoreCase("VIDEO")){
						for(int i=0;i<list.size();i++){
							HSSDownloadPlaylist p = list.get(i);
							
							// looking for suitable quality
							if(p.bitrate < minBR){
								minBR = p.bitrate;
								indexMinBR = i;
							}
							
							// The cap is strict: with bitrates 500k, 1.5M and 3M and a cap of 2M,
							// 1.5M is chosen; with no cap, 3M; with a cap of 400k, none qualifies,
							// so the 500k minimum is used.
							if(p.bitrate > bestBRForDownload && p.bitrate < desiredBR){
								bestBRForDownload = p.bitrate;
								indexForDownload = i;
							}
						}
						if(indexForDownload >= 0){
							HSSLog.d("HSSDownloadManager", "selected index " + indexForDownload + " for download "  + d.getId());
							d.setForcedVideoLevel(indexForDownload);
							list.get(indexForDownload).download = true;
						}
						else{
							// The forced video level is the index within this stream's group, not
							// within the download's full playlist list.
							if(indexMinBR >= 0){
								HSSLog.d("HSSDownloadManager", "downloading min index " + indexMinBR  + " for download "  + d.getId());
								d.setForcedVideoLevel(indexMinBR);
								list.get(indexMinBR).download = true;
							}
							else{
								HSSLog.e("HSSDownloadManager", "no quality selected for a stream of download " + d.getId() + ", may cause playback issues");
							}
						}
					}
					else{
						// only the first level is downloaded
						list.get(0).download = true;
					}
				}

				// handle DRM protection
				if(handler.drm_headers.size() > 0){
					HSSLog.d("HSSDownloadManager", "dash manifest contains protection information");
					ArrayList<Integer> usableProtections = new ArrayList<Integer>();
					for(Integer protection : handler.drm_headers.keySet()){
						switch(protection){
						case HSSDownload.PROTECTION_PR:
							HSSLog.d("HSSDownloadManager", "stream can be decoded with playready");
							// PlayReady is usable only when its native library file exists and the
							// agent allows PlayReady; Marlin likewise requires libWasabiJni.so and
							// agent permission.
							if(new File(context.getApplicationInfo().nativeLibraryDir + "").exists()){

								if(HSSAgent.instance.isPlayreadyAllowed())
									usableProtections.add(protection);
							}
							break;

						case HSSDownload.PROTECTION_MARLIN:
							HSSLog.d("HSSDownloadManager", "stream can be decoded with Marlin");
							if(new File(context.getApplicationInfo().nativeLibraryDir + "/libWasabiJni.so").exists()){
								if(HSSAgent.instance.isMarlinAllowed())
									usableProtections.add(protection);
							}
							break;

						default:
							break;
						} // end switch protection
					}

					// Returning before the flags below are set leaves FRAGMENT_LIST_RETRIEVED
					// unset, so each retry parses the manifest again until the failure limit.
					if(usableProtections.size() == 0){
						HSSLog.e("HSSDownloadManager", "no supported DRM systems found");
						addFailure(d, HSSDownload.FAILED_FRAG_LIST, 18, "No DRM found supported by this SDK");
						return;
					}
					else{
						HSSLog.e("HSSDownloadManager", "using protection " + usableProtections.get(0));
						// Only the first usable protection, in key-set iteration order, is
						// recorded, together with its headers.
						d.addProtectionType(usableProtections.get(0));
						
						d.setDRMHeaders(handler.drm_headers.get(usableProtections.get(0)));
						
						HSSLog.d("HSSDownloadManager", "nb headers: " + d.getDRMHeaders().size());
					}
				}
				
				// end drm handling
			}

			// save locally
			savePlaylistsToDisk(d);

			d.setProperty(HSSDownload.HSSDOWNLOAD_FLAG_FRAGMENT_LIST_RETRIEVED);
			d.clearCurrent(HSSDownload.HSSDOWNLOAD_CURRENT_FRAGMENT_LIST);
			// Marking the manifest as redirection-checked keeps computeSegmentList from refetching
			// it.
			mainPl.redirectionChecked = true;

			// next step of the download
			postLaunchStep(d);
		}
		catch(Exception e){
			e.printStackTrace();
			addFailure(d, HSSDownload.FAILED_FRAG_LIST, 0, "Could not parse the Dash Streaming manifest: " + e.getMessage());
		}
	}

	/**
	 * Processes the playlist at playlistIdx: saves it, records DRM from its tags, and appends its
	 * segments and variant playlists. For the master (index 0) it picks the variant with the
	 * highest bitrate under the cap. It then requests the next playlist marked for download after
	 * playlistIdx, one per response, and marks the list retrieved once none remain.
	 */
	private void processHlsPlaylist(final HSSDownload d, byte[] data, int playlistIdx){
		try{
			HSSDownloadPlaylist mainPl = d.getPlaylists().get(playlistIdx);
			String playlistRedirUri = mainPl.redirectedUri;

			// this name is only used for local saving of the master playlist
			String playlistName = CUtils.hash(Uri.parse(mainPl.url).getPath(), "UTF-8", "");
			String destFolder = ensureDownloadFolder(d);

			// save the playlist
			if(data != null)
				FileUtils.saveFile(joinPath(destFolder, playlistName), data);

			HSSLog.d("HSSDownloadManager", "processing playlist " + mainPl.url);
			HLSParser parser = new HLSParser(mainPl.url);

			// A false parse result counts as one FAILED_FRAG_LIST failure; the step retries up to
			// three times.
			if(!parser.parse(data)){
				addFailure(d, HSSDownload.FAILED_FRAG_LIST, 0, "Could not parse the HLS playlist");
				return;
			}
			// the playlist is parsed

			if(parser.drm_headers.size() > 0){
				// Any DRM tag marks the download as protected, even if no listed system is usable
				// below.
				d.setProperty(HSSDownload.HSSDOWNLOAD_FLAG_PROTECTED);
				// handle protection
				ArrayList<Integer> usableProtections = new ArrayList<Integer>();
				for(Integer protection : parser.drm_headers.keySet()){
					switch(protection){
					case HSSDownload.PROTECTION_PR:
						HSSLog.d("HSSDownloadManager", "stream can be decoded with playready");
						if(new File(context.getApplicationInfo().nativeLibraryDir + "").exists()){
							if(HSSAgent.instance.isPlayreadyAllowed())
								usableProtections.add(protection);
						}
						break;
					case HSSDownload.PROTECTION_AES:
						HSSLog.d("HSSDownloadManager", "stream can be decoded with AES/Verimatrix");
						usableProtections.add(protection);
						break;
					default:
						break;
					} // end switch protection
				}

				// Drops playlists left over from an earlier attempt before this master's variants
				// are appended; only the master is kept.
				if(playlistIdx == 0){
					// we remove all the successive playlists to this one because we override them
					while(d.getPlaylists().size() > 1)
						d.getPlaylists().remove(d.getPlaylists().size() - 1);
				}

				if(usableProtections.size() == 0){
					HSSLog.e("HSSDownloadManager", "no supported DRM systems found");
					addFailure(d, HSSDownload.FAILED_FRAG_LIST, 18, "No DRM found supported by this SDK");
					return;
				}
				else{
					HSSLog.e("HSSDownloadManager", "using protection " + usableProtections.get(0));
					d.addProtectionType(usableProtections.get(0));
					// Headers are appended, so those from later playlists accumulate on the same
					// download.
					for(byte[] b : parser.drm_headers.get(usableProtections.get(0)))
						d.addDRMHeader(b);
					HSSLog.d("HSSDownloadManager", "nb headers: " + d.getDRMHeaders().size());
				}
			}
			// end drm handling

			// add the segments to the current playlist
			HSSLog.d("HSSDownloadManager", "playlist contains " + parser.segments.size() + " segments");
			// Segments are appended to the playlist's list, created here if it is still null.
			if(mainPl.segments == null) mainPl.segments = new ArrayList<HSSDownloadSegment>();
			mainPl.segments.addAll(parser.segments);

			// add the extra playlists to the list
			HSSLog.d("HSSDownloadManager", "playlist contains " + parser.playlists.size() + " variants");
			// Variants are appended after any existing playlists, so their indexes continue from
			// the current list size.
			for(HSSDownloadPlaylist p : parser.playlists){
				d.addPlaylist(p);
			}

			mainPl.redirectionChecked = true;
			
			if(playlistIdx == 0){
				// choose the good bandwidth for the download
				int chosenIdx = -1;
				long bw = 0;
				// The cap is inclusive here: variants at 800k, 2M and 4M (indexes 1 to 3) with a
				// cap of 3M pick index 2; with no cap, index 3.
				for(int i=1;i<d.getPlaylists().size();i++){
					HSSDownloadPlaylist p = d.getPlaylists().get(i);
					if(p.bitrate > bw && (d.getMaxVideoBitrate() <= 0 || p.bitrate <= d.getMaxVideoBitrate())){
						chosenIdx = i;
						bw = p.bitrate;
					}
				}
				if(chosenIdx > 0){
					HSSLog.d("HSSDownloadManager", "selecting variant with bitrate " + bw);
					d.getPlaylists().get(chosenIdx).download = true;
					// Index 0 is the master, so the forced video level is one less than the
					// playlist index: index 2 gives level 1.
					d.setForcedVideoLevel(chosenIdx-1);
				}
				else if(chosenIdx == -1 && d.getPlaylists().size() > 1){
					HSSLog.e("HSSDownloadManager", "missing bitrate information for variant playlists");
					addFailure(d, HSSDownload.FAILED_FRAG_LIST, 8, "HLS playlists must include bitrate information");
					return;
				}
			}

			// now check if we should download another playlist
			int i = playlistIdx + 1;
			// At most one request is issued per call; its response calls this method again with
			// that index, which continues the scan after it. A master with one chosen variant at
			// index 2 therefore takes two responses.
			while(i < d.getPlaylists().size()){
				if(d.getPlaylists().get(i).download){
					HSSLog.d("HSSDownloadManager", "launching download of playlist " + i + " for download " + d.getId() + ": " + d.getPlaylists().get(i).url);
					HSSDownloadRequest r = new HSSDownloadRequest(HSSDownloadRequest.RequestType.RequestTypePlaylist, d, i);
					synchronized(mainRequests){
						int reqId = downloadRequestManager.addRequest("variant playlist", d.getPlaylists().get(i).url, Request.HTTP_GET_REQUEST, null);
						mainRequests.put(reqId, r);
					}
					// launch completed, we should wait before getting the next one
					return;
				}
				i ++;
			}

			// no more playlist to retrieve, move on to segment queue
			if(i == d.getPlaylists().size()){
				// Unlike the Smooth and Dash paths, the next step runs directly on this thread
				// instead of being posted.
				HSSLog.d("HSSDownloadManager", "retrieved all playlists, will start download segments for HLS for download " + d.getId());
				// save the playlists
				savePlaylistsToDisk(d);

				d.setProperty(HSSDownload.HSSDOWNLOAD_FLAG_FRAGMENT_LIST_RETRIEVED);
				d.setProperty(HSSDownload.HSSDOWNLOAD_FLAG_PROTECTION_CHECKED);
				d.clearCurrent(HSSDownload.HSSDOWNLOAD_CURRENT_FRAGMENT_LIST);

				// reset current playlist selection
				d.setCurSegment(-1);

				// next step of the download
				launchDownloadStep(d);
			}
		}
		catch(Exception e){
			e.printStackTrace();
			addFailure(d, HSSDownload.FAILED_FRAG_LIST, 0, "Could not parse the HLS playlist: " + e.getMessage());
		}
	}

	/**
	 * Parses a Smooth Streaming manifest the same way processDashManifest does. It replaces the
	 * playlists after index 0, records the manifest's DRM header and a PlayReady protection type
	 * when the system ID matches, picks one quality per stream, saves the playlists, and posts the
	 * step.
	 */
	private void processSmoothManifest(final HSSDownload d, byte[] data){
		try{
			HSSDownloadPlaylist mainPl = d.getPlaylists().get(0);
			String playlistRedirUri = mainPl.redirectedUri;
			// this name is only used for local saving of the master playlist
			String playlistName = CUtils.hash(mainPl.url, "UTF-8", "");
			String destFolder = ensureDownloadFolder(d);

			// save the playlist
			if(data != null)
				FileUtils.saveFile(joinPath(destFolder, playlistName), data);

			SAXParser sp = SAXParserFactory.newInstance().newSAXParser();
			SSMManifestHandler handler = new SSMManifestHandler(mainPl.url);
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			sp.parse(bais, handler);

			// process
			synchronized (d) {
				// remove all playlists beyond the first one
				while(d.getPlaylists().size() > 1)
					d.getPlaylists().remove(d.getPlaylists().size() - 1);

				for(HSSDownloadPlaylist p : handler.playlists){
					p.redirectedUri = playlistRedirUri;
					// so that we don't check backworks redirection
					p.redirectionChecked = true;
					d.addPlaylist(p);
				}

				// process DRM
				if(handler.drmHeader != null)
					d.addDRMHeader(handler.drmHeader);
				if(handler.systemId != null){
					if(handler.systemId.toUpperCase().replace("-", "").indexOf("") >= 0){
						d.addProtectionType(HSSDownload.PROTECTION_PR);
						d.setProperty(HSSDownload.HSSDOWNLOAD_FLAG_PROTECTED);
					}
				}
				
				
				HashMap<Object, ArrayList<HSSDownloadPlaylist>> playlistsPerStream = new HashMap<Object, ArrayList<HSSDownloadPlaylist>>();
				for(int i=1;i<d.getPlaylists().size();i++){
					HSSDownloadPlaylist p = d.getPlaylists().get(i);
					ArrayList<HSSDownloadPlaylist> list = playlistsPerStream.get(p.index);
					if(list == null){
						list = new ArrayList<HSSDownloadPlaylist>();
						playlistsPerStream.put(p.index, list);
					}
					list.add(p);
				}
				
				for(ArrayList<HSSDownloadPlaylist> list : playlistsPerStream.values()){
					String type = list.get(0).type;
					
					// choose the best playlist considering the quality settings and avail bitrates
					long desiredBR = Long.MAX_VALUE;
					if(d.getMaxVideoBitrate() > 0)
						desiredBR = d.getMaxVideoBitrate();

					long bestBRForDownload = 0;
					int indexForDownload = -1;

					long minBR = Long.MAX_VALUE;
					int indexMinBR = -1;

					if(type.equalsIgnoreCase("VIDEO")){
						for(int i=0;i<list.size();i++){
							HSSDownloadPlaylist p = list.get(i);
							// looking for suitable quality
							if(p.bitrate < minBR){
								minBR = p.bitrate;
								indexMinBR = i;
							}
							if(p.bitrate > bestBRForDownload && p.bitrate < desiredBR){
								bestBRForDownload = p.bitrate;
								indexForDownload = i;
							}
						}
						if(indexForDownload >= 0){
							HSSLog.d("HSSDownloadManager", "selected index " + indexForDownload + " for download "  + d.getId());
							d.setForcedVideoLevel(indexForDownload);
							list.get(indexForDownload).download = true;
						}
						else{
							if(indexMinBR >= 0){
								HSSLog.d("HSSDownloadManager", "downloading min index " + indexMinBR  + " for download "  + d.getId());
								d.setForcedVideoLevel(indexMinBR);
								list.get(indexMinBR).download = true;
							}
							else{
								HSSLog.e("HSSDownloadManager", "no quality selected for a stream of download " + d.getId() + ", may cause playback issues");
							}
						}
					}
					else{
						// only the first level is downloaded
						list.get(0).download = true;
					}
				}
			}

			savePlaylistsToDisk(d);

			d.setProperty(HSSDownload.HSSDOWNLOAD_FLAG_FRAGMENT_LIST_RETRIEVED);
			d.clearCurrent(HSSDownload.HSSDOWNLOAD_CURRENT_FRAGMENT_LIST);
			d.setProperty(HSSDownload.HSSDOWNLOAD_FLAG_PROTECTION_CHECKED);
			mainPl.redirectionChecked = true;

			// next step of the download
			postLaunchStep(d);
		}
		catch(Exception e){
			e.printStackTrace();
			addFailure(d, HSSDownload.FAILED_FRAG_LIST, 0, "Could not parse the Smooth Streaming manifest: " + e.getMessage());
		}
	}


	/**
	 * Restores the playlists and DRM headers, read in the order savePlaylistsToDisk writes them. A
	 * missing file leaves the download unchanged. A read or deserialization failure reports
	 * security event 3 and leaves them unset.
	 */
	@SuppressWarnings("unchecked")
	private static void loadPlaylistsFromDisk(HSSDownload d){
		byte[] b = null;
		try{ b = FileUtils.getFile(joinPath(d.getDownloadFolder(), ""));  }
		catch(IOException e){  e.printStackTrace();  }

		if(b == null){
			return;
		}
		ObjectInputStream ois = null;
		try{

			ois = new ObjectInputStream(new ByteArrayInputStream(b));
			// get the playlists
			
			List<HSSDownloadPlaylist> pls = (List<HSSDownloadPlaylist>)ois.readObject();
			// get the headers
			List<byte[]> headers = (List<byte[]>)ois.readObject();
			
			d.setPlaylists(pls);
			d.setDRMHeaders(headers);

			ois.close();
		}
		catch(Exception e){
			e.printStackTrace();
			if(SecurityManager.getInstance() != null)
				SecurityManager.getInstance().reportSecurityEvent(3, "HSSDownloadManager could not load its downloads");
		}
		finally{
			if(ois != null){
				try{ois.close();}
				catch(Exception e){  e.printStackTrace();  }
			}
		}
	}

	/**
	 * Serializes the playlists and then the DRM headers into the download folder; errors are
	 * printed and otherwise ignored, so the in-memory state stays authoritative.
	 */
	private static void savePlaylistsToDisk(HSSDownload d){
		ByteArrayOutputStream bos = null;
		ObjectOutputStream oos = null;
		try{
			bos = new ByteArrayOutputStream();
			oos = new ObjectOutputStream(bos);
			
			oos.writeObject(d.getPlaylists());
			oos.writeObject(d.getDRMHeaders());
			
			oos.flush();
			String p = joinPath(d.getDownloadFolder(), "");
			FileUtils.saveFile(p, bos.toByteArray());
			oos.close();
		}
		catch(Exception e){  e.printStackTrace();  }
		finally{
			if(oos != null){
				try{oos.close();}
				catch(Exception e){  e.printStackTrace();  }
			}
		}
	}
	

	/**
	 * Advances one download by issuing whatever requests its state still needs, then returns; each
	 * response re-posts this method. It runs only for active downloads whose network constraints
	 * hold. The launchingStep flag lets a single thread run the step at a time, and a second
	 * caller returns immediately. When nothing is left to fetch, the download becomes DONE.
	 */
	private void launchDownloadStep(final HSSDownload d){
		boolean allComplete = true;
		HSSLog.d("HSSDownloadManager", "launch step for download " + d.getId());
		
		// A download dropped from the active list by interruptDownload stops here, so stale
		// responses that post a step do nothing.
		synchronized (activeDownloads) {
			if(!activeDownloads.contains(d)){
				HSSLog.w("HSSDownloadManager", "download " + d.getId() + " is not active");
				return;
			}
		}
		
		if(!HSSConstraintsChecker.checkConstraints(getNetworkConstraintsFor(d))){
			HSSLog.d("HSSDownloadManager", "stopping download " + d.getId() + ": wrong connection type");
			setDownloadState(d, HSSDownloadState.WAITING);
			return;
		}
		
		
		// we make sure only one thread enters the step loop at the same time and exit asap
		synchronized (d) {
			// A concurrent step returns instead of waiting; the step already running or the next
			// response re-evaluates the flags.
			if(d.launchingStep)
				return;
			d.launchingStep =true;
		}
		
		try{
			// first check if we should send a play
			if(!d.hasProperty(HSSDownload.HSSDOWNLOAD_FLAG_INIT_DONE)){
				HSSLog.d("HSSDownloadManager", "should init download " + d.getId());
	
				// now we need to fetch some information about the video
				setDownloadStatus(d, HSSDownloadStatus.STATUS_RETRIEVING_INFOS);
				
				// Returning here skips a second play request while one is in flight or after three
				// play failures; the finally block still resets launchingStep.
				if(d.hasCurrent(HSSDownload.HSSDOWNLOAD_CURRENT_INIT) || d.failedCount(HSSDownload.FAILED_PLAY) >= 3 ){
					return;
				}
				
				if(!TextUtils.isEmpty(d.getToken())){
					// Without a key payload, the key exchange is requested first;
					// FingerprintListener.onServerPublicKeyCompleted posts this step again for
					// downloads whose init isn't done.
					if(SecurityManager.getInstance().buildKeyPayload() == null){
						// do the key exchange first
						keyManager.addListener(fingerprintListener);
						keyManager.requestPublicKey();
						
						return;
					}
					
					HashMap<String, String> extraHeaders = new HashMap<String, String>();
					extraHeaders.put("", "play");
					extraHeaders.put("", "play");
					if(d.getToken() != null)
						extraHeaders.put("", d.getToken());
					extraHeaders.put("delivery", "DOWNLOAD");
					if(d.getTokenMode() != null){
						extraHeaders.put("type", d.getTokenMode());
					}
					
					HashMap<String, String> getParams = new HashMap<String, String>();
					
					// CURRENT_INIT is set before the request is queued, so a concurrent step sees
					// the play request as in flight.
					d.setCurrent(HSSDownload.HSSDOWNLOAD_CURRENT_INIT);
					
					// should send a play request
					HSSDownloadRequest r = new HSSDownloadRequest(HSSDownloadRequest.RequestType.RequestTypePlay, d, null);
	
					// The ID and mapping are stored under the same lock that HSSRequestCallback
					// takes before removing, so a fast response cannot miss its mapping.
					synchronized(serviceRequests){
						int reqId = requestManager.addServiceRequest("play", "", SecurityManager.getInstance().buildKeyPayload().getBytes(), getParams, extraHeaders, null);
						serviceRequests.put(reqId, r);
					}
				}
				else{
					// A download without a token and without INIT_DONE cannot be started; this
					// error sets it WAITING until it is reset.
					setDownloadError(d, new HSSDownloadError(8, "Missing parameter to init download"));
				}
				
			}
			else{
				setDownloadStatus(d, HSSDownloadStatus.STATUS_DOWNLOADING);
	
				if(d.hasProperty(HSSDownload.HSSDOWNLOAD_FLAG_FRAGMENTED)){
					HSSLog.d("HSSDownloadManager", "download " + d.getId() + " is fragmented");
					// Until the fragment list exists nothing else can be scheduled, so after
					// issuing the manifest or HEAD request the step returns.
					if(!d.hasProperty(HSSDownload.HSSDOWNLOAD_FLAG_FRAGMENT_LIST_RETRIEVED)){
						HSSLog.d("HSSDownloadManager", "should retrieve fragment list for download " + d.getId());
						if(d.hasCurrent(HSSDownload.HSSDOWNLOAD_CURRENT_FRAGMENT_LIST) || d.failedCount(HSSDownload.FAILED_FRAG_LIST) >= 3 ){
							return;
						}
						HSSLog.d("HSSDownloadManager", "launch FragmentListForDownload "  + d.getId());

						// A consumed main URL is renewed first. The manifest request below still
						// goes out with the current URL, unless a replay is already in flight, in
						// which case the step returns and waits for it.
						if(d.hasProperty(HSSDownload.HSSDOWNLOAD_FLAG_MAIN_URL_CONSUMMED)){
							if(d.getToken() != null){
								if(d.hasCurrent(HSSDownload.HSSDOWNLOAD_CURRENT_INIT)){
									HSSLog.d("HSSDownloadManager", "launch frag list: replay request already in progress");
									// just wait for the completion
									return;
								}
								replayPlayRequest(d);
							}
							else if(externalDownloadHandler != null){
								String dl = externalDownloadHandler.getDownloadUrl(d.getId());
								if(dl != null){
									d.clearProperty(HSSDownload.HSSDOWNLOAD_FLAG_MAIN_URL_CONSUMMED);
									d.setMainUrl(dl);
								}
							}
						}
						
						// should retrieve the fragment list
						switch(d.getFragmentationType()){
						// Each launcher sets CURRENT_FRAGMENT_LIST, and the matching response
						// handler clears it, which lets the next step proceed.
						case HSSDownload.FRAGMENTATION_TYPE_HLS:
							HSSLog.d("HSSDownloadManager", "launch HLS manifest request");
							launchHlsManifest(d);
							break;
						case HSSDownload.FRAGMENTATION_TYPE_SSM:
							HSSLog.d("HSSDownloadManager", "launch SSM manifest request");
							launchSsmManifest(d);
							break;
						case HSSDownload.FRAGMENTATION_TYPE_MANUAL:
							HSSLog.d("HSSDownloadManager", "launch manual fragmentation request");

							d.setCurrent(HSSDownload.HSSDOWNLOAD_CURRENT_FRAGMENT_LIST);

							// ask the file content size to the server
							HSSDownloadRequest r = new HSSDownloadRequest(HSSDownloadRequest.RequestType.RequestTypePlaylist, d, null);
							synchronized(mainRequests){
								// A HEAD request needs only the headers;
								// processContentLengthHeaders uses Content-Length to build the
								// byte ranges.
								int reqId = downloadRequestManager.addRequest("touch", d.getMainUrl(), Request.HTTP_HEAD_REQUEST, null);
								mainRequests.put(reqId, r);
							}
							break;

						case HSSDownload.FRAGMENTATION_TYPE_DASH:
							HSSLog.d("HSSDownloadManager", "launch Dash manifest request");
							launchDashManifest(d);
							break;
							
						default:
							// A fragmented download with an unknown type ends up as an unhandled
							// error in the catch below.
							throw new AssertionError("");
						}
						return;
					} // end if not playlist
					
					// Playlists are not part of the saved download map, so after a restart they
					// are reloaded from the per-download file.
					if(d.getPlaylists() == null){
						// get the playlists from disk
						loadPlaylistsFromDisk(d);
					}
					
					// should we retrieve the license
					if(d.hasProperty(HSSDownload.HSSDOWNLOAD_FLAG_PROTECTED) && !d.hasProperty(HSSDownload.HSSDOWNLOAD_FLAG_PROTECTION_DONE) 
							&& !d.retrieveLicenseLater()){
						HSSLog.d("HSSDownloadManager", "should retrieve a license for download " + d.getId());
						allComplete = false;
						// The license, extra file and segment stages are all checked in the same
						// pass, so segments download while the license request is pending.
						if(!d.hasCurrent(HSSDownload.HSSDOWNLOAD_CURRENT_PROTECTION) && d.failedCount(HSSDownload.FAILED_LICENSE) < 3){
							// A fingerprint still to be sent blocks the license request;
							// FingerprintListener re-posts the step for protected downloads when
							// it completes.
							if(SecurityManager.getInstance().shouldSendFingerprint()){
								HSSLog.d("HSSDownloadManager", "must send fingerprint");
								SecurityManager.getInstance().sendFingerprint();
								return;
							}
							if(SecurityManager.getInstance().isBlocked()){
								addFailure(d, HSSDownload.FAILED_LICENSE, 19, "device blocked");
								return;
							}

							// The index passed the last protection type without success, so the
							// license step fails with type 12.
							if(d.curProtectionIndex >= d.getProtectionCount()){
								HSSLog.d("HSSDownloadManager", "cur protection index " + d.curProtectionIndex + "" + d.getProtectionCount());
								addFailure(d, HSSDownload.FAILED_LICENSE, 12, "could not retrieve a license with any drm agent");
								return;
							}

							// The protection at curProtectionIndex decides the DRM system;
							// addFailure moves the index after three license failures.
							switch(d.getProtectionType(d.curProtectionIndex)){
							case HSSDownload.PROTECTION_PR:
								HSSLog.d("HSSDownloadManager",  "launch Playready license for download " + d.getId());
								launchPlayReadyLicense(d);
								break;
								
							case HSSDownload.PROTECTION_AES:
								// The current key index is reset before the AES path, which marks
								// protection as done without fetching keys.
								d.mCurrentKey = -1;
								HSSLog.d("HSSDownloadManager",  "launch AES license for download " + d.getId());
								launchAesLicense(d);
								break;
								
							case HSSDownload.PROTECTION_MARLIN:
								HSSLog.d("HSSDownloadManager",  "launch Marlin license for download " + d.getId());
								launchMarlinLicense(d);
								break;
								
							case HSSDownload.PROTECTION_WIDEVINE:
								HSSLog.d("HSSDownloadManager",  "launch Widevine license for download " + d.getId());
								launchWidevineLicense(d);
								break;

							default:
								// unhandled protection, we return an error
								addFailure(d, HSSDownload.FAILED_LICENSE, 18, "Download marked as protected but protection type not handled");
								return;
							}
						}
					}
	
					// check for extra file
					if(d.extraFileUrl() != null && d.extraFileUrl().length() > 0 && !d.hasProperty(HSSDownload.HSSDOWNLOAD_FLAG_EXTRA_FILE_DONE)){
						// The extra file counts as unfinished until EXTRA_FILE_DONE is set, even
						// while its request is in flight.
						if(!d.hasCurrent(HSSDownload.HSSDOWNLOAD_CURRENT_EXTRA_FILE))
							launchExtraFileDownload(d);
						allComplete = false;
					}

					// should we retrieve the segments
					if(!d.hasProperty(HSSDownload.HSSDOWNLOAD_FLAG_FRAGMENTS_DOWNLOADED)){
						HSSLog.d("HSSDownloadManager", "download " + d.getId() + " still has segments to download");
						// CURRENT_FRAGMENTS means a segment queue is being worked on; it is
						// cleared only when every segment is on disk.
						if(!d.hasCurrent(HSSDownload.HSSDOWNLOAD_CURRENT_FRAGMENTS) && d.failedCount(HSSDownload.FAILED_SEGMENT) < 3){
							// initialize our position in the playlist
							d.setCurPlaylist(-1);
							d.setCurSegment(0);
							
							if(d.getPlaylists() != null){
								for(HSSDownloadPlaylist p : d.getPlaylists()){
									// The widest playlist decides how many segment indexes
									// computeSegmentList walks: playlists of 120 and 80 segments
									// give 120.
									if(p.segments != null && p.segments.size() > d.getMaxSegmentsPerPlaylist()){
										d.setMaxSegmentsPerPlaylist(p.segments.size());
									}
								}
							}
							else
								d.setMaxSegmentsPerPlaylist(1);
		
							HSSLog.d("HSSDownloadManager", "will launch download of segments for download " + d.getId());
							// computeSegmentList builds or reuses the queue and starts the first
							// batch of segment requests.
							computeSegmentList(d);
						}
						allComplete = false;
					}
	
					// Reaching here with nothing pending means the license, extra file and
					// segments are all done.
					if(allComplete){
						// set the right download status
						setDownloadStatus(d, HSSDownloadStatus.STATUS_FINISHED);
						setDownloadState(d, HSSDownloadState.DONE);
						
						// download is complete: we notify
						if(d.getToken() != null)
							sendDownloadReport(d);
					}
					return;
				} // end if fragmented
	
				// Non-fragmented path: the sliced piece, extra file, main file and license are
				// checked in this order, each issuing its own request.
				if(d.hasProperty(HSSDownload.HSSDOWNLOAD_FLAG_SLICED) && !d.hasProperty(HSSDownload.HSSDOWNLOAD_FLAG_SLICE_DONE)){
					allComplete = false;
					// download the slice
					if(!d.hasCurrent(HSSDownload.HSSDOWNLOAD_CURRENT_SLICE) && d.failedCount(HSSDownload.FAILED_SLICE) < 3){
						HSSLog.d("HSSDownloadManager", "will launch slice download");
						
						boolean urlConsumed = d.hasProperty(HSSDownload.HSSDOWNLOAD_FLAG_SLICE_URL_CONSUMMED);
						
						String dest = ensureDownloadFolder(d);
						if(dest == null){
							HSSLog.e("HSSDownloadManager", "dest path is null");
							setDownloadError(d, new HSSDownloadError(3, "cannot get path for download"));
						}
						else{
							boolean waitForReplay = false;
							// A token download with a replay in flight waits for it rather than
							// reusing the consumed URL. The external handler's new slice URL is
							// stored as the main URL, and the request below still uses
							// getSliceUrl.
							if(urlConsumed){
								HSSLog.w("HSSDownloadManager", "slice url consummed, try to retrieve new one");
								if(d.getToken() != null){
									if(d.hasCurrent(HSSDownload.HSSDOWNLOAD_CURRENT_INIT))
										waitForReplay = true;
									else
										replayPlayRequest(d);
								}
								else if(externalDownloadHandler != null){
									String dl = externalDownloadHandler.getSliceUrl(d.getId());
									if(dl != null){
										d.setMainUrl(dl);
										d.clearProperty(HSSDownload.HSSDOWNLOAD_FLAG_MAIN_URL_CONSUMMED);
									}
								}
							}
							
							// The request is sent only when no replay is pending; otherwise the
							// replay response posts a new step.
							if(!waitForReplay){
								d.setCurrent(HSSDownload.HSSDOWNLOAD_CURRENT_SLICE);
								HSSDownloadRequestSettings hrs = new HSSDownloadRequestSettings(context, agent.getParams().certStoreResource, dest, true, false, false);

								HSSDownloadRequest r = new HSSDownloadRequest(HSSDownloadRequest.RequestType.RequestTypeSlice, d, null);
								synchronized(mainRequests){
									HashMap<String, String> headers = new HashMap<String, String>();
									try{
										headers.put("", HSSAuthentManager.getInstance().getDeviceId());
										headers.put("", HSSAuthentManager.getInstance().getRawDeviceId());
										headers.put("", HSSAgent.getHssServiceId());
									}
									catch(Exception e){  e.printStackTrace();  }
									
									HSSLog.d("HSSDownloadManager", "will download slice to " + dest + "");
									int reqId = downloadRequestManager.addRequest("", d.getSliceUrl(), Request.HTTP_GET_REQUEST, null, HSSRequestCategoryHandler.CATEGORY_MOVIE, hrs, true, headers);
									mainRequests.put(reqId, r);
									HSSLog.d("HSSDownloadManager", "slice request added with id " + reqId);
								}
							}
						}
					}
				}
	
				// should we download the extra file
				if(d.extraFileUrl() != null && d.extraFileUrl().length() > 0 && !d.hasProperty(HSSDownload.HSSDOWNLOAD_FLAG_EXTRA_FILE_DONE)){
					if(!d.hasCurrent(HSSDownload.HSSDOWNLOAD_CURRENT_EXTRA_FILE))
						launchExtraFileDownload(d);
					allComplete = false;
				}
	
				// should we download the video file
				if(d.hasProperty(HSSDownload.HSSDOWNLOAD_FLAG_MAIN_REQUIRED) && !d.hasProperty(HSSDownload.HSSDOWNLOAD_FLAG_MAIN_DONE)){
					// The main file is downloaded only for downloads flagged MAIN_REQUIRED, which
					// detectFragmentation sets for sliced downloads with an unrecognized URL.
					allComplete = false;
					if(!d.hasCurrent(HSSDownload.HSSDOWNLOAD_CURRENT_MAIN) && d.failedCount(HSSDownload.FAILED_MAIN) < 3){
						HSSLog.d("HSSDownloadManager", "will launch main download");
						
						boolean urlConsumed = d.hasProperty(HSSDownload.HSSDOWNLOAD_FLAG_MAIN_URL_CONSUMMED);
						
						String dest = ensureDownloadFolder(d);
						if(dest == null){
							HSSLog.e("HSSDownloadManager", "dest path is null");
							setDownloadError(d, new HSSDownloadError(3, "cannot get path for download"));
						}
						else{
							boolean waitForReplay = false;
							if(urlConsumed){
								if(d.getToken() != null){
									if(d.hasCurrent(HSSDownload.HSSDOWNLOAD_CURRENT_INIT))
										waitForReplay = true;
									else
										replayPlayRequest(d);
								}
								else if(externalDownloadHandler != null){
									String dl = externalDownloadHandler.getDownloadUrl(d.getId());
									if(dl != null){
										d.setMainUrl(dl);
										d.clearProperty(HSSDownload.HSSDOWNLOAD_FLAG_MAIN_URL_CONSUMMED);
									}
								}
							}
							
							if(!waitForReplay){
								d.setCurrent(HSSDownload.HSSDOWNLOAD_CURRENT_MAIN);
								// The settings differ from the slice request only in their boolean
								// flags; both write into the download folder.
								HSSDownloadRequestSettings hrs = new HSSDownloadRequestSettings(context, agent.getParams().certStoreResource, dest, false, true, false);

								HSSDownloadRequest r = new HSSDownloadRequest(HSSDownloadRequest.RequestType.RequestTypeMainFile, d, null);
								synchronized(mainRequests){
									HashMap<String, String> headers = new HashMap<String, String>();
									try{
										headers.put("", HSSAuthentManager.getInstance().getDeviceId());
										headers.put("", HSSAuthentManager.getInstance().getRawDeviceId());
										headers.put("", HSSAgent.getHssServiceId());
									}
									catch(Exception e){  e.printStackTrace();  }
									int reqId = downloadRequestManager.addRequest("", d.getMainUrl(), Request.HTTP_GET_REQUEST, null, HSSRequestCategoryHandler.CATEGORY_MOVIE, hrs, true, headers);
									mainRequests.put(reqId, r);
								}
							}
						}
					}
				}
	
				// should we retrieve the license
				if(d.hasProperty(HSSDownload.HSSDOWNLOAD_FLAG_PROTECTED) && !d.hasProperty(HSSDownload.HSSDOWNLOAD_FLAG_PROTECTION_DONE) 
						&& !d.retrieveLicenseLater()){
					// For non-fragmented downloads the fingerprint and blocked checks run even
					// while a license request is already in flight.
					if(SecurityManager.getInstance().shouldSendFingerprint()){
						HSSLog.d("HSSDownloadManager", "must send fingerprint");
						SecurityManager.getInstance().sendFingerprint();
						return;
					}
					else if(SecurityManager.getInstance().isBlocked()){
						addFailure(d, HSSDownload.FAILED_LICENSE, 19, "device blocked");
						return;
					}
					
					if(!d.hasCurrent(HSSDownload.HSSDOWNLOAD_CURRENT_PROTECTION) && d.failedCount(HSSDownload.FAILED_LICENSE) < 3){
						// Non-fragmented downloads use PlayReady only; the protection index isn't
						// consulted here.
						launchPlayReadyLicense(d);
					}
					allComplete = false;
				}

				// Completion needs every required part done. Listeners get STATUS_FINISHED and
				// DONE, and token downloads also send a report to the service.
				if(allComplete){
					// set the right download status
					setDownloadStatus(d, HSSDownloadStatus.STATUS_FINISHED);
					setDownloadState(d, HSSDownloadState.DONE);
					
					// download is complete: we notify
					if(d.getToken() != null)
						sendDownloadReport(d);
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
			setDownloadError(d, new HSSDownloadError(5, "unhandled error: " + e.getMessage()));
		}
		finally{
			// Reset on every exit path, including the early returns above, so the next posted step
			// can run.
			d.launchingStep =false;
		}
	}
	
	/**
	 * Sends a service request carrying the token and key payload to report completion; no mapping
	 * is stored, so its response is not tracked.
	 */
	private void sendDownloadReport(final HSSDownload d){
		HashMap<String, String> extraHeaders = new HashMap<String, String>();
		extraHeaders.put("", "play");
		extraHeaders.put("", "");
		extraHeaders.put("", d.getToken());

		requestManager.addServiceRequest("", "", SecurityManager.getInstance().buildKeyPayload().getBytes(), null, extraHeaders, null);
	}

	/**
	 * Moves a running download to WAITING when its constraints no longer hold; otherwise it queues
	 * a launch pass.
	 */
	final void refreshDownloadState(HSSDownload d){
		if(!HSSConstraintsChecker.checkConstraints(getNetworkConstraintsFor(d))){
			if(d.getState() == HSSDownloadState.RUNNING)
				setDownloadState(d, HSSDownloadState.WAITING);
		}
		else{
			scheduleLaunch();
		}	
	}
	
	
	/**
	 * Asks the service for fresh URLs for a token download whose URL has been consumed. The
	 * response goes through the RequestTypePlay branch, which replaces the URLs, clears the
	 * consumed flags and posts the step.
	 */
	private void replayPlayRequest(final HSSDownload d){
		// should send a specific play/replay request
		HashMap<String, String> extraHeaders = new HashMap<String, String>();
		extraHeaders.put("", "play");
		extraHeaders.put("", "replay");
		if(d.getToken() != null)
			extraHeaders.put("", d.getToken());
		if(d.getExternalId() != null)
			extraHeaders.put("", d.getFID());
		extraHeaders.put("delivery", "DOWNLOAD");
		
		HashMap<String, String> params = new HashMap<String, String>();
		
		// CURRENT_INIT marks the replay as in flight, so callers wait for it instead of sending
		// another.
		d.setCurrent(HSSDownload.HSSDOWNLOAD_CURRENT_INIT);
		
		HSSDownloadRequest r = new HSSDownloadRequest(HSSDownloadRequest.RequestType.RequestTypePlay, d, null);

		synchronized(serviceRequests){
			int reqId = requestManager.addServiceRequest("replay", "", SecurityManager.getInstance().buildKeyPayload().getBytes(), params, extraHeaders, null);
			serviceRequests.put(reqId, r);
		}
	}
	
	/**
	 * Resets the playlists to a single manifest entry, sets CURRENT_FRAGMENT_LIST, and requests
	 * the full manifest URL; the response goes to processDashManifest through RequestTypePlaylist
	 * with playlist index 0.
	 */
	private void launchDashManifest(final HSSDownload d){
		d.setCurrent(HSSDownload.HSSDOWNLOAD_CURRENT_FRAGMENT_LIST);

		HSSLog.d("HSSDownloadManager", "will download Dash manifest for download " + d.getId());
		HSSDownloadRequest r = new HSSDownloadRequest(HSSDownloadRequest.RequestType.RequestTypePlaylist, d, 0);

		// Resetting the playlists makes the size check below true, so the manifest entry is always
		// recreated.
		d.setPlaylists(null);
		String url = null;
		try{
			// Only the URL path is stored as the entry's URL; the request itself uses the full
			// main URL.
			url = Uri.parse(d.getMainUrl()).getPath();
			HSSLog.d("HSSDownloadManager", "url of manifest for serialization is " + url + " and full url is " + d.getMainUrl());
		}
		catch(Exception e){
			addFailure(d, HSSDownload.FAILED_FRAG_LIST, 8, "Manifest URL is malformed or unsupported format");
			return;
		}

		// always add the primary (manifest) playlist
		if(d.getPlaylists() == null || d.getPlaylists().size() == 0){
			HSSDownloadPlaylist p = new HSSDownloadPlaylist();
			p.url = url;
			p.bitrate = 0;
			p.download = true;
			d.addPlaylist(p);
		}

		// set the playlist index
		d.setCurPlaylist(0);

		// The destination folder is null, so the manifest body is delivered as data to
		// handleRequestComplete.
		HSSDownloadRequestSettings rs = new HSSDownloadRequestSettings(context, agent.getParams().certStoreResource, null, true, false, true);
		
		synchronized(mainRequests){
			int reqId = downloadRequestManager.addRequest("manifest_request", d.getMainUrl(), Request.HTTP_GET_REQUEST, null, HSSRequestCategoryHandler.CATEGORY_MOVIE, rs, true, null);
			mainRequests.put(reqId, r);
		}
	}
	
	/**
	 * Same sequence as launchDashManifest; the response goes to processSmoothManifest through
	 * RequestTypePlaylist.
	 */
	private void launchSsmManifest(final HSSDownload d){
		d.setCurrent(HSSDownload.HSSDOWNLOAD_CURRENT_FRAGMENT_LIST);

		HSSLog.d("HSSDownloadManager", "will download SSM manifest for download " + d.getId());
		HSSDownloadRequest r = new HSSDownloadRequest(HSSDownloadRequest.RequestType.RequestTypePlaylist, d, 0);

		d.setPlaylists(null);
		String url = null;
		try{
			url = Uri.parse(d.getMainUrl()).getPath();
			HSSLog.d("HSSDownloadManager", "url of manifest for serialization is " + url + " and full url is " + d.getMainUrl());
		}
		catch(Exception e){
			addFailure(d, HSSDownload.FAILED_FRAG_LIST, 8, "Manifest URL is malformed or unsupported format");
			return;
		}

		// always add the primary (manifest) playlist
		if(d.getPlaylists() == null || d.getPlaylists().size() == 0){
			HSSDownloadPlaylist p = new HSSDownloadPlaylist();
			p.url = url;
			p.bitrate = 0;
			p.download = true;
			d.addPlaylist(p);
		}

		// set the playlist index
		d.setCurPlaylist(0);

		HSSDownloadRequestSettings rs = new HSSDownloadRequestSettings(context, agent.getParams().certStoreResource, null, true, false, true);
		
		synchronized(mainRequests){
			int reqId = downloadRequestManager.addRequest("manifest_request", d.getMainUrl(), Request.HTTP_GET_REQUEST, null, HSSRequestCategoryHandler.CATEGORY_MOVIE, rs, true, null);
			mainRequests.put(reqId, r);
		}
	}
	
	/**
	 * Starts HLS discovery with the master playlist as entry 0, using the full URL, which
	 * processHlsPlaylist resolves variants against; the request's extra 0 tells the response
	 * handler which playlist it is.
	 */
	private void launchHlsManifest(HSSDownload d){
		d.setCurrent(HSSDownload.HSSDOWNLOAD_CURRENT_FRAGMENT_LIST);

		// we should reset the current playlist list
		d.setPlaylists(null);
		// download the first playlist of the list
		HSSDownloadPlaylist initialP = new HSSDownloadPlaylist();
		initialP.url = d.getMainUrl();
		d.addPlaylist(initialP);
		HSSLog.d("HSSDownloadManager", "Retrieve master playlist with url: " + d.getMainUrl());
		HSSDownloadRequest r = new HSSDownloadRequest(HSSDownloadRequest.RequestType.RequestTypePlaylist, d, 0);
		
		synchronized(mainRequests){
			int reqId = downloadRequestManager.addRequest("master playlist", d.getMainUrl(), Request.HTTP_GET_REQUEST, null);
			mainRequests.put(reqId, r);
		}
	}
	
	/**
	 * Keeps up to maxPendingSegments requests in flight for a download. It walks the queue from
	 * the front, drops segments already on disk, honours a seek request from the player, stops on
	 * low disk space, and emits throttled progress. When the queue is empty, it marks the segments
	 * done and posts the step. The launchingPendingSegment flag lets only one caller run at a
	 * time.
	 */
	private void launchPendingSegments(HSSDownload d){
		synchronized (d) {
			if(d.launchingPendingSegment)
				return;
			d.launchingPendingSegment = true;
		}
		
		try{
			ArrayList<FileRecord> segs = null;
			synchronized(segmentQueues){
				segs = segmentQueues.get(d.getId());
			}
			String p = ensureDownloadFolder(d);

			// The queue was stored by computeSegmentList before this is called; later calls come
			// from onSegmentReceived.
			HSSLog.d("HSSDownloadManager", "launch pending segments for download " + d.getId() + " queue size is " + segs.size());

			int nbParallel = 0;
			int i=0;
			
			// check the seek file
			if(FileUtils.exists(joinPath(p, "seek"))){
				HSSLog.d("HSSDownloadManager", "(seek) player requested to start from a different origin");
				// we should re-order the download queue
				try{
					// The seek file holds a segment's local name; its record's index becomes the
					// new start of the queue, and the file is deleted so the reorder happens once.
					byte[] b = FileUtils.getFile(joinPath(p, "seek"));
					String url = new String(b);
					// find the corresponding url
					HSSLog.d("HSSDownloadManager", "(seek) looking for pending request: " + url);
					for(FileRecord r : segs){
						if(r.url != null && r.url.equals(url)){
							HSSLog.d("HSSDownloadManager", "(seek)should download from segment index " + r.index);
							// ok, we should sort the queue from this index
							sortSegmentQueue(segs, r.index);
							break;
						}
					}
					
					FileUtils.deleteFile(joinPath(p, "seek"));
				}
				catch(Exception e){
					e.printStackTrace();
				}
			}

			// complete marks a record already requested; it counts toward the limit without
			// another request. With 6 allowed and 4 requested, 2 new requests are issued.
			while(nbParallel < maxPendingSegments && i < segs.size() && d.launchingPendingSegment){
				FileRecord r = segs.get(i++);
				if(r.complete)
					nbParallel ++;
				else{
					// determine if file was already downloaded
					File dest = new File(joinPath(p, r.url));
					// A file already at its destination is removed from the queue and counted; i
					// steps back so the record that shifted into its slot is examined next.
					if(dest.exists()){
						// already completed
						segs.remove(--i);
						d.setDownloadedSegments(d.getDownloadedSegments() + 1);
						d.setDownloaded(d.getBytesDownloaded() + dest.length());
						d.setPercentComplete(100.0 * d.getDownloadedSegments() / d.getTotalSegments());
						// The size is extrapolated from progress: 10 of 40 segments and 50 MB
						// downloaded give 25%, so a size of 200 MB.
						d.setSize((long)(d.getBytesDownloaded() * 100L / d.getPercentComplete()));
						continue;
					}
					
					// if less than 15 MB, stop here
					if(CUtils.getAvailable(p) < 15 * 1024 * 1024){
						d.launchingPendingSegment = false;
						addFailure(d, HSSDownload.FAILED_SEGMENT, 2, 0);
						return;
					}
					
					
					HSSDownloadRequest dr = new HSSDownloadRequest(HSSDownloadRequest.RequestType.RequestTypeSegment, d, r);

					HSSLog.d("HSSDownloadManager", "download segment " + r.name + " for download " + d.getId() + "(" + i + ")");

					// launch
					HashMap<String, String> headers = new HashMap<String, String>();
					// A record with a byte range gets a Range header: start 0 and end 2,097,151
					// give "bytes=0-2097151".
					if(r.startTime >= 0)
						headers.put("Range", "bytes=" + r.startTime + "-" + r.endTime);

					HSSDownloadRequestSettings rs;
					// The settings object is created once per download and reused for every
					// segment request.
					synchronized(segmentRequestSettings){
						rs = segmentRequestSettings.get(d.getId());
						if(rs == null){
							rs = new HSSDownloadRequestSettings(context, agent.getParams().certStoreResource, p, true, false, false);
							segmentRequestSettings.put(d.getId(), rs);
						}
					}
					
					synchronized(mainRequests){
						// The temporary name carries the record's local file name, and
						// onSegmentReceived renames the finished file to that name.
						int reqId = downloadRequestManager.addRequest("tmp_" + r.url, r.name, Request.HTTP_GET_REQUEST, null, HSSRequestCategoryHandler.CATEGORY_MOVIE, rs, true, headers);
						mainRequests.put(reqId, dr);
					}

					nbParallel ++;
					r.complete = true;
				}
			}

			// The ETA is updated from bytes against the extrapolated size, with the download ID
			// cast to int.
			etaTool.addEntryForId((int)d.getId(), d.getBytesDownloaded(), d.getSize());
			d.setRemainingTime(etaTool.getETAForId((int)d.getId()));
			
			// Progress events go out at most every 500 ms. A newer event replaces a pending
			// delayed one, so the last values still arrive through message 107.
			if(d.lastProgressUpdate + 500 < System.currentTimeMillis()){
				handler.removeMessages(107, d);
				d.lastProgressUpdate = System.currentTimeMillis();
				for(HSSDownloadListener l : getDownloadListeners())
					l.onDownloadProgressChanged(d, d.getBytesDownloaded(), d.getSize(), d.getPercentComplete());
			}
			else{
				handler.removeMessages(107, d);
				handler.sendMessageDelayed(handler.obtainMessage(107, d), 500);
			}
			
			// check if all segments have been downloaded
			if(segs.size() == 0){
				// The size becomes the exact byte total and the percentage is forced to 100,
				// replacing the extrapolated values.
				HSSLog.d("HSSDownloadManager", "completed download of segments for download " + d.getId());
				d.setSize(d.getBytesDownloaded());
				// force 100%
				d.setPercentComplete(100);
				d.setProperty(HSSDownload.HSSDOWNLOAD_FLAG_FRAGMENTS_DOWNLOADED);
				d.clearCurrent(HSSDownload.HSSDOWNLOAD_CURRENT_FRAGMENTS);
				
				postLaunchStep(d);
			}
		}
		finally{
			d.launchingPendingSegment = false;
		}
	}
	
	/**
	 * Moves the records with index ≥ lastIndex to the front in ascending order, after which the
	 * others keep their relative order, because Collections.sort is stable. Indexes 0 to 5 with
	 * lastIndex 3 become 3, 4, 5, 0, 1, 2. An out-of-range lastIndex leaves the queue unchanged.
	 */
	private void sortSegmentQueue(ArrayList<FileRecord> queue, final int lastIndex){
		if(queue != null && lastIndex >= 0 && lastIndex < queue.size()){
			Collections.sort(queue, new Comparator<FileRecord>() {
				@Override
				public int compare(FileRecord r1, FileRecord r2) {
					if(r1.index >= lastIndex && r2.index >= lastIndex)
						return r1.index - r2.index;
					else if(r1.index >= lastIndex && r2.index < lastIndex)
						return -1;
					else if(r1.index < lastIndex && r2.index >= lastIndex)
						return 1;
					return 0;
				}
			});
		}
	}
	
	/**
	 * Builds the segment download queue once per download and then starts the requests. If a
	 * redirected Smooth, Dash or HLS manifest hasn't been rechecked, it fetches the manifest again
	 * and returns. Segments are listed interleaved: index i of every downloaded playlist, then
	 * i+1. Files already present are counted, not queued.
	 */
	private void computeSegmentList(HSSDownload d){
		String destFolder = ensureDownloadFolder(d);
		
		Uri uri = null;
		try{  uri = Uri.parse(d.getMainUrl());  }
		catch(Exception e){
			addFailure(d, HSSDownload.FAILED_SEGMENT, 8, "the manifest/playlist url is invalid");
			return;
		}
		
		ArrayList<FileRecord> queue;
		synchronized(segmentQueues){
			queue = segmentQueues.get(d.getId());
		}
		
		// A queue built earlier is reused as is, so the redirection checks and the rebuild run
		// only the first time.
		if(queue == null){
			if(d.getFragmentationType() == HSSDownload.FRAGMENTATION_TYPE_SSM && d.getPlaylists() != null && d.getPlaylists().size() > 0){
				HSSDownloadPlaylist p0 = d.getPlaylists().get(0);
				if(p0.redirectedUri != null && !p0.redirectionChecked){
					// the playlist should be launched!
					if(!d.hasCurrent(HSSDownload.HSSDOWNLOAD_CURRENT_FRAGMENT_LIST)){
						d.clearProperty(HSSDownload.HSSDOWNLOAD_FLAG_FRAGMENT_LIST_RETRIEVED);
						launchSsmManifest(d);
					}
					return;
				}
			}
			if(d.getFragmentationType() == HSSDownload.FRAGMENTATION_TYPE_DASH && d.getPlaylists() != null && d.getPlaylists().size() > 0){
				HSSDownloadPlaylist p0 = d.getPlaylists().get(0);
				if(p0.redirectedUri != null && !p0.redirectionChecked){
					// the playlist should be launched!
					if(!d.hasCurrent(HSSDownload.HSSDOWNLOAD_CURRENT_FRAGMENT_LIST)){
						d.clearProperty(HSSDownload.HSSDOWNLOAD_FLAG_FRAGMENT_LIST_RETRIEVED);
						launchDashManifest(d);
					}
					return;
				}
			}
			if(d.getFragmentationType() == HSSDownload.FRAGMENTATION_TYPE_HLS && d.getPlaylists() != null && d.getPlaylists().size() > 0){
				HSSDownloadPlaylist p0 = d.getPlaylists().get(0);
				if(p0.redirectedUri != null && !p0.redirectionChecked){
					// the playlist should be launched!
					if(!d.hasCurrent(HSSDownload.HSSDOWNLOAD_CURRENT_FRAGMENT_LIST)){
						d.clearProperty(HSSDownload.HSSDOWNLOAD_FLAG_FRAGMENT_LIST_RETRIEVED);
						launchHlsManifest(d);
					}
					return;
				}
			}
		}
		
		// Set before the queue is built, so another step treats the segment stage as in flight.
		d.setCurrent(HSSDownload.HSSDOWNLOAD_CURRENT_FRAGMENTS);
		
		if(queue == null){
			int initNbSegments = 0;
			int alreadyDownloaded = 0;
			queue = new ArrayList<FileRecord>();
			d.setDownloaded(0);
			// The outer loop walks segment indexes and the inner one walks playlists, so audio and
			// video segments of the same index sit next to each other in the queue.
			for(int i=0;i<d.getMaxSegmentsPerPlaylist();i++){
				for(int j=0;j<d.getPlaylists().size();j++){
					// Aborts when launchingStep was cleared; no queue is stored in that case, so
					// the next step builds it again.
					if(!d.launchingStep){
						HSSLog.w("HSSDownloadManager", "download " + d.getId() + " interrupted while computing segment list");
						return;
					}
					HSSDownloadPlaylist pl = d.getPlaylists().get(j);
					if(pl.download && pl.segments != null && pl.segments.size() > i){
						// check the segment
						HSSDownloadSegment s = pl.segments.get(i);
						if(s.uri == null)
							continue;
						
						initNbSegments ++;
						
						String  path;
						// The local name hashes the URI and, for ranged segments, the range too,
						// so two ranges of the same file get different names.
						if(s.rangeStart >= 0)
							path = CUtils.hash(s.uri + s.rangeStart + ":" + s.rangeEnd, "UTF-8", "");
						else
							path = CUtils.hash(s.uri, "UTF-8", "");
						
						File f = new File(joinPath(destFolder, path));
						// Existing files are not queued; their sizes count toward the downloaded
						// bytes, which resume the progress.
						if(!f.exists()){
							FileRecord r = null;
							if(pl.redirectedUri != null){
								Uri uri2 = Uri.parse(pl.redirectedUri);
								String m = uri2.getPath();
								// For a redirected playlist, the segment URL is formed from the
								// redirect target's scheme, host and directory plus the segment's
								// original URI.
								String fpath = m.substring(0, m.lastIndexOf('/') + 1);
								r = new FileRecord(String.format("", uri2.getScheme(), uri2.getHost(), fpath, s.originalUri), path, s.rangeStart, s.rangeEnd, i);
							}
							else
								r = new FileRecord(String.format("", uri.getScheme(), uri.getHost(), s.uri), path, s.rangeStart, s.rangeEnd, i);
							queue.add(r);
						}
						else{
							alreadyDownloaded ++;
							d.setDownloaded(d.getBytesDownloaded() + f.length());
						}
					}
				}
			}
			
			// when nothing was downloaded yet, the queue is reordered from a later segment index
			if(alreadyDownloaded == 0){
				// For a fresh download with 100 segment indexes the queue starts at index 97, then
				// 98 and 99, before 0 to 96; with 3 indexes, max(1, 0) starts it at index 1.
				sortSegmentQueue(queue, Math.max(1, d.getMaxSegmentsPerPlaylist() - 3));
			}
			
			d.setDownloadedSegments(alreadyDownloaded);
			d.setTotalSegments(initNbSegments);
			
			synchronized(segmentQueues){
				segmentQueues.put(d.getId(), queue);
			}
		}
		
		launchPendingSegments(d);
	}
	
	/**
	 * The manager-wide default, used by downloads whose own constraints are 0.
	 */
	public int getNetworkConstraints(){
		return defaultNetworkConstraints;
	}
	
	/**
	 * A new default stops running downloads that no longer qualify and runs a launch pass on the
	 * caller's thread; setting the same value does nothing.
	 */
	public void setNetworkConstraints(int newConstraints){
		if(defaultNetworkConstraints != newConstraints){
			defaultNetworkConstraints = newConstraints;
			// reset the state of the downloads
			List<HSSDownload> downloads = getUnfinishedDownloads();
			for(HSSDownload d : downloads){
				if(!HSSConstraintsChecker.checkConstraints(getNetworkConstraintsFor(d)) && d.getState() == HSSDownloadState.RUNNING)
					setDownloadState(d, HSSDownloadState.WAITING);
			}
			launchDownloads();
		}
	}
	
	/**
	 * Handles a completed HTTP or HSS service request
	 */
	private void handleRequestComplete(final HSSDownloadRequest dr, byte[] data, String path, Header[] headers){
		// Dispatches a finished request by type. All callers run this on the executor, after
		// removing the mapping from mainRequests or serviceRequests.
		HSSLog.d("HSSDownloadManager", "handle request complete for download " + dr.download.getId());
		final HSSDownload d = dr.download;
		// For Playlist responses, the download's fragmentation type picks the parser, and for HLS
		// the extra field holds the playlist index.
		switch(dr.requestType){
		case RequestTypePlaylist:
			switch(d.getFragmentationType()){
			case HSSDownload.FRAGMENTATION_TYPE_HLS:
				processHlsPlaylist(d, data, ((Integer)dr.extra).intValue());
				break;
			case HSSDownload.FRAGMENTATION_TYPE_SSM:
				processSmoothManifest(d, data);
				break;
			case HSSDownload.FRAGMENTATION_TYPE_MANUAL:
				processContentLengthHeaders(d, headers);
				break;
			case HSSDownload.FRAGMENTATION_TYPE_DASH:
				processDashManifest(d, data);
				break;
			default:
				break;
			}
			break;

		case RequestTypePlay:
			HSSLog.d("HSSDownloadManager", "process play or replay");
			try{
				String datastr = new String(data);
				String s[] = datastr.split("\n");

				if(s.length > 0 && "".equalsIgnoreCase(s[0])){
					if(s.length> 1){
						// Setting a non-empty main URL clears the consumed flag, so the step uses
						// the new URL instead of asking for another replay.
						d.setMainUrl(s[1]);
						if(!TextUtils.isEmpty(d.getMainUrl())){
							// setting a new main URL: we remove the property
							d.clearProperty(HSSDownload.HSSDOWNLOAD_FLAG_MAIN_URL_CONSUMMED);
						}
					}
					if(s.length > 2){
						d.setSliceUrl(s[2]);
						if(!TextUtils.isEmpty(d.getSliceUrl())){
							d.clearProperty(HSSDownload.HSSDOWNLOAD_FLAG_SLICE_URL_CONSUMMED);
							d.setProperty(HSSDownload.HSSDOWNLOAD_FLAG_SLICED);
						}
					}
					// Fragmentation is detected again because the main URL may have changed
					// format; a new slice URL sets SLICED before the check, which decides between
					// manual fragmentation and main-file download.
					detectFragmentation(d);
					if(s.length > 4){
						d.setLicenseUrl(s[4]);
						// setting a new license URL: we remove the property
						if(!TextUtils.isEmpty(d.getLicenseUrl()))
							d.clearProperty(HSSDownload.HSSDOWNLOAD_FLAG_LICENSE_URL_CONSUMMED);
					}
					if(s.length > 5)
						d.setLicenseCustomData(s[5]);
					if(s.length > 6){
						d.setCID(s[6]);
					}
					if(s.length > 7){
						d.setFID(s[7]);
					}
					if(s.length > 9){
						// media file size
						String str[] = s[9].split(";");
						// Only the part before the first ';' is parsed as the size: "734003200;x"
						// gives 734,003,200. A value that fails to parse is ignored.
						if(str != null && str.length > 0){
							try{  d.setSize(Long.parseLong(str[0]));  }
							catch(Exception ex){}
						}
					}

					// INIT_DONE and clearing CURRENT_INIT release any step waiting on a replay.
					d.setProperty(HSSDownload.HSSDOWNLOAD_FLAG_INIT_DONE);
					d.clearCurrent(HSSDownload.HSSDOWNLOAD_CURRENT_INIT);
					postLaunchStep(d);
				}
				else if(s.length > 0){
					// Any other first line is a refusal; its numeric code is parsed when possible,
					// otherwise 0, and counts as a FAILED_PLAY failure of type 6.
					int code = 0;
					if(s.length > 0){
						if(s[0].startsWith("")){
							try{  code = Integer.parseInt(s[0].substring(1), 10);  }
							catch(Exception e){}
						}
						
						addFailure(d, HSSDownload.FAILED_PLAY, 6, code);
					}
					else
						addFailure(d, HSSDownload.FAILED_PLAY, 7, "No response from server");

				}
			}
			catch(Exception e){
				e.printStackTrace();
				addFailure(d, HSSDownload.FAILED_PLAY, 7, "wrong format of play from server: " + e.getMessage());
			}

			break;

		case RequestTypeSlice:
			{
				HSSLog.d("HSSDownloadManager", "process slice for download " + d.getId() + " at path " + path);
				// check if the slice is usable
				byte[] keyData = readSliceData(path);
				// A slice that cannot be decrypted is deleted and counted as type 9, so the next
				// attempt downloads it afresh.
				if(keyData == null){
					HSSLog.e("HSSDownloadManager", "could not get slice data at path " + path);
					try{  new File(path).delete();  }
					catch(Exception e){}
					addFailure(d, HSSDownload.FAILED_SLICE, 9, "Invalid slice received");
					break;
				}
				boolean checkProtection = false;
				
				HSSLog.d("HSSDownloadManager", "will check if protection was checked : " + d.hasProperty(HSSDownload.HSSDOWNLOAD_FLAG_PROTECTION_CHECKED) + " and current " + d.hasCurrent(HSSDownload.HSSDOWNLOAD_CURRENT_PROTECTION_CHECK));
				
				synchronized (d) {
					// The protection check is claimed under the download's lock, so only one
					// thread scans the slice even if several responses arrive.
					if(!d.hasProperty(HSSDownload.HSSDOWNLOAD_FLAG_PROTECTION_CHECKED) && !d.hasCurrent(HSSDownload.HSSDOWNLOAD_CURRENT_PROTECTION_CHECK)){
						checkProtection = true;
						d.setCurrent(HSSDownload.HSSDOWNLOAD_CURRENT_PROTECTION_CHECK);
					}
				}
				
				d.setProperty(HSSDownload.HSSDOWNLOAD_FLAG_SLICE_DONE);
				d.clearCurrent(HSSDownload.HSSDOWNLOAD_CURRENT_SLICE);
				
				if(checkProtection){
					HSSLog.d("HSSDownloadManager", "check download " + d.getId() + " piece for DRM header");
					
					// Finding a PlayReady header in the decrypted slice marks the download as
					// protected, so the next step fetches a license.
					if(extractPlayReadyHeader(keyData) != null){
						// stream is playready protected
						HSSLog.d("HSSDownloadManager", "download " + d.getId() + " is PlayReady protected");
						d.addProtectionType(HSSDownload.PROTECTION_PR);
						d.setProperty(HSSDownload.HSSDOWNLOAD_FLAG_PROTECTED);
					}
					d.setProperty(HSSDownload.HSSDOWNLOAD_FLAG_PROTECTION_CHECKED);
					d.clearCurrent(HSSDownload.HSSDOWNLOAD_CURRENT_PROTECTION_CHECK);
				}
				else
					HSSLog.d("HSSDownloadManager", "don't need to check protection");
				
				postLaunchStep(d);
			}
			break;

		case RequestTypeMainFile:
			{
				// SLICED downloads are skipped here because their protection is checked on the
				// slice instead of the main file.
				boolean checkProtection = false;
				synchronized (d) {
					if(!d.hasProperty(HSSDownload.HSSDOWNLOAD_FLAG_PROTECTION_CHECKED) && !d.hasCurrent(HSSDownload.HSSDOWNLOAD_CURRENT_PROTECTION_CHECK) && !d.hasProperty(HSSDownload.HSSDOWNLOAD_FLAG_SLICED)){
						d.setCurrent(HSSDownload.HSSDOWNLOAD_CURRENT_PROTECTION_CHECK);
						checkProtection = true;
					}
					d.clearCurrent(HSSDownload.HSSDOWNLOAD_CURRENT_MAIN);
					d.setProperty(HSSDownload.HSSDOWNLOAD_FLAG_MAIN_DONE);
				}
				if(checkProtection){
					// Scans the first 512,000 bytes of the finished main file, the same window
					// used during progress.
					if(extractPlayReadyHeader(HSSUtils.getDataAtPath(getDownloadFilePath(d), 512000)) != null){
						d.addProtectionType(HSSDownload.PROTECTION_PR);
						d.setProperty(HSSDownload.HSSDOWNLOAD_FLAG_PROTECTED);
					}
					d.setProperty(HSSDownload.HSSDOWNLOAD_FLAG_PROTECTION_CHECKED);
					d.clearCurrent(HSSDownload.HSSDOWNLOAD_CURRENT_PROTECTION_CHECK);
				}
				postLaunchStep(d);
			}
			break;

		case RequestTypeSegment:
			onSegmentReceived(d, path, (FileRecord)dr.extra);
			break;

		case RequestTypeLicense:
			// The protection at curProtectionIndex picks the handler: PlayReady installs the body,
			// Widevine passes it to the callback stored as the request's extra.
			switch(d.getProtectionType(d.curProtectionIndex)){
			case HSSDownload.PROTECTION_PR:
				installPlayReadyLicense(d, data);
				break;
			case HSSDownload.PROTECTION_WIDEVINE:
				((ObjectCallback)dr.extra).accept(data);
				break;
			default:
				HSSLog.e("HSSDownloadManager", "unhandled protection type handler in request complete");
				break;
			}
			break;

		case RequestTypeHLSKey:
			((Integer)dr.extra).intValue();
			// The key index is read from the request, then an exception is thrown; the executor
			// task ends there.
			throw new UnsupportedOperationException();

		case RequestTypeExtraFile:
			d.setProperty(HSSDownload.HSSDOWNLOAD_FLAG_EXTRA_FILE_DONE);
			d.clearCurrent(HSSDownload.HSSDOWNLOAD_CURRENT_EXTRA_FILE);
			postLaunchStep(d);
			break;

		default:
			throw new AssertionError("not all cases were handled");
		}
	}
	
	/**
	 * Handles a failed HTTP or HSS service request
	 */
	private void handleRequestError(HSSDownloadRequest r, HSSError err){
		HSSLog.d("HSSDownloadManager", "handle request error for download " + r.download.getId());
		HSSDownload d = r.download;
		
		// transform the error
		int type = 1;
		// The NETWORK_ERROR extra holds a RequestErrors ordinal, which is mapped back to pick the
		// type: FILE_IO_ERROR gives 3, NOT_ENOUGH_SPACE_ERROR gives 2, and anything else (or a bad
		// ordinal) gives 1.
		if(err != null && err.what == HSSError.NETWORK_ERROR){
			try{
				switch(RequestErrors.values()[err.extra]){
				case FILE_IO_ERROR:
					type = 3;
					break;
				case NOT_ENOUGH_SPACE_ERROR:
					type = 2;
					break;
				default:
					break;
				}
			}
			catch(Exception e){
				type = 1;
			}
		}

		// Each request type maps to its failure counter. For main files and segments, the counter
		// is reset first when the request ran more than 15 s, so a long transfer that eventually
		// fails counts as the first failure instead of the third.
		switch(r.requestType){
		case RequestTypePlaylist:
			addFailure(d, HSSDownload.FAILED_FRAG_LIST, type, err);
			break;

		case RequestTypePlay:
			addFailure(d, HSSDownload.FAILED_PLAY, type, err);
			break;

		case RequestTypeSlice:
			addFailure(d, HSSDownload.FAILED_SLICE, type, err);
			break;

		case RequestTypeMainFile:
			// clear error after some delay
			if(System.currentTimeMillis() - r.createdAt > 15000)
				d.clearFail(HSSDownload.FAILED_MAIN);
			addFailure(d, HSSDownload.FAILED_MAIN, type, err);
			break;

		case RequestTypeSegment:
			// The record is marked as not requested under the queue lock, so the next pass of
			// launchPendingSegments issues it again.
			synchronized(segmentQueues){
				((FileRecord)r.extra).complete = false;
			}
			// clear error after some delay
			if(System.currentTimeMillis() - r.createdAt > 15000)
				d.clearFail(HSSDownload.FAILED_SEGMENT);
			addFailure(d, HSSDownload.FAILED_SEGMENT, type, err);
			break;

		case RequestTypeLicense:
		case RequestTypeHLSKey:
			addFailure(d, HSSDownload.FAILED_LICENSE, type, err);
			break;

		case RequestTypeExtraFile:
			addFailure(d, HSSDownload.FAILED_EXTRA_FILE, type, err);
			break;

		default:
			throw new AssertionError("Did not handle all error cases");
		}
	}
	
	/**
	 * Bridges RequestManager events to downloads. Each callback looks the request ID up in
	 * mainRequests and ignores IDs it doesn't own. Heavy work is pushed to the executor so the
	 * request manager's thread is not blocked.
	 */
	private class RequestEventListener implements IRequestProgressListener, IRequestRedirectionListener, IRequestStateChangeListener{

		@Override
		public int onProgressChanged(int reqId, final long downloaded, final long total) {
			// Returns total/1000 for main-file requests of this manager and 0 for any other
			// request: a 5,000,000-byte total returns 5,000.
			int ret = 0;
			final HSSDownloadRequest dr;
			synchronized(mainRequests){
				dr = mainRequests.get(reqId);
				// Only main-file requests report progress here; segment progress is tracked per
				// file in launchPendingSegments.
				if(dr != null && dr.requestType == HSSDownloadRequest.RequestType.RequestTypeMainFile){
					executor.execute(new Runnable() {
						@Override
						public void run() {

							final HSSDownload d = dr.download;

							if(dr.requestType == HSSDownloadRequest.RequestType.RequestTypeMainFile){
								d.setDownloaded(downloaded);
								if(d.getSize() == 0)
									d.setSize(total);
								etaTool.addEntryForId((int)d.getId(), downloaded, total);
								d.setRemainingTime(etaTool.getETAForId((int)d.getId()));
								d.setPercentComplete(100.0 * downloaded / total);

								int action = 0;

								synchronized (d) {
									// The protection check claims CURRENT_PROTECTION_CHECK under
									// the download's lock once more than 512,000 bytes have
									// arrived, so it runs once even with many progress events.
									if(!d.hasProperty(HSSDownload.HSSDOWNLOAD_FLAG_SLICED) && !d.hasProperty(HSSDownload.HSSDOWNLOAD_FLAG_PROTECTION_CHECKED)
											&& downloaded > 512*1000 && !d.hasCurrent(HSSDownload.HSSDOWNLOAD_CURRENT_PROTECTION_CHECK)){ 
										d.setCurrent(HSSDownload.HSSDOWNLOAD_CURRENT_PROTECTION_CHECK);
										action = 1;
									}
								}
								
								if(action == 1){
									byte[] keyData = HSSUtils.getDataAtPath(getDownloadFilePath(d), 512*1000);
									
									if(extractPlayReadyHeader(keyData) != null){
										d.addProtectionType(HSSDownload.PROTECTION_PR);
										d.setProperty(HSSDownload.HSSDOWNLOAD_FLAG_PROTECTED);
									}
									d.setProperty(HSSDownload.HSSDOWNLOAD_FLAG_PROTECTION_CHECKED);
									d.clearCurrent(HSSDownload.HSSDOWNLOAD_CURRENT_PROTECTION_CHECK);
								}


								for(HSSDownloadListener l : getDownloadListeners())
									l.onDownloadProgressChanged(d, downloaded, total, 100.0 * downloaded / total);
							}

						}	
					});
					// The value is computed on the callback thread, while the progress handling
					// above runs later on the executor.
					ret = (int)(total / 1000);
				}
			}
			return ret;
		}

		@Override
		public boolean onRedirectionPossible(int requestId, int redirectionsCount, String newUrl) {
			// Records a redirect target on the playlist entry that the request fetches. Smooth
			// always uses entry 0; HLS and Dash use the index in the request's extra.
			// computeSegmentList later resolves segment URLs against this target. Redirects are
			// always allowed.
			HSSLog.d("HSSDownloadManager", "on redirection possible for request " + requestId + " to url " + newUrl);
			HSSDownloadRequest dr = null;
			synchronized(mainRequests){
				dr = mainRequests.get(requestId);
			}
			if(dr != null){
				HSSDownload d = dr.download;
				int index = 0;

				switch(dr.requestType){
				case RequestTypePlaylist:
					switch(d.getFragmentationType()){
					case HSSDownload.FRAGMENTATION_TYPE_SSM:{
						HSSDownloadPlaylist pl = d.getPlaylists().get(0);
						pl.redirectedUri = newUrl;
						HSSLog.d("HSSDownloadManager", "playlist is redirected to " + newUrl);
						break;
					}
					case HSSDownload.FRAGMENTATION_TYPE_HLS:
						index = ((Integer)dr.extra).intValue();
						d.getPlaylists().get(index).redirectedUri = newUrl;
						HSSLog.d("HSSDownloadManager", "HLS playlist redirected to " + newUrl);
						break;
						
					case HSSDownload.FRAGMENTATION_TYPE_DASH:
						index = ((Integer)dr.extra).intValue();
						d.getPlaylists().get(index).redirectedUri = newUrl;
						HSSLog.d("HSSDownloadManager", "Dash manifest redirected to " + newUrl);
						break;

					default:
						break;
					}
					break;
					
				default:
					break;
				}

			}
			// Returning true lets the request manager follow every redirect, including those of
			// requests this class doesn't own.
			return true;
		}


		@Override
		public void onRequestComplete(int reqId, final byte[] data, String tempFile, final Header[] headers) {
			// The mapping is removed before dispatch, so a request is handled at most once; a
			// response for an interrupted download finds no mapping and is dropped.
			HSSDownloadRequest r = null;

			synchronized(mainRequests){
				r = mainRequests.remove(reqId);
			}

			if(r != null){
				HSSLog.d("HSSDownloadManager", "onRequestComplete (ours): " + reqId);
				// push the result in the executor
				final HSSDownloadRequest dr = r;

				executor.execute(new Runnable() {
					@Override
					public void run() {
						handleRequestComplete(dr, data, tempFile, headers);
					}
				});
			}
		}


		@Override
		public void onRequestError(int reqId, final RequestErrors error, String errorDetails, byte[] errorBody, final Header[] headers) {
			// Cancellations are ignored; they come from interruptDownload, which already removed
			// the mapping.
			if(error != RequestErrors.CANCELLED){
				HSSDownloadRequest dr = null;
				synchronized(mainRequests){
					dr = mainRequests.remove(reqId);
				}
				if(dr != null){
					HSSLog.d("HSSDownloadManager", "onRequestError (ours): " + reqId);
					
					handleRequestError(dr, new HSSError(HSSError.NETWORK_ERROR, error != null ? error.ordinal() : -1, "Network error"));
				}
			}
		}

		@Override
		public void onRequestStarted(int requestId, String path) {
			final HSSDownloadRequest r;
			synchronized(mainRequests){
				r = mainRequests.get(requestId);
			}
			// For main-file requests the ETA history is reset on the executor when the transfer
			// starts.
			if(r != null && r.requestType == HSSDownloadRequest.RequestType.RequestTypeMainFile){
				executor.execute(new Runnable() {
					@Override
					public void run() {
						if(r.requestType == HSSDownloadRequest.RequestType.RequestTypeMainFile){
							etaTool.initializeForId((int)r.download.getId());
						}
					}
				});
			}
		}
		
	}
	
	/**
	 * Dispatches service responses. The mapping is removed under the same lock used to insert it,
	 * and the handling runs on the executor.
	 */
	private class HSSRequestCallback implements HSSRequestListener{
		@Override
		public void onHSSRequestComplete(int reqId, final byte[] data, final String path) {
			// push the result in the executor
			synchronized(serviceRequests){
				// A response whose mapping was dropped by interruptDownload returns null here and
				// is ignored.
				HSSDownloadRequest r = serviceRequests.remove(reqId);
				if(r != null){

					executor.execute(new Runnable() {
						@Override
						public void run() {
							handleRequestComplete(r, data, path, null);
						}
					});
				}
			}
		}

		@Override
		public void onHSSRequestError(int reqId, final HSSError error) {

			// we should handle the error
			synchronized(serviceRequests){
				HSSDownloadRequest r = serviceRequests.remove(reqId);
				if(r != null){
					executor.execute(new Runnable() {
						@Override
						public void run() {
							handleRequestError(r, error);
						}
					});
				}
			}
		}
		
	}
	
	/**
	 * Listens for library state changes in order to re-enable PR downloads
	 */
	private class LibraryStatusHandler implements LibraryStatusListener{

		@Override
		public void onLibraryStatusChanged(int newStatus, Object payload) {
			// Status 3 re-posts the step for active PlayReady-protected downloads, which were
			// waiting on the libraries; status 4 counts a license failure of type 15 for each of
			// them.
			if(newStatus == 3){
				for(HSSDownload d : getActiveDownloads()){
					if( d.isProtected() && d.supportsProtection(HSSDownload.PROTECTION_PR)){
						postLaunchStep(d);
					}
				}
			}
			else if(newStatus == 4){
				for(HSSDownload d : getActiveDownloads()){
					if( d.isProtected() && d.supportsProtection(HSSDownload.PROTECTION_PR)){
						addFailure(d, HSSDownload.FAILED_LICENSE, 15, "Could not get drm certificates");
					}
				}
			}
		}
	}
	
	/**
	 * Handles the completion events of the fingerprint exchange
	 */
	private class FingerprintListener implements FingerprintCallback{

		/**
		 * A valid fingerprint re-posts the step for every active protected download. Otherwise
		 * each one gets a license failure of type 16, which counts toward the three-attempt limit.
		 */
		@Override
		public void onFingerprintCompleted(boolean success) {
			if(SecurityManager.getInstance().isFingerprintValid()){
				// unlock the protected downloads
				for(HSSDownload d : getActiveDownloads()){
					if(d.isProtected()){
						postLaunchStep(d);
					}
				}
			}
			else{
				for(HSSDownload d : getActiveDownloads()){
					if(d.isProtected()){
						addFailure(d, HSSDownload.FAILED_LICENSE, 16, "Could not send fingerprint or fingerprint not accepted");
					}
				}
			}
		}

		/**
		 * Only downloads that still need their play request are affected; success re-posts their
		 * step, failure counts a FAILED_PLAY of type 17.
		 */
		@Override
		public void onServerPublicKeyCompleted(boolean success) {
			for(HSSDownload d : getActiveDownloads()){
				if(!d.hasProperty(HSSDownload.HSSDOWNLOAD_FLAG_INIT_DONE)){
					if(success)
						postLaunchStep(d);
					else
						addFailure(d, HSSDownload.FAILED_PLAY, 17, "could not get server public key");
				}
			}
		}
		
	}
	
	/**
	 * Installs a PlayReady license, then re-reads the rights with forceCheckRights, and marks
	 * protection done only when those rights are valid. Installed-but-invalid rights become a type
	 * 13 failure, which resetDownloadError leaves in place. A failed install flags the license URL
	 * as consumed, so the next attempt obtains a new one.
	 */
	private void installPlayReadyLicense(final HSSDownload d, final byte[] license){
		// install license and remove errors flags
		int result = LgyDRMHandler.getInstance().installLicense(license);
		// A result of 0 counts as success; other values are sent to the stats as the error code.
		if(result == 0){
			d.setInstalledProtectionType(HSSDownload.PROTECTION_PR);

			sendLicenseStats(d, true, 0);
			
			// check if the rights were enough
			forceCheckRights(d);
			// Valid rights notify the license listeners with the raw license bytes before the step
			// is posted.
			if(d.getRights() != null && d.getRights().isValid()){
				HSSLog.e("HSSDownloadManager", "PR license installed for download");
				d.setProperty(HSSDownload.HSSDOWNLOAD_FLAG_PROTECTION_DONE);
				d.clearCurrent(HSSDownload.HSSDOWNLOAD_CURRENT_PROTECTION);
				
				ArrayList<HSSDownloadLicenseListener> listeners;
				synchronized (licenseListeners) {
					listeners = new ArrayList<HSSDownloadLicenseListener>(licenseListeners.values());
				}
				for(HSSDownloadLicenseListener dll : listeners){
					dll.onDownloadLicenseInstalled(d, license);
				}
				postLaunchStep(d);
			}
			else{
				HSSLog.e("HSSDownloadManager", "PR license installed for downloads, but no associated valid rights were found");
				d.clearCurrent(HSSDownload.HSSDOWNLOAD_CURRENT_PROTECTION);
				addFailure(d, HSSDownload.FAILED_LICENSE, 13, "license expired just after install");
			}
		}
		else{
			HSSLog.e("HSSDownloadManager", "install PR license failed for download");
			sendLicenseStats(d, false, result);

			// Consuming the license URL makes the next license attempt request a replay or ask the
			// external handler for a fresh URL.
			d.setProperty(HSSDownload.HSSDOWNLOAD_FLAG_LICENSE_URL_CONSUMMED);
			addFailure(d, HSSDownload.FAILED_LICENSE, 12, license);
		}
	}
	
	/**
	 * Moves a finished segment from its temporary path to its hashed name and marks the record as
	 * no longer requested. For manual downloads, and for Dash segment index 0, it checks once for
	 * Widevine or PlayReady headers. It then launches more segments if the download is still
	 * active. A failed rename counts as a type 3 segment failure.
	 */
	private void onSegmentReceived(final HSSDownload d, final String path, final FileRecord r){
		// we've just downloaded a segment
		HSSLog.i("HSSDownloadManager", "received segment " + r.name + " for download " + d.getId());
		try{
			File f = new File(path);
			File dest = new File(joinPath(ensureDownloadFolder(d), r.url));
			if(f.renameTo(dest)){
				// Clearing complete under the queue lock frees a slot; the record stays in the
				// queue until launchPendingSegments sees its file and removes it.
				synchronized(segmentQueues){
					r.complete = false;
				}

				// check the protection with the first segment
				boolean checkProtectionWithRawData = false;
				int playlistIdx = 0;
				synchronized (d) {
					// Manual downloads check the first received segment of any index, while Dash
					// waits for segment index 0; either way CURRENT_PROTECTION_CHECK makes the
					// check run once.
					if(d.getFragmentationType() == HSSDownload.FRAGMENTATION_TYPE_MANUAL && !d.hasProperty(HSSDownload.HSSDOWNLOAD_FLAG_PROTECTION_CHECKED)
							&& !d.hasCurrent(HSSDownload.HSSDOWNLOAD_CURRENT_PROTECTION_CHECK)){
						checkProtectionWithRawData = true;
						d.setCurrent(HSSDownload.HSSDOWNLOAD_CURRENT_PROTECTION_CHECK);
					}
					else if(d.getFragmentationType() == HSSDownload.FRAGMENTATION_TYPE_DASH && !d.hasProperty(HSSDownload.HSSDOWNLOAD_FLAG_PROTECTION_CHECKED)
							&& !d.hasCurrent(HSSDownload.HSSDOWNLOAD_CURRENT_PROTECTION_CHECK) && r.index == 0){
						checkProtectionWithRawData = true;
						d.setCurrent(HSSDownload.HSSDOWNLOAD_CURRENT_PROTECTION_CHECK);
						
						// use the first downloaded playlist containing segments
						for(int i=0;i<d.getPlaylists().size();i++){
							HSSDownloadPlaylist pl = d.getPlaylists().get(i);
							if(pl.download && pl.segments != null && pl.segments.size() > 0){
								playlistIdx = i;
								break;
							}
						}
					}
				}

				if(checkProtectionWithRawData){
					HSSLog.d("HSSDownloadManager", "Will check protection for download " + d.getId());
					try{
						// The check reads the first segment of the chosen playlist from disk,
						// which for Dash is the first playlist marked for download that has
						// segments.
						HSSDownloadSegment seg = d.getPlaylists().get(playlistIdx).segments.get(0);
						String segmentFile;
						if(seg.rangeStart >= 0)
							segmentFile = CUtils.hash(seg.uri + seg.rangeStart + ":" + seg.rangeEnd, "UTF-8", "");
						else
							segmentFile = CUtils.hash(seg.uri, "UTF-8", "");

						byte[] b = FileUtils.getFile(joinPath(ensureDownloadFolder(d), segmentFile));
						
						// Widevine headers are looked for only when the agent supports some
						// Widevine level; a match adds the Widevine protection, saves the header
						// with the playlists, and posts the step.
						if( (agent.getSupportedDrmAgents() & (HSSAgent.DRM_WIDEVINE_LEVEL_3 | HSSAgent.DRM_WIDEVINE_LEVEL_2 | HSSAgent.DRM_WIDEVINE_LEVEL_1)) != 0){
							byte[] psshHeaderData = HSSDownloadManager.extractWidevineHeader(b);
							if(psshHeaderData != null){
								HSSLog.d("HSSDownloadManager", "found widevine PSSH for download " + d.getId());
								d.addProtectionType(HSSDownload.PROTECTION_WIDEVINE);
								d.setProperty(HSSDownload.HSSDOWNLOAD_FLAG_PROTECTED);
								// save the headers
								d.addDRMHeader(psshHeaderData);
								// save the playlists to disk
								savePlaylistsToDisk(d);
								postLaunchStep(d);
							}
						}

						// PlayReady is checked after Widevine, so a segment with both headers gets
						// both protection types, Widevine listed first.
						if( (agent.getSupportedDrmAgents() & HSSAgent.DRM_PLAYREADY_1_2) != 0 || (agent.getSupportedDrmAgents() & HSSAgent.DRM_PLAYREADY_3_0) != 0){
							byte[] psshHeaderData = HSSDownloadManager.extractPlayReadyHeader(b);
							if(psshHeaderData != null){
								HSSLog.d("HSSDownloadManager", "found Playready PSSH for download " + d.getId());
								d.addProtectionType(HSSDownload.PROTECTION_PR);
								d.setProperty(HSSDownload.HSSDOWNLOAD_FLAG_PROTECTED);
								// save the headers
								d.addDRMHeader(psshHeaderData);
								// save the playlists to disk
								savePlaylistsToDisk(d);
								postLaunchStep(d);
							}
						}
						// PROTECTION_CHECKED is set only when the reads succeed; after an
						// exception the current flag is still cleared, so a later segment can
						// retry the check.
						d.setProperty(HSSDownload.HSSDOWNLOAD_FLAG_PROTECTION_CHECKED);
					}
					catch(Exception e){
						
						HSSLog.e("HSSDownloadManager", "error checking for protection of download " + d.getId());
					}
					finally{
						d.clearCurrent(HSSDownload.HSSDOWNLOAD_CURRENT_PROTECTION_CHECK);
					}
				}

				// An interrupted download stops here; its remaining records keep their
				// not-requested state until it is launched again.
				synchronized (activeDownloads) {
					if(!activeDownloads.contains(d))
						return;
				}

				// Each received segment refills the in-flight slots, which keeps up to
				// maxPendingSegments requests running until the queue is empty.
				launchPendingSegments(d);
			}
			else
				throw new Exception("could not rename");
		}
		
		// not renamed
		catch(Exception e){
			e.printStackTrace();
			addFailure(d, HSSDownload.FAILED_SEGMENT, 3, "Could not move temporary file to destination folder");
		}
	}
}
