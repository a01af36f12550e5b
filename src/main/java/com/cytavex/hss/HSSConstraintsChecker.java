/*
 * Checks whether the current bearer, taken from the connection manager singleton, is allowed by a
 * bitmask of network constraints. The connection manager must be initialized first, because
 * getInstance returns its static instance, which stays null until initialize runs.
 */
package com.cytavex.hss;

/**
 * 
 * Download Constraints Checker
 * 
 */
public class HSSConstraintsChecker {
	
	public final static int CONSTRAINT_NONE = 0;
	public final static int CONSTRAINT_WIFI = 1;
	public final static int CONSTRAINT_3G = 2;
	public final static int CONSTRAINT_4G = 4;
	public final static int CONSTRAINT_ALLOW_ALL = 8;
	
	/**
	 * Example: constraints 3 (WIFI plus 3G) pass on CDMA because 3 & 2 is nonzero, but fail on LTE
	 * because 3 & 4 is zero.
	 */
	static boolean checkConstraints(int constraints) {
		boolean res = false;
		int bearer = HSSConnectionManager.getInstance().detectBearerCode();
		// Equality is tested, not bits, so a mask such as 9 (ALLOW_ALL plus WIFI) takes the
		// bitwise path below.
		if(constraints==CONSTRAINT_NONE || constraints == CONSTRAINT_ALLOW_ALL) {
			HSSLog.d("HSSDownloadManager", "allow all or none constraints, so met");
			res = bearer!=HSSConnectionManager.CODE_CONNECTION_OFF;
		} else {
			HSSLog.d("HSSDownloadManager", "check constraints, bearer is "+bearer+" and constraints "+constraints);
			switch(bearer) {
			case HSSConnectionManager.CODE_CONNECTION_WIFI:
				res = ((constraints & CONSTRAINT_WIFI)!=0);
				break;
			case HSSConnectionManager.CODE_CONNECTION_3G:
			case HSSConnectionManager.CODE_CONNECTION_CDMA:
				res = ((constraints & CONSTRAINT_3G)!=0);
				break;	
			case HSSConnectionManager.CODE_CONNECTION_LTE:
				res = ((constraints & CONSTRAINT_4G)!=0);
				break;
			// GPRS, EDGE, Ethernet, WiMAX, Bluetooth, other and off match no bit and always fail
			// here.
			default:
				res = false;
			}
		}
		return res;
	}
	
}
