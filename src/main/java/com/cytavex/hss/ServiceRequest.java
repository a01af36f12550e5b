/*
 * Immutable holder for one queued service call: its id, service name, node, body, query params,
 * headers, file path and encryption mode, all set by the constructor and read back through
 * getters.
 */
package com.cytavex.hss;

import java.util.HashMap;

final class ServiceRequest {
	
	private String serviceName = null;
	private int requestId = 0;
	private String node = null;
	private byte[] data = null;
	private HashMap<String,String> params = null;
	private HashMap<String,String> headers = null;
	private String filePath = null;
	private int encryptionMode = 0;
	
	/**
	 * Note that the order of the arguments here differs from the order of the getters (filePath
	 * comes before headers).
	 */
	ServiceRequest(int requestId, String serviceName, String node, byte[] data, HashMap<String,String> params, String filePath, HashMap<String,String> headers, int encryptionMode) {
		this.requestId = requestId;
		this.serviceName = serviceName;
		this.node = node;
		this.data = data;
		this.params = params;
		this.filePath = filePath;
		this.headers = headers;
		this.encryptionMode = encryptionMode;
	}
	
	public final int getRequestId() {
		return requestId;
	}
	
	public final String getNode() {
		return node;
	}
	
	/**
	 * Returns the array stored at construction, so a caller that changes it also changes this
	 * request's body.
	 */
	public final byte[] getData() {
		return data;
	}
	
	public final HashMap<String,String> getParams() {
		return params;
	}
	
	public final String getServiceName() {
		return serviceName;
	}
	
	public final String getFilePath() {
		return filePath;
	}
	
	public final HashMap<String,String> getHeaders() {
		return headers;
	}
	
	public final int getEncryptionMode() {
		return encryptionMode;
	}
	
}
