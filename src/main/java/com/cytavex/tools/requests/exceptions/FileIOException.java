package com.cytavex.tools.requests.exceptions;

/**
 * Exception thrown when a problem occurs while accessing the disk.
 * 
 *
 */
public class FileIOException extends Exception {
	private static final long serialVersionUID = 3338828777492416076L;

	/**
	 * The no-argument form passes an empty message rather than null, so getMessage() never returns
	 * null.
	 */
	public FileIOException(){
		super("");
	}
	
	public FileIOException(String detailMessage) {
		super(detailMessage);
	}
	
}
