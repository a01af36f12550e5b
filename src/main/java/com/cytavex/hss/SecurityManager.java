/*
 * Keeps one process-wide record of device integrity and reports problems through the agent's
 * security handler. On construction it loads encrypted preferences and a saved map of system-file
 * digests, rescans those files, checks for root, and starts watching /system/xbin and connectivity
 * changes. A heartbeat sends the current digests and the agent's policy to the service, and the
 * reply stores server overrides in the preferences; the getters prefer those overrides to the
 * agent's values. A Timer re-sends after each frequency period. A separately fetched server RSA
 * public key wraps a locally generated secret key and IV. Listeners are told when each request
 * ends, and initialize must run before getInstance returns anything but null.
 */
package com.cytavex.hss;

import android.content.Context;
import android.os.FileObserver;
import android.os.Handler;

import com.cytavex.hss.data.FingerKey;
import com.cytavex.hss.data.HSSError;
import com.cytavex.hss.data.SecurityEvent;
import com.cytavex.hss.listeners.HSSRequestListener;
import com.cytavex.hss.receivers.ConnectionChangeReceiver;
import com.cytavex.tools.data.utils.PrefFile;
import com.cytavex.tools.security.CryptoManager;
import com.cytavex.tools.security.utils.Base64;
import com.cytavex.tools.security.utils.CUtils;
import com.cytavex.tools.security.utils.Generator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.InvalidParameterException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Security manager class
 * 
 */
final class SecurityManager implements HSSRequestListener, ConnectionChangeReceiver.ConnectionChangeListener {
	
	/**
	 * Set once by initialize; a second initialize call keeps the first instance and ignores its
	 * arguments.
	 */
	private static SecurityManager instance = null;
	
	/**
	 * Security preferences
	 */
	private PrefFile prefs = null;
	
	private Context context = null;
	
	private boolean initialized = false;
	/**
	 * True for the whole constructor and cleared only after the fingerprint, root and timestamp
	 * checks have finished.
	 */
	private boolean starting = true;
	private int retryCount = 0;
	
	/**
	 * Stops heartbeat sends from overlapping. It is set and cleared under synchronized(this), and
	 * every completion or error path for the heartbeat request clears it.
	 */
	private boolean fingerprintPending = false;
	private Thread worker = null;
	private Handler handler = null;
	/**
	 * Id of the last heartbeat request, matched in the request callbacks. It stays at -1 until the
	 * first send and is not reset afterwards.
	 */
	private int fingerprintRequestId = -1;
	/**
	 * -1 means no key request is outstanding. requestPublicKey only issues a request while it is
	 * -1, and both callbacks put it back to -1.
	 */
	private int publicKeyRequestId = -1;
	
	private HSSAgent agent = null;
	
	private boolean paused = false;
	
	/**
	 * Held in a field so the observer stays referenced. Android stops delivering events from a
	 * FileObserver that has been garbage collected.
	 */
	private FileObserver rootWatcher = null;
	
	// report detection only once
	private boolean rootReported = false;
	
	/**
	 * Fingerprints hash map
	 */
	@SuppressWarnings("unchecked")
	private HashMap<String,FingerKey> fingerprints = new HashMap<String,FingerKey>();
	
	private boolean ready = false;
	
	private long lastCheckTime = -1;
	
	private Timer scheduler = null;
	
	/**
	 * Maps each callback to itself and is used as a set, so adding the same callback twice leaves
	 * one entry.
	 */
	private HashMap<FingerprintCallback, FingerprintCallback> listeners = new HashMap<FingerprintCallback, FingerprintCallback>();
	
	private SecurityManager(Context context, HSSAgent agent) {
		// Keeps the application context rather than the caller's, so this long-lived singleton
		// does not hold on to a shorter-lived context.
		this.context = context.getApplicationContext();
		this.agent = agent;

		starting = true;

		// get preferences
		try {
			// First tries loadFile with the flag false. The exception thrown on null or empty data
			// sends that case into the retry with the flag true, and only a second failure resets
			// the preferences and raises an integrity event.
			if (CryptoManager.getInstance().hasEncryptedFile("HSSSecurityPreferences")) {
				try {
					byte[] data = CryptoManager.getInstance().loadFile("HSSSecurityPreferences", false);
					if (data == null || data.length == 0) {
						throw new Exception("try backup exception");
					}
					prefs = new PrefFile(data);
				} catch (Exception e) {
					try {
						byte[] data = CryptoManager.getInstance().loadFile("HSSSecurityPreferences", true);
						prefs = new PrefFile(data);
					} catch (Exception e2) {
						e2.printStackTrace();
						prefs = new PrefFile();
						dispatchEvent(SecurityEvent.DATA_INTEGRITY_FAILURE, "Security preference file corrupted !");
					}
				}
			} else {
				prefs = new PrefFile();
			}
		} catch (Exception e) {
			// Any failure here, including CryptoManager itself failing, leaves empty preferences
			// rather than aborting construction.
			prefs = new PrefFile();
			dispatchEvent(SecurityEvent.DATA_INTEGRITY_FAILURE, "Crypto Manager was not initialized properly");
		}
		
		// get fingerprints
		try {
			if (CryptoManager.getInstance().hasEncryptedFile("HSSFingerprints")) {
				byte[] data = CryptoManager.getInstance().loadFile("HSSFingerprints", false);
				ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data)); 
				// Any read or cast failure is swallowed, so fingerprints stays the empty map and
				// the next scan counts as a change.
				fingerprints = (HashMap<String,FingerKey>) ois.readObject();
			}
		} catch (Exception sse) { }
		
		// if first time we send fingerprint, reset later send timestamp
		if (!prefs.hasKey("check_fp_sent")) {
			// Runs once, guarded by the check_fp_sent marker. When neither priv.dat nor priv.encr
			// exists it drops the success timestamp, and hasSentSuccess then keeps automatic sends
			// and scheduling off until a heartbeat reply records a new one.
			if (CryptoManager.getInstance()!=null && !CryptoManager.getInstance().hasEncryptedFile("priv.dat") && !CryptoManager.getInstance().hasEncryptedFile("priv.encr")) {
				prefs.removeValue("fp_last_sent_success");
			}
			prefs.putBoolean("check_fp_sent", true);
			savePreferences();
		}
		
		// check fingerprints
		checkFingerprints();

		// check root
		checkRoot();
				
		// check timestamp
		File cpuinfoFile = new File("/proc/cpuinfo");
		// Stores the latest modification time ever seen, so the value only grows: with 1000
		// stored, a reading of 900 leaves it unchanged and 1200 replaces it.
		if (cpuinfoFile.exists()) {
			long time = cpuinfoFile.lastModified();
			if (time > prefs.getValueLong("timestamp", 0)) {
				prefs.putLong("timestamp", time);
				savePreferences();
			}
		}
		
		initialized = true;
		starting = false;
		
		// watch /system/xbin for created, moved in or modified files
		rootWatcher = new FileObserver("/system/xbin", FileObserver.CREATE | FileObserver.MOVED_TO | FileObserver.ATTRIB | FileObserver.MODIFY) {
			@Override
			public void onEvent(int event, String path) {
				checkRoot();
			}
		};
		rootWatcher.startWatching();
		
		// get notified when connectivity changes
		ConnectionChangeReceiver.getInstance().registerListener(this);
	}
	
	static void initialize(Context context, HSSAgent agent) {
		if (instance == null) {
			instance = new SecurityManager(context, agent);
		}
	}
	
	static SecurityManager getInstance() {
		return instance;
	}
	
	private void dispatchEvent(int type, String details) {
		HSSLog.w("HSSSecurityManager", "Security event : " + type + ", details : " + details);
		try {
			// Any failure, such as a missing handler, is swallowed, so dispatching never throws to
			// the caller.
			agent.getSecurityHandler().securityEventReceived(new SecurityEvent(type), details);
		} catch (Exception e) {}
	}
	
	private void savePreferences() {
			ByteArrayOutputStream bos = null;
			ObjectOutputStream oos = null;
			try {
				if (prefs == null)
					return;
				// These returns leave the whole method, so the fingerprint map is not written
				// either when prefs is null or empty.
				if (prefs.getData().length == 0)
					return;
				
				// save preferences
				if (!CryptoManager.getInstance().saveFile(prefs.getData(), "HSSSecurityPreferences")) {
					HSSLog.e("HSSSecurityManager", "could not save preferences");
					dispatchEvent(SecurityEvent.DATA_INTEGRITY_FAILURE, "could not save preferences");
				}
			} catch (Exception e) {e.printStackTrace();}
			
			try {
				if (fingerprints == null)
					return;
				bos = new ByteArrayOutputStream();
				oos = new ObjectOutputStream(bos); 
				oos.writeObject(fingerprints);
				CryptoManager.getInstance().saveFile(bos.toByteArray(), "HSSFingerprints");
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (oos != null) {
					try {
						oos.close();
					} catch (IOException e) {e.printStackTrace();}
				}
				if (bos != null) {
					try {
						bos.close();
					} catch (IOException e) {e.printStackTrace();}
				}
			}
	}
	
	final boolean isInitialized() {
		return initialized;
	}
	
	final boolean isStarting() {
		return starting;
	}
	
	final void requestPublicKey() {
		// Allows at most one outstanding key request; repeated calls while one is pending do
		// nothing.
		if (publicKeyRequestId < 0) {
			HSSRequestManager.getInstance().registerListener(this);
			HashMap<String, String> params = new HashMap<String,String>();
			params.put("m","get-credential");
			params.put("e","hss");
			if (agent.getHssServiceId()!=null) {
				params.put("s", agent.getHssServiceId());
			}
			publicKeyRequestId = HSSRequestManager.getInstance().addServiceRequest("public_key", "hss-lite/device", null, params, null, null, 0);
		}
	}
	
	public final void addListener(FingerprintCallback listener) {
		listeners.put(listener, listener);
	}
	
	public final void removeListener(FingerprintCallback listener) {
		listeners.remove(listener);
	}
	
	public final boolean isRootAllowed() {
		// A value stored from a heartbeat reply overrides the agent's setting. isTvAllowed and
		// getFrequency follow the same rule.
		return prefs.hasKey("fp_root_allowed") ? prefs.getValueBool("fp_root_allowed", false) : agent.readRootAllowed(); 
	}
	
	public final boolean isTvAllowed() {
		return prefs.hasKey("fp_tv_allowed") ? prefs.getValueBool("fp_tv_allowed", false) : agent.readTvOutputAllowed(); 
	}
	
	private int getFrequency() {
		// The frequency is in seconds; callers multiply it by 1000 to compare it with millisecond
		// clock values.
		return prefs.hasKey("fp_frequency") ? prefs.getValueInt("fp_frequency", 86400) : agent.getFingerprintFrequency();
	}
	
	private boolean hasSentSuccess() {
		return prefs.hasKey("fp_last_sent_success");
	}

	public final boolean shouldSendFingerprint() {
		// True only after a recorded success and with a positive frequency, when either a full
		// period has passed since the last send or fp_changed is set. Example: frequency 3600,
		// last sent at 1,000,000 ms, now 4,700,000 ms: 3,700,000 > 3,600,000, so a send is due.
		return hasSentSuccess() && getFrequency()>0 && ((HSSClockManager.getInstance().getSecureTimeMillis()-prefs.getValueLong("fp_last_sent", 0))>(getFrequency()*1000L) || prefs.getValueBool("fp_changed", false));
	}
	
	public final boolean isBlocked() {
		return prefs.getValueBool("fp_blocked", false);
	}
	
	public final boolean isFingerprintValid() {
		final int frequency = getFrequency();
		final int tolerance = prefs.hasKey("fp_tolerance") ? prefs.getValueInt("fp_tolerance", 0) : agent.getFingerprintTolerance();
		final int multiplier = (prefs.hasKey("fp_mandatory") ? prefs.getValueBool("fp_mandatory", false) : agent.isFingerprintMandatory()) ? 1 : 0;
		// The allowed gap since the last success, in ms. It is zero when the policy is not
		// mandatory, which turns the time limit off. Example: frequency 86400, tolerance 3,
		// mandatory gives 259,200,000 ms.
		final long max_time_from_success = frequency * tolerance * multiplier * 1000L;
		final long ellapsed = (HSSClockManager.getInstance().getSecureTimeMillis() - prefs.getValueLong("fp_last_sent_success", 0));
		// Always valid when the frequency is 0 or less. Otherwise validity needs the gap check (or
		// no limit), not being blocked, and at least one recorded send attempt.
		return (frequency<=0 || ((max_time_from_success==0 || ellapsed<=max_time_from_success) && !isBlocked() && prefs.hasKey("fp_last_sent")));
	}
	
	public final void sendFingerprint() {
		// Does nothing while offline, and listeners are not notified in that case.
		if (HSSConnectionManager.getInstance().isConnected()) {
			synchronized (this) {
				// The check and the set happen under one lock, so timer, connectivity and direct
				// callers cannot start two sends.
				if (fingerprintPending) {
					return;
				}
				fingerprintPending = true;
			}
			try {
				HSSRequestManager.getInstance().registerListener(this);
				HashMap<String, String> headers = new HashMap<String,String>();
				HashMap<String, String> params = new HashMap<String,String>();
				params.put("e","hss");
				params.put("m", "securityheartbeat");
				fingerprintRequestId = HSSRequestManager.getInstance().addServiceRequest("fingerprint", "hss-lite/device", buildFingerprintJson().getBytes(), params, headers, null);
			} catch (Exception e) {
				// If the request cannot be queued, the pending flag is cleared and every listener
				// gets a failure result.
				synchronized (this) {
					fingerprintPending = false; 
				}
				// Iterates over a copy so a listener can add or remove callbacks during the
				// callback.
				ArrayList<FingerprintCallback> templist = new ArrayList<FingerprintCallback>(listeners.values());
				for (FingerprintCallback listener : templist) {
					listener.onFingerprintCompleted(false);
				}
			} 
		}
	}
	
	private String buildFingerprintJson() {
		JSONObject json = new JSONObject();
		try {
			// Sends the agent's own settings, not the server overrides, together with every digest
			// from the latest scan.
			json.put("root_allowed", agent.readRootAllowed()?1:0);
			json.put("tv_allowed", agent.readTvOutputAllowed()?1:0);
			json.put("frequency", agent.getFingerprintFrequency());
			json.put("mandatory", agent.isFingerprintMandatory()?1:0);
			json.put("tolerance", agent.getFingerprintTolerance());
			JSONArray array = new JSONArray();
			for (FingerKey fingerprint : fingerprints.values()) {
				array.put(fingerprint.toJSON());
			}
			json.put("fingerprints", array);
		} catch (JSONException e) {e.printStackTrace();}
		return json.toString();
	}
	
	/**
	 * Returns null for a missing or unreadable file or on any error, and the caller then leaves
	 * that path out of the map.
	 */
	private static FingerKey createFingerKey(String path) {
		FingerKey finger = null;
		try {
			File file = new File(path);
			if (file.exists() && file.canRead()) {
				String digest = CUtils.md5OfFile(path);
				finger = new FingerKey(path, digest, file.length());
			}
		} catch (Exception e) {}
		return finger;
	}
	
	@SuppressWarnings("unchecked")
	private void checkFingerprints() {
		// build current fingerprint key map		
		HashMap<String,FingerKey> keys = new HashMap<String, FingerKey>();
		FingerKey finger = createFingerKey("/system/framework/framework.jar");
		if (finger!=null)
			keys.put(finger.getKey(), finger);
		finger = createFingerKey("/system/lib/libsurfaceflinger.so");
		if (finger!=null)
			keys.put(finger.getKey(), finger);
		finger = createFingerKey("/system/lib/libcrypto.so");
		if (finger!=null)
			keys.put(finger.getKey(), finger);
		finger = createFingerKey("/system/lib/libmedia.so");
		if (finger!=null)
			keys.put(finger.getKey(), finger);
		finger = createFingerKey("/system/lib/libmedia_jni.so");
		if (finger!=null)
			keys.put(finger.getKey(), finger);
		finger = createFingerKey("/system/lib/libmediaplayerservice.so");
		if (finger!=null)
			keys.put(finger.getKey(), finger);
		finger = createFingerKey("/system/bin/linker");
		if (finger!=null)
			keys.put(finger.getKey(), finger);
		finger = createFingerKey("/system/bin/netd");
		if (finger!=null)
			keys.put(finger.getKey(), finger);
		finger = createFingerKey("/system/bin/toolbox");
		if (finger!=null)
			keys.put(finger.getKey(), finger);
		finger = createFingerKey("/system/bin/screenshot");
		if (finger!=null)
			keys.put(finger.getKey(), finger);
		finger = createFingerKey("/system/bin/screencap");
		if (finger!=null)
			keys.put(finger.getKey(), finger);
		
		// compare
		boolean changed = false;
		// Counts as a change when the number of entries differs, or when any entry is missing or
		// differs in digest (ignoring case) or in size. Example: if libcrypto.so can no longer be
		// read, 10 entries against 11 stored means a change.
		if (fingerprints!=null) {
			if (fingerprints.size() != keys.size()) {
				changed = true;
				prefs.putBoolean("fp_changed", changed);
			} else {
				Set<String> paths = keys.keySet();
				for (String path : paths) {
					FingerKey lastKey = fingerprints.get(path);
					FingerKey checkKey = keys.get(path);
					if (lastKey==null || !lastKey.getValue().toUpperCase().equals(checkKey.getValue().toUpperCase()) || lastKey.getSize()!=checkKey.getSize()) {
						changed = true;
						prefs.putBoolean("fp_changed", changed);
						break;
					}
				}
			}
		} else {
			// A null stored map still triggers a save but does not set fp_changed.
			changed = true;
		}
		
		// replace
		fingerprints = keys;
		
		// save
		if (changed) {
			savePreferences();
		}
		
		// Nothing is sent or scheduled before a first success. After that it sends now if a send
		// is due, or otherwise waits out the rest of the period.
		if (hasSentSuccess()) {
			if (shouldSendFingerprint()) {
				sendFingerprint();
			} else if (getFrequency()>0) {
				scheduleFingerprint();
			}
		}
	}
	
	private void scheduleFingerprint() {
		if (scheduler!=null) {
			// Cancelling the old Timer discards its pending task, so only one scheduled send
			// exists at a time.
			scheduler.cancel();
		}
		scheduler = new Timer();
		scheduler.schedule(new TimerTask() {
			@Override
			public void run() {
				sendFingerprint();
			}
		}, Math.max(2000,getFrequency()*1000L-(HSSClockManager.getInstance().getSecureTimeMillis()-prefs.getValueLong("fp_last_sent", 0))));
	}
	
	final void storePublicKey(String base64key) {
		// A null key removes the stored key, so later payload builds return null.
		if (base64key == null) {
			prefs.removeValue("servPubKey");
		} else {
			prefs.putString("servPubKey", base64key);
		}
		savePreferences();
	}
	
	final String buildKeyPayload() {
		String keyTag = null;
		if (prefs!=null) {
			// If either value is missing, both are generated again together, so the key and IV
			// always come from the same run.
			if (!prefs.hasKey("secretKey") || !prefs.hasKey("initVector")) {
				prefs.putString("secretKey", Base64.encodeBytes(Generator.generateSecretKeyBytes(32)));
				prefs.putString("initVector", Base64.encodeBytes(Generator.generateSecretKeyBytes(16)));
				savePreferences();
			}
			
			if (!prefs.hasKey("servPubKey")) {
				HSSLog.e("HSSSecurityManager", "can't get private key (public server key missing)");
			} else {
				
				String base64key = prefs.getValueString("servPubKey");
				
				try {
					// The stored key is Base64 X.509 SubjectPublicKeyInfo and is parsed as RSA.
					X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(Base64.decode(base64key.getBytes()));
					KeyFactory kf = KeyFactory.getInstance("RSA");
					PublicKey publicKey = kf.generatePublic(publicKeySpec);
					final byte[] secretKey = Base64.decode(prefs.getValueString("secretKey").getBytes());
					final byte[] initVector= Base64.decode(prefs.getValueString("initVector").getBytes());
					String encryptedKey = Base64.encodeBytes( CryptoManager.getInstance().encodeBytesAsymetric(secretKey, publicKey));
					String encryptedInitVector = Base64.encodeBytes( CryptoManager.getInstance().encodeBytesAsymetric(initVector, publicKey));
					StringBuffer sb = new StringBuffer();
					// A failed asymmetric encryption ends here, and the catch block turns it into
					// a null result.
					if (encryptedKey == null || encryptedInitVector == null)
						throw new InvalidParameterException("wrong server certificate");
					// Produces two lines, "<key>…</key>" then "<IV>…</IV>", each ending in a
					// newline. The method returns null with no server key or on any error.
					keyTag =	sb.append("<key>").append(encryptedKey).append("</key>\n").
								append("<IV>").append(encryptedInitVector).append("</IV>\n").toString();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return keyTag;
	}
	
	/**
	 * Returns null and raises an integrity event when prefs or the key is missing. A Base64 decode
	 * failure also returns null, but without raising an event.
	 */
	final byte[] getSecretKey() {
		byte[] data = null;
		if (prefs == null) {
			HSSLog.e("HSSSecurityManager", "don't have private key parameters (preferences missing)");
			dispatchEvent(SecurityEvent.DATA_INTEGRITY_FAILURE, "Missing data");
		} else {
			if (!prefs.hasKey("secretKey")) {
				HSSLog.e("HSSSecurityManager", "don't have private key parameters (key missing)");
				dispatchEvent(SecurityEvent.DATA_INTEGRITY_FAILURE, "Missing data");
			} else {
				try {
					data = Base64.decode(prefs.getValueString("secretKey").getBytes());
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return data;
	}
	
	/**
	 * Follows the same rules as getSecretKey, but for the stored IV.
	 */
	final byte[] getInitVector() {
		byte[] data = null;
		if (prefs == null) {
			HSSLog.e("HSSSecurityManager", "don't have private key parameters (preferences missing)");
			dispatchEvent(SecurityEvent.DATA_INTEGRITY_FAILURE, "Missing data");
		} else {
			if (!prefs.hasKey("initVector")) {
				HSSLog.e("HSSSecurityManager", "don't have private key parameters (iv missing)");
				dispatchEvent(SecurityEvent.DATA_INTEGRITY_FAILURE, "Missing data");
			} else {
				try {
					data = Base64.decode(prefs.getValueString("initVector").getBytes());
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return data;
	}
	
	final void reportSecurityEvent(int eventCode, String message) {
		dispatchEvent(eventCode, message);
	}
	
	/**
	 * Check for rooted phone and report it once
	 * @return true if the phone is not rooted or rooted phones are allowed
	 */
	public final boolean checkRoot() {
		boolean rooted = false;
		// Counts the device as rooted if either check finds root.
		if (SecurityChecks.hasSuperuserApp(context) || CUtils.hasSuBinary()) {
			rooted = true;
			
			// drop protected content when root is not allowed
			if (!isRootAllowed()) {
				if(HSSLibraryManager.getInstance()!=null)
					HSSLibraryManager.getInstance().redownloadLibs();
				else
					HSSLibraryManager.deleteLibsOnLoad = true;
				
				try {
					// An exception stops the loop at that point, and any later protected downloads
					// are left in place.
					for (HSSDownload download : HSSDownloadManager.getInstance().getAllDownloads()) {
						if (download.isProtected()) {
							HSSDownloadManager.getInstance().deleteDownload(download.getId());
						}
					}
				} catch (Exception e) {
					
				}
			}
		}
		
		if (rooted) {
			HSSLog.d("HSSSecurityManager", "rooted phone detected");
			// rootReported is kept in memory, so the event fires once per process. The
			// rooted_found file limits the telemetry line to once for as long as that file exists;
			// only its presence matters, not its contents.
			if (!rootReported) {
				rootReported = true;
				
				if (CryptoManager.getInstance()!=null && !CryptoManager.getInstance().hasEncryptedFile("rooted_found")) {
					CryptoManager.getInstance().saveFile(new byte[3], "rooted_found");
					
					// report to telemetry
					HashMap<String,String> params = new HashMap<String,String>();
					params.put("e","hsssdk");
					params.put("m","rooted");
					HSSStatsManager.getInstance().addLineToStats(1, params);
				}
				
				this.dispatchEvent(SecurityEvent.PHONE_IS_ROOTED, "The phone is rooted !");
			}
		}
		// Returns false only for a rooted device when root is not allowed.
		return !rooted || isRootAllowed();
	}

	@Override
	public final void onHSSRequestComplete(int requestId, byte[] responseData, String filePath) {
		if (requestId==fingerprintRequestId) {
			try {
				JSONObject json = new JSONObject(new String(responseData));
				if (!json.isNull("root_allowed")) {
					prefs.putBoolean("fp_root_allowed", json.optInt("root_allowed")!=0);
				}
				if (!json.isNull("tv_allowed")) {
					prefs.putBoolean("fp_tv_allowed", json.optInt("tv_allowed")!=0);
				}
				if (!json.isNull("frequency")) {
					// 864000 is used only if the value cannot be read as a number.
					prefs.putInt("fp_frequency", json.optInt("frequency", 864000));
				}
				if (!json.isNull("mandatory")) {
					prefs.putBoolean("fp_mandatory", json.optInt("mandatory")!=0);
				}
				if (!json.isNull("tolerance")) {
					prefs.putInt("fp_tolerance", json.optInt("tolerance"));
				}
				// Any status other than "ok" (ignoring case) blocks the device. No path in this
				// class sets fp_blocked back to false.
				if (!json.isNull("status") && !json.optString("status", "ko").toLowerCase().equals("ok")) {
					prefs.putBoolean("fp_blocked", true);
					if (HSSLibraryManager.getInstance()!=null) {
						HSSLibraryManager.getInstance().redownloadLibs();
					} else {
						HSSLibraryManager.deleteLibsOnLoad = true;
					}
				}
				// fp_last_sent is updated on every reply. fp_last_sent_success is updated whenever
				// a status is present, even a status that is not ok.
				prefs.putLong("fp_last_sent", HSSClockManager.getInstance().getSecureTimeMillis());
				prefs.putBoolean("fp_changed", false);
				if (!json.isNull("status")) {
					prefs.putLong("fp_last_sent_success", HSSClockManager.getInstance().getSecureTimeMillis());
				}
				savePreferences();
				
				if (getFrequency()>0) {
					scheduleFingerprint();
				}
				
				synchronized (this) {
					fingerprintPending = false; 
				}
				ArrayList<FingerprintCallback> templist = new ArrayList<FingerprintCallback>(listeners.values());
				for (FingerprintCallback listener : templist) {
					// Validity is computed after the new overrides and timestamps are stored, so
					// listeners see the updated policy.
					listener.onFingerprintCompleted(isFingerprintValid());
				}
			} catch (Exception e) {
				// An unreadable reply still counts as a send attempt, so the next automatic send
				// waits a full period.
				prefs.putLong("fp_last_sent", HSSClockManager.getInstance().getSecureTimeMillis());
				prefs.putBoolean("fp_changed", false);
				savePreferences();
				
				if (getFrequency()>0) {
					scheduleFingerprint();
				}
				
				synchronized (this) {
					fingerprintPending = false; 
				}
				HSSLog.e("HSSSecurityManager", "error sending fingerprints, valid? "+(isFingerprintValid())+", should resend? "+(shouldSendFingerprint())+", changed="+(prefs.getValueBool("fp_changed", false)));
				ArrayList<FingerprintCallback> templist = new ArrayList<FingerprintCallback>(listeners.values());
				for (FingerprintCallback listener : templist) {
					listener.onFingerprintCompleted(isFingerprintValid());
				}
			}
		} else if (requestId==publicKeyRequestId) {
			// Reset first so that a listener callback can issue a new key request.
			publicKeyRequestId = -1;
			try {
				String data = new String(responseData);
				// Expects "ok" on the first line. substring(3) keeps everything after "ok" and the
				// newline, so "OK\nMIIB…" stores "MIIB…".
				String[] results = data.split("\n");
				if (results==null || results.length<2 || !results[0].equalsIgnoreCase("ok")) {
					ArrayList<FingerprintCallback> templist = new ArrayList<FingerprintCallback>(listeners.values());
					for (FingerprintCallback listener : templist) {
						listener.onServerPublicKeyCompleted(false);
					}
					return;
				}
				
				// store public key and check it can be used
				storePublicKey(data.substring(3));
				// Building a payload checks that the stored key actually works; on failure the
				// catch clears the key and reports false.
				if (buildKeyPayload() == null)
					throw new InvalidParameterException("wrong format for public key");
				
				ArrayList<FingerprintCallback> templist = new ArrayList<FingerprintCallback>(listeners.values());
				for (FingerprintCallback listener : templist) {
					listener.onServerPublicKeyCompleted(true);
				}
			} catch (Exception e) {
				storePublicKey(null);
				ArrayList<FingerprintCallback> templist = new ArrayList<FingerprintCallback>(listeners.values());
				for (FingerprintCallback listener : templist) {
					listener.onServerPublicKeyCompleted(false);
				}
			}
		}
	}

	@Override
	public final void onHSSRequestError(int requestId, HSSError error) {
		if (requestId==fingerprintRequestId) {
			// A network error also counts as an attempt and clears fp_changed, so the retry waits
			// a full period.
			prefs.putLong("fp_last_sent", HSSClockManager.getInstance().getSecureTimeMillis());
			prefs.putBoolean("fp_changed", false);
			savePreferences();
			synchronized (this) {
				fingerprintPending = false; 
			}
			if (getFrequency()>0) {
				scheduleFingerprint();
			}
			ArrayList<FingerprintCallback> templist = new ArrayList<FingerprintCallback>(listeners.values());
			for (FingerprintCallback listener : templist) {
				listener.onFingerprintCompleted(isFingerprintValid());
			}
		} else if (requestId==publicKeyRequestId) {
			publicKeyRequestId = -1;
			ArrayList<FingerprintCallback> templist = new ArrayList<FingerprintCallback>(listeners.values());
			for (FingerprintCallback listener : templist) {
				listener.onServerPublicKeyCompleted(false);
			}
		}
	}
	
	@Override
	public final void onNewBearerCode(int bearerCode) {
		// Ignores bearer code 0. When a send is due, any scheduled send is replaced by one that
		// runs 2000 ms later.
		if (bearerCode!=0 && shouldSendFingerprint()) {
			if (scheduler!=null) {
				scheduler.cancel();
			}
			scheduler = new Timer();
			scheduler.schedule(new TimerTask() {
				@Override
				public void run() {
					sendFingerprint();
				}
			}, 2000);
		}
	}
	
}
