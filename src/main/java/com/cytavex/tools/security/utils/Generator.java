package com.cytavex.tools.security.utils;

import android.content.Context;
import android.provider.Settings;

import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.HashMap;

/**
 * Random names and keys, and the keys derived from the application: the first key comes from the
 * package and the device, the second one from the first and the key part kept in the parameters,
 * so both are found again on each start without being stored.
 */
public class Generator {

	/** The parameter holding the random key part, as CryptoManager stores it. */
	private static final String KEY_KEYPART = "klmno";

	private static final SecureRandom sRandom = new SecureRandom();

	/**
	 * @return length random hex characters
	 */
	public static String getRandomHexString(int length) {
		StringBuilder hex = new StringBuilder();
		while (hex.length() < length) {
			// One hex digit per nextInt(16), so exactly length characters. A length of 0 or less
			// gives "".
			hex.append(Integer.toHexString(sRandom.nextInt(16)));
		}
		return hex.toString();
	}

	/**
	 * @return length random bytes
	 */
	public static byte[] generateSecretKeyBytes(int length) {
		byte[] key = new byte[length];
		sRandom.nextBytes(key);
		return key;
	}

	/**
	 * @return a 32-byte key bound to the application's package and the device
	 */
	public static byte[] generateFirstKey(Context context) {
		return sha256(applicationId(context));
	}

	/**
	 * @return a 32-byte key bound to the same, and to the parameters' key part; null without a
	 * key part
	 */
	public static byte[] generateSecondKey(Context context, HashMap<String, Object> params) {
		// Without a key part there is no second key, rather than one from the application alone.
		Object keyPart = params.get(KEY_KEYPART);
		if (keyPart == null) {
			return null;
		}
		// The same input as the first key plus the key part, so a new key part gives a new second
		// key.
		return sha256(applicationId(context) + "/" + keyPart);
	}

	private static byte[] sha256(String data) {
		return CUtils.digest(data.getBytes(Charset.forName("UTF-8")), "SHA-256");
	}

	private static String applicationId(Context context) {
		// ANDROID_ID changes on a factory reset, and both keys change with it, so files encrypted
		// under them no longer decrypt.
		return context.getPackageName() + "/" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}
