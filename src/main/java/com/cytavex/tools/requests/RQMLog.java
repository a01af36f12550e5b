/*
 * Wraps Android logging behind one process-wide threshold, so each method prints only when
 * sLogLevel is at or above its level.
 */
package com.cytavex.tools.requests;

import android.util.Log;

public class RQMLog {
	public static final int NO_LOG = 0;
	public static final int LOG_ERROR = 1;
	public static final int LOG_WARNING = 2;
	public static final int LOG_INFO = 3;
	public static final int LOG_DEBUG = 4;
	public static final int LOG_VERBOSE = 5;
	
	/**
	 * Starts at NO_LOG, so nothing prints until setLogLevel is called; LOG_INFO (3), for example,
	 * lets i, w and e through but drops d and v.
	 */
	private static int sLogLevel = NO_LOG;
	
	public static void setLogLevel(int level) {
		sLogLevel = level;
	}

	public static void v(String tag, String log) {
		if (sLogLevel >= LOG_VERBOSE)
			Log.v(tag, log);
	}
	
	public static void d(String tag, String log) {
		if (sLogLevel >= LOG_DEBUG)
			Log.d(tag, log);
	}
	
	public static void i(String tag, String log) {
		if (sLogLevel >= LOG_INFO)
			Log.i(tag, log);
	}
	
	public static void w(String tag, String log) {
		if (sLogLevel >= LOG_WARNING)
			Log.w(tag, log);
	}
	
	public static void e(String tag, String log) {
		if (sLogLevel >= LOG_ERROR)
			Log.e(tag, log);
	}
}
