package com.cytavex.tools.security.utils;

import com.cytavex.tools.data.utils.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.security.Key;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Hashes, file checks and ciphers of the security layer. Files are encrypted with AES/CBC under
 * the given key (16, 24 or 32 bytes) and iv; when no iv is given, a random one is drawn and kept
 * as the first 16 bytes of the file.
 */
public class CUtils {

	private static final String FILE_CIPHER = "AES";
	private static final String FILE_MODE = "CBC";
	private static final String FILE_PADDING = "PKCS5Padding";
	/**
	 * The AES block size, so the CBC iv is 16 bytes whatever the key length.
	 */
	private static final int IV_LENGTH = 16;

	/** Where a su binary stands on a rooted device. */
	private static final String[] SU_PATHS = { "/sbin/su", "/system/bin/su", "/system/xbin/su", "/system/sbin/su",
			"/system/bin/failsafe/su", "/vendor/bin/su", "/su/bin/su", "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su" };

	/**
	 * @return the MD5 of the file as 32 lower-case hex characters, or null if it cannot be read
	 */
	public static String md5OfFile(String path) {
		try {
			return hash(FileUtils.getFile(path), "MD5");
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * @return true if a su binary is found, that is the device is rooted
	 */
	public static boolean hasSuBinary() {
		// The first existing path is enough. Only its existence is checked.
		for (String path : SU_PATHS) {
			if (new File(path).exists()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return the digest of data with the given algorithm (MD5, SHA-1, SHA-256...) as lower-case hex
	 */
	public static String hash(byte[] data, String algorithm) {
		StringBuilder hex = new StringBuilder();
		for (byte b : digest(data, algorithm)) {
			// Taken as 0 to 255, so each byte gives exactly two digits: -1 gives "ff".
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}

	/**
	 * @return the digest of the string, encoded in the given charset, as lower-case hex
	 */
	public static String hash(String data, String charset, String algorithm) {
		try {
			return hash(data.getBytes(charset), algorithm);
		} catch (java.io.UnsupportedEncodingException e) {
			// An unknown charset name becomes an unchecked exception.
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * @return the 20 bytes of the SHA-1 of the string's UTF-8 bytes
	 */
	public static byte[] sha1HashRaw(String data) {
		return digest(data.getBytes(java.nio.charset.Charset.forName("UTF-8")), "SHA-1");
	}

	/**
	 * @return the bytes left to the application on the file system holding the path
	 */
	public static long getAvailable(String path) {
		// getUsableSpace gives 0 where the path names no partition.
		return new File(path).getUsableSpace();
	}

	public static byte[] encodeBytes(String algorithm, String mode, String padding, Key key, byte[] iv, byte[] data) throws Exception {
		return cipher(Cipher.ENCRYPT_MODE, algorithm, mode, padding, key, iv).doFinal(data);
	}

	public static byte[] decodeBytes(String algorithm, String mode, String padding, Key key, byte[] iv, byte[] data) throws Exception {
		return cipher(Cipher.DECRYPT_MODE, algorithm, mode, padding, key, iv).doFinal(data);
	}

	/**
	 * Encrypts data into the file at path, replacing it.
	 * @return false if the data could not be encrypted or written
	 */
	public static boolean encodeBytesToFileNative(byte[] key, byte[] iv, byte[] data, String path) {
		try {
			byte[] fileIv = iv;
			// A random iv is drawn, and written ahead of the ciphertext, only when none is given.
			// A given iv is not stored, so decodeFileNative needs the same one.
			if (fileIv == null) {
				fileIv = new byte[IV_LENGTH];
				new SecureRandom().nextBytes(fileIv);
			}
			ByteArrayOutputStream file = new ByteArrayOutputStream();
			if (iv == null) {
				file.write(fileIv);
			}
			file.write(encodeBytes(FILE_CIPHER, FILE_MODE, FILE_PADDING, new SecretKeySpec(key, FILE_CIPHER), fileIv, data));
			FileUtils.saveFile(path, file.toByteArray());
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Decrypts the file at path, written by encodeBytesToFileNative with the same key and iv.
	 * @return the data, or null if the file is missing or does not decrypt with this key
	 */
	public static byte[] decodeFileNative(byte[] key, byte[] iv, String path) {
		try {
			byte[] file = FileUtils.getFile(path);
			int start = 0;
			if (iv == null) {
				// With no iv, the first 16 bytes are the iv. For a file shorter than that,
				// copyOfRange throws and null is returned.
				iv = Arrays.copyOf(file, IV_LENGTH);
				start = IV_LENGTH;
			}
			return decodeBytes(FILE_CIPHER, FILE_MODE, FILE_PADDING, new SecretKeySpec(key, FILE_CIPHER), iv,
					Arrays.copyOfRange(file, start, file.length));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Decrypts a file that was encrypted with the secret key and iv sent to the server.
	 */
	public static byte[] decodeFileToBytes(byte[] secretKey, byte[] iv, String path) {
		return decodeFileNative(secretKey, iv, path);
	}

	static byte[] digest(byte[] data, String algorithm) {
		try {
			return MessageDigest.getInstance(algorithm).digest(data);
		} catch (java.security.NoSuchAlgorithmException e) {
			// Algorithm names come from callers. An unknown one becomes an unchecked
			// IllegalArgumentException.
			throw new IllegalArgumentException(e);
		}
	}

	private static Cipher cipher(int opMode, String algorithm, String mode, String padding, Key key, byte[] iv) throws Exception {
		Cipher cipher = Cipher.getInstance(algorithm + "/" + mode + "/" + padding);
		if (iv != null) {
			cipher.init(opMode, key, new IvParameterSpec(iv));
		} else {
			cipher.init(opMode, key);
		}
		return cipher;
	}
}
