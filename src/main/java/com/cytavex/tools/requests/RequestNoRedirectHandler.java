package com.cytavex.tools.requests;

import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.impl.client.DefaultRedirectHandler;
import ch.boye.httpclientandroidlib.protocol.HttpContext;

/**
 * Redirect handler of the request client: it never asks the client to follow a redirect, so the
 * 3xx responses reach Request, which follows them itself with the redirection listener's consent.
 */
public class RequestNoRedirectHandler extends DefaultRedirectHandler {

	@Override
	public boolean isRedirectRequested(HttpResponse response, HttpContext context) {
		// Returning false for every response keeps the client from following any 3xx, whatever its
		// Location.
		return false;
	}
}
