/*
 * Event carrying a single integer type taken from the codes below.
 */
package com.cytavex.hss.data;

public class SecurityEvent
{
	/**
	 * The codes are not contiguous; values such as 4 to 7 or 10 and 11 are not defined here.
	 */
	public static final int SECURITY_MANAGER_INITIALIZED = 0;
	public static final int SYSTEM_INTEGRITY_FAILURE = 1;
	public static final int APPLICATION_INTEGRITY_FAILURE = 2;
	public static final int DATA_INTEGRITY_FAILURE = 3;
	public static final int PHONE_IS_ROOTED = 8;
	public static final int ADB_IS_ENABLED = 9;
	public static final int APP_SIGNATURE_INVALID = 12;

	public int type = -1;

	public SecurityEvent(int type)
	{
		this.type = type;
	}
}
