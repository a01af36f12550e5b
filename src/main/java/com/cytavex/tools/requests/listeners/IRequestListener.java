package com.cytavex.tools.requests.listeners;

import com.cytavex.tools.requests.Request;

public interface IRequestListener {
	/**
	 * Called when a request changes its state
	 **/
	public void onRequestStateChanged(Request r, int state);
}
