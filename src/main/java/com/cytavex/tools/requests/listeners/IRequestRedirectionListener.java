package com.cytavex.tools.requests.listeners;

public interface IRequestRedirectionListener {
	/**
	 * @return if the redirection is accepted
	 */
	public boolean onRedirectionPossible(int requestId, int statusCode, String url);
}
