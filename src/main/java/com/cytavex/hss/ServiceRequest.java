package com.cytavex.hss;

import java.util.HashMap;

/**
 * Holds the parameters of one service request. The maps and byte array are stored as given, so
 * later changes by the caller are visible here.
 */
final class ServiceRequest {
	
	private String serviceName = null;
	private int type = 0;
	private String path = null;
	private byte[] data = null;
	private HashMap<String,String> params = null;
	private HashMap<String,String> headers = null;
	private String token = null;
	private int timeout = 0;
	
	/**
	 * Note that the order of the arguments here differs from the order of the getters (token comes
	 * before headers).
	 */
	ServiceRequest(int type, String serviceName, String path, byte[] data, HashMap<String,String> params, String token, HashMap<String,String> headers, int timeout) {
		this.type = type;
		this.serviceName = serviceName;
		this.path = path;
		this.data = data;
		this.params = params;
		this.token = token;
		this.headers = headers;
		this.timeout = timeout;
	}
	
	public final int getType() {
		return type;
	}
	
	public final String getPath() {
		return path;
	}
	
	public final byte[] getData() {
		return data;
	}
	
	public final HashMap<String,String> getParams() {
		return params;
	}
	
	public final String getServiceName() {
		return serviceName;
	}
	
	public final String getToken() {
		return token;
	}
	
	public final HashMap<String,String> getHeaders() {
		return headers;
	}
	
	public final int getTimeout() {
		return timeout;
	}
	
}
