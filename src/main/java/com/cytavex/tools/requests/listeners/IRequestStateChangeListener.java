/*
 * Callbacks for a request's lifecycle, keyed by request id: it starts, then either completes or
 * fails.
 */
package com.cytavex.tools.requests.listeners;

import ch.boye.httpclientandroidlib.Header;

import com.cytavex.tools.requests.handlers.RequestErrors;

public interface IRequestStateChangeListener {
	public void onRequestStarted(int requestId, String filePath);

	public void onRequestComplete(int requestId, byte[] datas, String filePath, Header[] headers);

	/**
	 * The error path also carries the response bytes and headers, besides the error kind and
	 * message.
	 */
	public void onRequestError(int requestId, RequestErrors error, String errorMessage, byte[] datas, Header[] headers);
}
