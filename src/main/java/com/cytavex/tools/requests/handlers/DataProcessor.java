package com.cytavex.tools.requests.handlers;

/**
 * Abstract tool to create a data processing callback.
 * 
 *
 */

public abstract class DataProcessor {

	/**
	 * Called at the beginning of the data processor creation. You can initialize variables here.
	 */
	abstract public void prepare();
	
	/**
	 * Called if an error occurs. Just after this method has been called, the thread using this
	 * DataProcessor will be killed. Don't need to cleanup anything.
	 */
	abstract public void onErrorReading();
	
	/**
	 * Called when no more data is available (just before the destructor).
	 */
	abstract public void onEndReached();

	/**
	 * Called when some Data is available to be processed.
	 * @param buff The temporary buffer used to carry the data.
	 * @param size The amount of data stored in the buffer.
	 * @param offset The offset where to start reading in the buffer.
	 */
	abstract public void onMoreDataAvailable(byte[] buff, int size, int offset);
}
