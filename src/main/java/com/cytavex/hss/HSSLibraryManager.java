/*
 * Keeps one shared manager that downloads, checks and loads native libraries and DRM certificate
 * files named in a list from the service. At construction it restores encrypted prefs and the
 * serialized list from CryptoManager. launchLibs then either asks for the list through
 * HSSRequestManager or resumes downloading. Entries not yet retrieved are fetched one at a time in
 * list order: a URL request first when the entry's URL varies, then the file download through
 * RequestManager, an MD5 check, marking the entry retrieved and moving on. The request-id fields
 * route callbacks to the right step, the launching flag stops overlapping runs, and status numbers
 * go to registered listeners.
 */
package com.cytavex.hss;

import android.content.Context;
import android.text.TextUtils;

import ch.boye.httpclientandroidlib.Header;

import com.cytavex.hss.data.HSSError;
import com.cytavex.hss.data.Lib;
import com.cytavex.hss.listeners.HSSRequestListener;
import com.cytavex.hss.xml.URLHandler;
import com.cytavex.tools.data.utils.FileUtils;
import com.cytavex.tools.data.utils.PrefFile;
import com.cytavex.tools.requests.RequestManager;
import com.cytavex.tools.requests.handlers.RequestErrors;
import com.cytavex.tools.requests.listeners.IRequestStateChangeListener;
import com.cytavex.tools.security.CryptoManager;
import com.cytavex.tools.security.utils.CUtils;
import com.cytavex.tools.security.utils.Generator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

/**
 * Both callback interfaces are served here: HSSRequestManager answers the list and URL requests
 * and RequestManager answers the file downloads, each matched against the stored request ids.
 */
class HSSLibraryManager implements HSSRequestListener, IRequestStateChangeListener
{
	/**
	 * Read once by the constructor: when true it is reset and redownloadLibs runs instead of any
	 * automatic download.
	 */
	static boolean deleteLibsOnLoad = false;

	private Context context;

	private List<Lib> libs;
	private PrefFile prefs;

	private HSSRequestManager hssRequestManager;
	private RequestManager requestManager;
	/**
	 * Each id is -1 until its request is queued; callbacks compare their requestId against these
	 * three ids to tell which step answered.
	 */
	private int libListRequestId;
	private int libRequestId;
	private int libUrlRequestId;
	private Set<LibraryStatusListener> listeners;

	/**
	 * True from a successful launchLibs until the run finishes or fails; launchLibs ignores calls
	 * while it is set.
	 */
	private boolean launching;

	private DeviceRequestBuilder requestBuilder;

	private HSSAgent hssAgent;

	private SecurityManager securityManager;

	/**
	 * Entry being fetched, chosen by downloadNextLib; the callbacks dereference it whenever their
	 * request id matches.
	 */
	private Lib currentLib;
	/**
	 * Last status passed to broadcastStatus, also set once by loadPrefs from the restored list.
	 */
	private int libsStatus;

	private CertificateStore certStore;

	private static HSSLibraryManager instance = null;

	private boolean loaded;

	/**
	 * Order matters: prefs and the list are restored before loaded is set, and the download
	 * decision comes last so it sees the restored state.
	 */
	private HSSLibraryManager(HSSAgent agent, HSSParams params)
	{
		context = null;
		prefs = null;
		libs = new ArrayList<Lib>();
		listeners = new HashSet<LibraryStatusListener>();
		launching = false;
		hssAgent = null;
		requestBuilder = null;
		hssRequestManager = null;
		requestManager = null;
		securityManager = null;
		currentLib = null;
		libsStatus = 0;
		certStore = null;
		loaded = false;

		this.libRequestId = -1;
		this.libUrlRequestId = -1;
		this.hssAgent = agent;
		libListRequestId = -1;
		requestBuilder = new DeviceRequestBuilder();
		hssRequestManager = HSSRequestManager.getInstance();
		requestManager = RequestManager.getInstance();
		securityManager = SecurityManager.getInstance();

		loadPrefs();

		context = hssAgent.getAppContext();

		// The store is passed to every download except DRM certificates in downloadCurrentLib.
		certStore = new CertificateStore(context, params.certStoreResource);

		// Set under the lock because savePrefs and hasAllLibs refuse to act until this is true;
		// anything they are called for before this point is skipped.
		synchronized (this) 
		{
			loaded = true;	
		}

		// A pending delete wins over downloadLibsRightAway, and redownloadLibs does not itself
		// start a new download.
		if (deleteLibsOnLoad) {
			HSSLog.e("HSSLibraryManager", "asked to delete libs on load");
			deleteLibsOnLoad = false;
			redownloadLibs();
		} else if (hssAgent.getParams().downloadLibsRightAway && (!this.hasAllLibs())) {
			this.launchLibs();
		}
	}

	/**
	 * Only the first call builds the instance; later calls, even with other params, change
	 * nothing. No lock is taken.
	 */
	static void init(HSSAgent agent, HSSParams params)
	{
		if (instance == null) {
			instance = new HSSLibraryManager(agent, params);
		}
	}

	/**
	 * Null until init has run.
	 */
	static HSSLibraryManager getInstance()
	{
		return instance;
	}

	/**
	 * Each file load is tried with false, then true, as the second argument. Unreadable prefs give
	 * an empty PrefFile plus a security event; no prefs file, or any other exception, also gives
	 * empty prefs. Without a CryptoManager, prefs keeps its current value.
	 */
	@SuppressWarnings("unchecked")
	private void loadPrefs()
	{
		CryptoManager cryptoManager = CryptoManager.getInstance();

		if (cryptoManager == null)
		{
			HSSLog.w("HSSLibraryManager", "could not get crypto manager !");
		} else {
			try 
			{
				if (cryptoManager.hasEncryptedFile("HSSLibraryPrefs")) 
				{
					HSSLog.d("HSSLibraryManager", "preferences exist");
					try {
						prefs = new PrefFile(cryptoManager.loadFile("HSSLibraryPrefs", false));
					} catch (Exception e) {
						try {
							prefs = new PrefFile(cryptoManager.loadFile("HSSLibraryPrefs", true));
						} catch (Exception e1) {
							prefs = new PrefFile();

							if (SecurityManager.getInstance() != null) {
								SecurityManager.getInstance().reportSecurityEvent(3, "HSSLibraryManager could not load its preferences");
							}
						}
					}
					
					// The list file is read only when prefs say a list was stored.
					if (prefs.getValueBool("hasLibList", false))
					{
						HSSLog.d("HSSLibraryManager", "we have the list of libs");

						byte[] data = cryptoManager.loadFile("HSSLibsList", false);

						if (data == null) {
							data = cryptoManager.loadFile("HSSLibsList", true);
						}

						if (data != null)
						{		
							ByteArrayInputStream bais = new ByteArrayInputStream(data);

							try 
							{
								ObjectInputStream ois = new ObjectInputStream(bais);
								// Replaces the empty list made by the constructor; a read failure
								// leaves that empty list.
								libs = (List<Lib>) ois.readObject();

								// loaded is still false here, so this is true only when HSSAgent
								// reports local certificates.
								if (hasAllLibs()) {
									libsStatus = 3;
								} else {
									libsStatus = 0;
								}
							} catch (StreamCorruptedException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							} catch (ClassNotFoundException e) {
								e.printStackTrace();
							}
						}
						// a stored list that cannot be read is asked for again
						if (libs.isEmpty()) {
							prefs.putBoolean("hasLibList", false);
						}
					}
				}
				else {
					prefs = new PrefFile();
				}
			} catch (Exception e) 
			{
				e.printStackTrace();
				prefs = new PrefFile();
			}
		}
	}

	/**
	 * Writes prefs, then the Java-serialized list, through CryptoManager. The locks keep each from
	 * changing mid-write. An empty list is not written, so the list file keeps its previous
	 * content.
	 */
	private void savePrefs()
	{
		synchronized (this) {
			if (!loaded) {
				HSSLog.e("HSSLibraryManager", "not saving preferences, not loaded yet");
				return;
			}
		}
		try {
			synchronized (prefs) 
			{
				CryptoManager.getInstance().saveFile(prefs.getData(), "HSSLibraryPrefs");	
			}
		} catch (Exception e) {
			e.printStackTrace();
		}	

		if ((libs != null) && (libs.size() > 0))
		{
			synchronized (libs) 
			{
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				try 
				{
					ObjectOutputStream os = new ObjectOutputStream(baos);
					os.writeObject(libs);

					// A false return is reported as a security event; IOExceptions are only
					// printed.
					if (!CryptoManager.getInstance().saveFile(baos.toByteArray(), "HSSLibsList")) {
						HSSLog.e("HSSLibraryManager", "Could not save lib list");

						if (SecurityManager.getInstance() != null) {
							SecurityManager.getInstance().reportSecurityEvent(3, "could not save data");
						}
					}
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Local certificates short-circuit to true. Otherwise every entry must be retrieved, the
	 * hasAllLibs pref true and the list non-empty. For example, three retrieved entries with the
	 * pref cleared by onRequestError still give false.
	 */
	final boolean hasAllLibs()
	{
		if (HSSAgent.hasLocalCertificates()) {
			return true;
		}

		if ((libs != null) && loaded)
		{
			synchronized (libs) 
			{
				for (Lib l : libs) 
				{
					if (!l.isRetrieved()) {
						return false;
					}
				}
			}

			HSSLog.d("HSSLibraryManager", "hasAllLibs() ? " + (prefs.getValueBool("hasAllLibs", false) && (libs.size() > 0)) + " count: " + libs.size());
			return prefs.getValueBool("hasAllLibs", false) && (libs.size() > 0);
		} else {
			return false;
		}
	}

	private boolean hasLibList() 
	{
		if ((libs != null) && loaded)
		{
			return prefs.getValueBool("hasLibList", false);
		} else {
			return false;
		}
	}

	/**
	 * Listeners sit in a HashSet, so adding one twice keeps a single entry.
	 */
	final void addListener(LibraryStatusListener li)
	{
		listeners.add(li);
	}

	final void removeListener(LibraryStatusListener li)
	{
		listeners.remove(li);
	}

	/**
	 * Stores the status before notifying. A listener that throws is skipped so the rest are still
	 * called; the second argument is always null here.
	 */
	private void broadcastStatus(int status)
	{
		libsStatus = status;
		List<LibraryStatusListener> listenersCopy = new ArrayList<LibraryStatusListener>(listeners); // make a copy to avoid iterating on changed list
		HSSLog.d("HSSLibraryManager", "broadcast library status change to " + listenersCopy.size() + " listeners");

		for (LibraryStatusListener li : listenersCopy)
		{
			try
			{
				li.onLibraryStatusChanged(status, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Three outcomes: ignored while launching; status 4 when checkRoot returns false or isBlocked
	 * is true; otherwise the list is requested, or with a stored list status 2 is sent and
	 * downloading resumes.
	 */
	final synchronized void launchLibs()
	{
		HSSLog.d("HSSLibraryManager", "launchLibs");
		if (launching)
		{
			HSSLog.w("HSSLibraryManager", "already running");
		} else if (!SecurityManager.getInstance().checkRoot() || SecurityManager.getInstance().isBlocked()) {
			HSSLog.e("HSSLibraryManager", "cannot launch download of libs");
			broadcastStatus(4);
		} else {
			launching = true;
			if (!hasLibList())
			{
				HSSLog.d("HSSLibraryManager", "will retrieve lib list");
				HashMap<String, String> extraHttpHeaders = new HashMap<String, String>();
				// Registered before queuing so the response reaches onHSSRequestComplete, where it
				// is matched on libListRequestId.
				hssRequestManager.registerListener(this);
				libListRequestId = hssRequestManager.addServiceRequest("libsReq", "hss-lite/device", requestBuilder.buildGetLibsRequest(), extraHttpHeaders);
			} else {
				this.broadcastStatus(2);
				downloadNextLib();
			}
		}
	}

	/**
	 * The first entry in list order wins, matching its own name or, for SOB entries, any of its
	 * sobNames. An empty list while hasAllLibs holds (only possible with local certificates)
	 * triggers a reload of prefs first.
	 */
	private Lib findLib(String libName)
	{
		if (libs != null)
		{
			if (hasAllLibs()) {
				if (libs.isEmpty()) {
					loadPrefs();
				}
			}

			synchronized (libs) {
				for (Lib l : libs) 
				{
					if (l.getName().equals(libName)) {
						return l;
					}
					
					if ((l.getType() == Lib.TYPE_SOB) && (l.getSobNames() != null))
					{
						String[] sobNames = l.getSobNames();
						for (String sn : sobNames)
						{
							if (sn.equals(libName)) {
								return l;
							}
						}
					}
				}
			}
		} else if (hasAllLibs()) {
			loadPrefs();
		}

		return null;
	}

	/**
	 * Returns 1 only when the entry exists, is neither SOB nor encrypted, its file's MD5 equals
	 * the stored one and System.load succeeds; every other case returns 0. MD5 mismatches and
	 * hashing or loading failures are reported to SecurityManager.
	 */
	public int loadLibrary(String libName)
	{
		if (hasAllLibs()) 
		{
			Lib l = findLib(libName);

			if (l == null) {
				return 0;
			} else if (l.getType() == Lib.TYPE_SOB) {
				HSSLog.e("HSSLibraryManager", "SOB no longer supported!");
			} else if (l.isEncrypted()) {
				HSSLog.e("HSSLibraryManager", "encrypted libs are no longer supported!");
			} else {
				try {
					String realMD5 = CUtils.md5OfFile(l.getPath());

					if ((realMD5 != null) && realMD5.equals(l.getMd5()))
					{
						try
						{
							System.load(l.getPath());

							return 1;
						} catch (Exception | UnsatisfiedLinkError e) {
							e.printStackTrace();
						}
					} else {
						securityManager.reportSecurityEvent(3, "wrong md5 for lib " + l.getName());
						return 0;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				securityManager.reportSecurityEvent(3, "could not load " + l.getName());
			}

			return 0;
		} else {
			return 0;
		}
	}

	/**
	 * Null when no entry matches; onRequestComplete sets paths only for non-DRM entries.
	 */
	String getLibPath(String libName)
	{
		Lib l = findLib(libName);

		if (l == null) {
			return null;
		}

		return l.getPath();
	}

	/**
	 * Also true when libName is one of an SOB entry's sobNames.
	 */
	boolean isLibInSob(String libName)
	{
		Lib l = findLib(libName);

		return l != null && l.getType() == Lib.TYPE_SOB;
	}

	/**
	 * With nothing left unretrieved it records hasAllLibs, saves, broadcasts 3 and clears
	 * launching. Entries with an unchanging URL download at once; others first ask the service for
	 * a fresh URL and MD5, answered in onHSSRequestComplete.
	 */
	private void downloadNextLib()
	{
		currentLib = null;

		synchronized (libs) {
			for (Lib lib : libs)
			{
				if (!lib.isRetrieved()) 
				{
					currentLib = lib;
					break;
				}
			}
		}

		if (currentLib == null)
		{
			prefs.putBoolean("hasAllLibs", true);
			savePrefs();
			HSSLog.i("HSSLibraryManager", "download next lib : has all libs now : " + libs.size());
			broadcastStatus(3);

			launching = false;
		} else if (currentLib.hasAlwaysSameUrl()){
			downloadCurrentLib();
		} else {
			currentLib.setStartTime(System.currentTimeMillis());

			HashMap<String, String> extraHttpHeaders = new HashMap<String, String>();
			hssRequestManager.registerListener(this);
			libUrlRequestId = hssRequestManager.addServiceRequest("libUrlReq", "hss-lite/device", requestBuilder.buildGetLibUrlRequest(currentLib.getId(), currentLib.getName(), securityManager.buildKeyPayload()), extraHttpHeaders);
		}
	}

	/**
	 * Aborts a run in progress, logs a stats line, deletes each entry's file, empties the list and
	 * clears both flags, so the next launchLibs starts from the list request.
	 */
	final void redownloadLibs()
	{
		HSSLog.w("HSSLibraryManager", "will download libs again !");

		// Dropping the list and URL ids makes their late responses match nothing in the callbacks.
		if (launching)
		{
			libUrlRequestId = -1;
			libListRequestId = -1;
			launching = false;
			broadcastStatus(0);

			if (hasLibList()) {
				requestManager.cancelRequest(libRequestId, false, true);
			}
		}

		if (libs != null)
		{
			synchronized (libs) 
			{
				if (libs != null)
				{
					HashMap<String, String> data = new HashMap<String, String>();
					data.put("e", "hsssdk");
					data.put("m", "drm-certicates-removed");
					HSSStatsManager.getInstance().addLineToStats(1, data);

					for (Lib lib : libs)
					{
						try
						{
							if (lib.getPath() != null) {
								File f = new File(lib.getPath());
								f.delete();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					libs.clear();
				}
			}

			prefs.putBoolean("hasAllLibs", false);
			prefs.putBoolean("hasLibList", false);
			savePrefs();
		}

		savePrefs();
	}

	/**
	 * Prefs are saved before queuing so the list state is persisted first. The request gets a
	 * random hex string from Generator and both device-id headers from HSSAuthentManager; any
	 * exception ends the run with status 4.
	 */
	private void downloadCurrentLib()
	{
		try {
			HSSLog.d("HSSLibraryManager", "launch download of current lib with name " + currentLib.getName());
			String libPath = Generator.getRandomHexString(16);

			savePrefs();

			HashMap<String, String> extraHttpHeaders = new HashMap<String, String>();
			extraHttpHeaders.put("X-Lgy-Hss-A", HSSAuthentManager.getInstance().getHashedDeviceId());
			extraHttpHeaders.put("X-Lgy-Hss-Device-Id", HSSAuthentManager.getInstance().getRawDeviceId());

			currentLib.setStartTime(System.currentTimeMillis());
			// DRM certificates are downloaded without the certificate store and their bytes are
			// saved through the crypto manager on completion; other types use the store and keep
			// the downloaded file path.
			if (currentLib.getType() == Lib.TYPE_DRM_CERT) {
				requestManager.registerStateChangeListener(this);
				libRequestId = requestManager.addRequest(libPath, currentLib.getUrl(), 0, null, 0, extraHttpHeaders);
				HSSLog.d("HSSLibraryManager", "launched download of current lib with name " + currentLib.getName() + ", reqId : " + libRequestId);
			} else {
				requestManager.registerStateChangeListener(this);
				libRequestId = requestManager.addRequest(libPath, currentLib.getUrl(), 0, null, 0, certStore, true, extraHttpHeaders);
				HSSLog.d("HSSLibraryManager", "launched download of current lib with name " + currentLib.getName() + ", reqId : " + libRequestId);
			}

		} catch (Exception e) {
			e.printStackTrace();

			launching = false;
			broadcastStatus(4);
		}
	}

	//** callbacks

	@Override
	public void onHSSRequestComplete(int requestId, byte[] result, String path)
	{
		// Handles the URL response (fill currentLib's URL and MD5, then download), the list
		// response (merge, then download) and a libRequestId result (check MD5, then store under
		// the entry's name).
		String hashResult;

		if ((requestId == libListRequestId) || (requestId == libUrlRequestId))
		{
			SAXParserFactory spf = SAXParserFactory.newInstance();

			//**** 1. parse the response **** 
			if (requestId == libUrlRequestId)
			{
				try 
				{
					SAXParser sp = spf.newSAXParser();

					URLHandler handler = new URLHandler();
					sp.parse(new ByteArrayInputStream(result), handler);

					// A non-zero status or an empty URL is thrown so the shared catch ends the run
					// with status 4.
					if (handler.getResponseStatus() != 0) {
						throw new Exception("wrong response status");
					}

					currentLib.setUrl(handler.getUrl());
					currentLib.setMd5(handler.getMD5());

					if ((currentLib.getUrl() == null) || TextUtils.isEmpty(currentLib.getUrl())) {
						throw new Exception("url is empty");
					}

					downloadCurrentLib();
				} catch (Exception e) {
					e.printStackTrace();

					launching = false;
					broadcastStatus(4);
				}
			} else {
				try 
				{
					SAXParser sp = spf.newSAXParser();

					GetLibsHandler handler = new GetLibsHandler();
					sp.parse(new ByteArrayInputStream(result), handler);

					if (handler.getResponseStatus() != 0) {
						throw new Exception("wrong response status");
					}

					List<Lib> newLibs = handler.getLibs();

					HSSLog.d("HSSLibraryManager", "got " + newLibs.size() + " libs in the response, looking at how many we need to keep");

					// Matching uses indexOf, so Lib.equals decides identity. A stored entry
					// survives only if it has an MD5 equal to the new one and is retrieved;
					// otherwise the new entry replaces it in place. Unknown entries are appended
					// and stored ones absent from the response stay. E.g. stored [A retrieved, B],
					// response [A same MD5, C] gives [A retrieved, B, C].
					for (Lib l : newLibs) 
					{
						int index;

						synchronized (libs) {
							index = libs.indexOf(l);
						}
						if (index >= 0) 
						{
							Lib libInList = null;
							synchronized (libs) {
								libInList = libs.get(index);
							}

							if (libInList.getMd5() != null)
							{
								if (libInList.getMd5().equals(l.getMd5())) {
									if (libInList.isRetrieved()) {
										continue;
									}
								}
							}
							synchronized (libs) {
								libs.set(index, l);
							}
						} else {
							synchronized (libs) {
								libs.add(l);
							}
						}
					}

					// Empty only when both the stored list and the response had no entries.
					if ((libs == null) || libs.isEmpty()) {
						launching = false;
						HSSLog.e("HSSLibraryManager", "No libs to download -> error");
						prefs.putBoolean("hasLibList", false);
						broadcastStatus(4);
					} else {
						HSSLog.d("HSSLibraryManager", "got " + libs.size() + " libs");

						prefs.putBoolean("hasLibList", true);
						savePrefs();
						broadcastStatus(2);
						downloadNextLib();
					}
				} catch (Exception e) {
					e.printStackTrace();

					launching = false;
					prefs.putBoolean("hasLibList", false);
					broadcastStatus(4);
				}
			}
		} else if (requestId == libRequestId) 
		{
			// 2.1. check md5
			hashResult = CUtils.hash(result, "MD5");

			// A mismatch clears only hasLibList, so the next launchLibs refetches the list; the
			// bytes are not saved.
			if (!hashResult.equals(currentLib.getMd5()))
			{
				launching = false;

				prefs.putBoolean("hasLibList", false);
				broadcastStatus(4);
			} else {
				// 2.2 store lib and launch next
				CryptoManager.getInstance().saveFile(result, currentLib.getName());
				currentLib.setRetrieved(true);
				savePrefs();

				downloadNextLib();
			}
		}
	}

	@Override
	public void onHSSRequestError(int requestId, HSSError error)
	{
		// Ids that belong to none of the three tracked requests are ignored.
		if ((requestId == libListRequestId) || (requestId == libUrlRequestId) || (requestId == libRequestId))
		{
			launching = false;
			prefs.putBoolean("hasLibList", false);
			broadcastStatus(4);
		}
	}

	@Override
	public void onRequestComplete(int requestId, byte[] result, String path, Header[] headers)
	{
		// Only the file download is handled; other ids are ignored.
		if (requestId == libRequestId)
		{
			HSSLog.d("HSSLibraryManager", "download of lib " + currentLib.getName() + " completed");

			// 2.1. check md5
			String hashResult = null;

			// DRM certificates are hashed in memory; other types are hashed from the downloaded
			// file. If hashing that file throws, hashResult stays null and counts as a mismatch.
			if (currentLib.getType() == Lib.TYPE_DRM_CERT) {
				hashResult = CUtils.hash(result, "MD5");
			} else {
				try {
					hashResult = CUtils.md5OfFile(path);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			if (hashResult == null || !hashResult.equals(currentLib.getMd5()))
			{
				HSSLog.e("HSSLibraryManager", "wront md5 for lib " + currentLib.getName());

				launching = false;

				prefs.putBoolean("hasLibList", false);
				// The file at path is removed on a mismatch.
				FileUtils.deleteFile(path);

				broadcastStatus(4);
			} else {
				// 2.2 store lib
				if (currentLib.getType() == Lib.TYPE_DRM_CERT) {
					HSSLog.d("HSSLibraryManager", "saving lib " + currentLib.getName() + " into crypto manager");
					CryptoManager.getInstance().saveFile(result, currentLib.getName());
				} else {
					currentLib.setPath(path);
				}
				if (currentLib.getType() == Lib.TYPE_DRM_CERT) {

				} else {

				}
				currentLib.setRetrieved(true);
				savePrefs();

				// downloadCurrentLib registers again for the next entry.
				requestManager.unregisterStateChangeListener(this);
				downloadNextLib();
			}
		}
	}

	@Override
	public void onRequestError(int requestId, RequestErrors errorType, String error, byte[] data, Header[] headers)
	{
		// Unlike the other failure paths, this also clears hasAllLibs and saves prefs, so the
		// cleared flags persist. A response body, when present, is logged using the platform
		// charset.
		if (requestId == libRequestId)
		{
			HSSLog.e("HSSLibraryManager", "error downloading lib " + currentLib.getName() + " because of error " + errorType.name() + " : " + error);

			if (data != null) {
				try {
					HSSLog.e("HSSLibraryManager", "response from server: " + new String(data));
				} catch (Exception e) {
				}
			}

			prefs.putBoolean("hasLibList", false);
			prefs.putBoolean("hasAllLibs", false);
			savePrefs();
			launching = false;
			broadcastStatus(4);
		}
	}

	/**
	 * Left empty; only completion and errors drive the download sequence.
	 */
	@Override
	public void onRequestStarted(int requestId, String tempFilePath)
	{

	}

}
