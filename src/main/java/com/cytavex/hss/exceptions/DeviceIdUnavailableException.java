package com.cytavex.hss.exceptions;

/**
 * Thrown when the device has no identifier yet, so that no request can be signed with it.
 */
public class DeviceIdUnavailableException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * HSSAuthentManager throws it when ANDROID_ID is null or empty.
	 */
	public DeviceIdUnavailableException(String message) {
		super(message);
	}
}
