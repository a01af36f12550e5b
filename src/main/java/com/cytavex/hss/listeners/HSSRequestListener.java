package com.cytavex.hss.listeners;

import com.cytavex.hss.data.HSSError;

/**
 * Told of the end of every service request sent through the HSSRequestManager; each listener
 * keeps the ids of its own requests and ignores the others.
 */
public interface HSSRequestListener {

	/**
	 * Every listener hears every request, so requestId must be checked first.
	 */
	void onHSSRequestComplete(int requestId, byte[] data, String path);

	void onHSSRequestError(int requestId, HSSError error);
}
