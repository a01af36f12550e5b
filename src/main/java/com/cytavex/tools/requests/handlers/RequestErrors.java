package com.cytavex.tools.requests.handlers;

/**
 * Enum of the errors that can occur in requests.
 * 
 *
 */

public enum RequestErrors {
	
	/**
	 * Default, there isn't any error.
	 */
	NO_ERROR,
	
	/**
	 * The given URL is invalid and couldn't be turned into an {@link java.net.URI}. 
	 */
	URI_SYNTAX_ERROR,
	
	/**
	 * The given client protocol was rejected when trying to turn the HTTP request into a binary stream. 
	 */
	CLIENT_PROTOCOL_ERROR,
	
	/**
	 * An unexpected IO error occured, check the exception thrown for more informations.
	 */
	IO_ERROR,
	
	/**
	 * The HTTP response got rejected by the device receiving it. 
	 */
	SERVER_PROTOCOL_ERROR,
	
	/**
	 * An invalid parameter was given to the request. 
	 */
	ILLEGAL_ARGUMENT_ERROR,
	
	/**
	 * An HTTP error code was returned for the response (in theory it will be 4xx or 5xx).	  
	 */
	HTTP_ERROR_CODE,
	
	/**
	 * A problem happened on the device, and needs your intervention.
	 */
	FILE_IO_ERROR,
	
	/**
	 * There isn't enough free space on the device, and the problem needs your intervention.
	 */
	NOT_ENOUGH_SPACE_ERROR,
	
	/**
	 * The redirection was stopped, and it needs your intervention.
	 */
	REDIRECTION_CANCELLED,
	
	/**
	 * Indicates that the connection timed out when we tried to query.
	 */
	TIMEOUT_ERROR,
	
	/**
	 * Indicates a problem with the Geolocation of the device, and it has to be fixed to send the request.
	 */
	GEOLOC_ERROR,
	
	/**
	 * The request has been cancelled by the user through the RequestManager instance.
	 */
	CANCELLED,
	
}
