package com.cytavex.hss;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.cytavex.hss.exceptions.DeviceIdUnavailableException;
import com.cytavex.tools.security.CryptoManager;
import com.cytavex.tools.security.utils.CUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.spec.SecretKeySpec;

/**
 * The device's identity towards the HSS: its ids, the nonce the server gave at connect and the
 * user id ("I") it gave at login, both kept through CryptoManager, and the salts, encryption and
 * hashes that sign and protect each request.
 */
final class HSSAuthentManager {

	private static final String PREFS_FILE = "hssAuthentData";

	private static HSSAuthentManager instance = null;

	private final Context context;
	private String rawDeviceId = null;
	private String nonce = null;
	private String storedI = null;
	private long lastTimestamp = 0;

	private HSSAuthentManager(Context context) {
		this.context = context;
		checkDeviceId();
		loadPreferences();
	}

	/**
	 * Only the first call creates the instance, and later calls keep its context. getInstance
	 * returns null until then.
	 */
	static void init(Context context, HSSAgent agent) {
		if (instance == null)
			instance = new HSSAuthentManager(context);
	}

	static HSSAuthentManager getInstance() {
		return instance;
	}

	/**
	 * Reads the device id again if it was not available yet.
	 * @return true if it is available
	 */
	synchronized boolean checkDeviceId() {
		// A null or empty ANDROID_ID counts as absent, so the next call reads it again. Once
		// found, it is never read again.
		if (rawDeviceId == null) {
			String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			rawDeviceId = (id == null || id.length() == 0) ? null : id;
		}
		return rawDeviceId != null;
	}

	synchronized boolean isDeviceIdAvailable() {
		return rawDeviceId != null;
	}

	synchronized String getRawDeviceId() throws DeviceIdUnavailableException {
		if (!checkDeviceId())
			throw new DeviceIdUnavailableException("no device id available");
		return rawDeviceId;
	}

	/**
	 * @return the hashed device id ("A") sent to the servers
	 */
	String getDeviceId() throws DeviceIdUnavailableException {
		return CUtils.hash(getRawDeviceId().getBytes(), "SHA-1");
	}

	/**
	 * @return the hashed device id, or null if it is not available
	 */
	String getHashedDeviceId() {
		try {
			return getDeviceId();
		} catch (DeviceIdUnavailableException e) {
			return null;
		}
	}

	/**
	 * @return the id of this application on this device
	 */
	String getAid() throws DeviceIdUnavailableException {
		// The package name comes before the raw id in the hash, so each application gets its own
		// id on the same device.
		return CUtils.hash((context.getPackageName() + getRawDeviceId()).getBytes(), "SHA-1");
	}

	String getDeviceInfo() {
		return Build.MANUFACTURER + ";" + Build.MODEL + ";" + Build.VERSION.RELEASE;
	}

	/**
	 * @return the salt of a new request: the secure time in milliseconds, never twice the same
	 */
	synchronized String getTimestamp() {
		// HSSClockManager.init must have run first. Salts strictly increase even if the secure
		// clock stands still or goes back: with lastTimestamp 1000 and a clock of 1000, the salt
		// is 1001.
		lastTimestamp = Math.max(lastTimestamp + 1, HSSClockManager.getInstance().getSecureTimeMillis());
		return String.valueOf(lastTimestamp);
	}

	synchronized boolean hasNonce() {
		return nonce != null;
	}

	synchronized void setNonce(String nonce) {
		this.nonce = nonce;
		savePreferences();
	}

	synchronized void clearNonce() {
		setNonce(null);
	}

	synchronized String getStoredI() {
		return storedI;
	}

	synchronized void setStoredI(String i) {
		storedI = i;
		savePreferences();
	}

	synchronized void clearStoredI() {
		setStoredI(null);
	}

	/**
	 * AES in counter mode, keyed by the salt: the same call encrypts and decrypts.
	 * @return the transformed data, or null if data or salt is null
	 */
	static byte[] cryptCtr(byte[] data, String salt) {
		if (data == null || salt == null)
			return null;
		try {
			// The salt's SHA-256 gives 32 bytes: the first 16 are the AES-128 key and the last 16
			// the counter's start. The same salt therefore always gives the same key stream.
			byte[] seed = MessageDigest.getInstance("SHA-256").digest(salt.getBytes());
			return CUtils.encodeBytes("AES", "CTR", "NoPadding", new SecretKeySpec(seed, 0, 16, "AES"),
					Arrays.copyOfRange(seed, 16, 32), data);
		} catch (Exception e) {
			// Any failure gives null, as a null input does.
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * @return the signature of a request's data, for its salt and this device
	 */
	String computeSignedHash(String salt, byte[] data) {
		ByteArrayOutputStream signed = new ByteArrayOutputStream();
		String a = getHashedDeviceId();
		// The signed bytes are the hashed device id, then the salt, then the data. With no device
		// id the prefix is the salt alone, and null data adds nothing.
		byte[] prefix = ((a == null ? "" : a) + salt).getBytes();
		signed.write(prefix, 0, prefix.length);
		if (data != null)
			signed.write(data, 0, data.length);
		return CUtils.hash(signed.toByteArray(), "SHA-256");
	}

	/**
	 * @return the proof of the nonce for a request's salt
	 */
	synchronized String computeNonceHash(String salt) {
		// With no nonce the hash covers the salt alone.
		return CUtils.hash(((nonce == null ? "" : nonce) + salt).getBytes(), "SHA-256");
	}

	private void savePreferences() {
		CryptoManager cm = CryptoManager.getInstance();
		// Without CryptoManager nothing is saved, and the values live in memory only.
		if (cm == null)
			return;
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ObjectOutputStream oOut = new ObjectOutputStream(out);
			// The nonce is written before I, and loadPreferences reads them back in that same
			// order.
			oOut.writeObject(nonce);
			oOut.writeObject(storedI);
			oOut.close();
			cm.saveFile(out.toByteArray(), PREFS_FILE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void loadPreferences() {
		CryptoManager cm = CryptoManager.getInstance();
		if (cm == null || !cm.hasEncryptedFile(PREFS_FILE))
			return;
		try {
			ObjectInputStream oIn = new ObjectInputStream(new ByteArrayInputStream(cm.loadFile(PREFS_FILE, false)));
			nonce = (String) oIn.readObject();
			storedI = (String) oIn.readObject();
			oIn.close();
		} catch (Exception e) {
			// A failed read leaves whatever was read before the failure, for example the nonce
			// without I.
			HSSLog.e("HSSAuthentManager", "could not load the nonce and I");
		}
	}
}
