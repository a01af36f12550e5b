package com.cytavex.tools.security.utils;

import java.io.IOException;
import java.nio.charset.Charset;

/**
 * Standard Base64 (RFC 4648), encoded on one line. Decoding passes over line breaks and other
 * characters outside the alphabet, and throws an IOException on bad padding.
 */
public class Base64 {

	public static String encodeBytes(byte[] source) {
		// NO_WRAP keeps the output on one line. DEFAULT would break it every 76 characters.
		return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
	}

	public static byte[] decode(String source) throws IOException {
		return decode(source.getBytes(Charset.forName("US-ASCII")));
	}

	public static byte[] decode(byte[] source) throws IOException {
		try {
			return android.util.Base64.decode(source, android.util.Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			// android.util.Base64 rejects bad input with IllegalArgumentException. It is turned
			// into the IOException that callers handle.
			throw new IOException(e.getMessage());
		}
	}
}
