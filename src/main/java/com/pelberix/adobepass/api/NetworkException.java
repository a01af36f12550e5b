/*
 * Checked exception that keeps its message in its own field and returns it from getMessage;
 * AdobePassHelper throws it when setting the requestor ID fails.
 */
package com.pelberix.adobepass.api;

public class NetworkException extends Exception {
	    
    private static final long serialVersionUID = 1L;
    private String _message;
    
    public NetworkException(String message)
    {
        this._message = message;
    }
    
    @Override
    public String getMessage()
    {
        return _message;
    }
}
