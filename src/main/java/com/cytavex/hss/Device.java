package com.cytavex.hss;

public class Device {
	private String deviceId = null;
	private String deviceName = null;
	private long activationDate = 0;
	
	/**
	 * Package-private, so instances are only created inside com.cytavex.hss; the three fields are
	 * set once here and never changed.
	 */
	Device(String id, String name, long activationDate) {
		this.deviceId = id;
		this.deviceName = name;
		this.activationDate = activationDate;
	}

	public String getName() {
		return deviceName;
	}
	
	public long getActivationDate() {
		return activationDate;
	}
}
