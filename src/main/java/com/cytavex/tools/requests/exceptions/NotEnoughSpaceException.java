package com.cytavex.tools.requests.exceptions;

/**
 * Exception to be thrown when there is not enough free space on the device
 * 
 *
 */
public class NotEnoughSpaceException extends Exception {
	private static final long serialVersionUID = -90501954714759843L;

	/**
	 * The no-argument form passes an empty message rather than null, so getMessage() never returns
	 * null and callers can print it.
	 */
	public NotEnoughSpaceException(){
		super("");
	}
	
	public NotEnoughSpaceException(String detailMessage) {
		super(detailMessage);
	}

}
