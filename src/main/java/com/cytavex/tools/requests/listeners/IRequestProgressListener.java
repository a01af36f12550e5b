package com.cytavex.tools.requests.listeners;

public interface IRequestProgressListener {
	/** Called when the progress of a request changes **/
	public int onProgressChanged(int requestId, long progress, long length);
}
