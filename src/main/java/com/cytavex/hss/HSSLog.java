/*
 * Wraps android.util.Log so that each level writes only while HSSAgent.logsEnabled is true; the
 * flag is read on every call, so changing it takes effect at once.
 */
package com.cytavex.hss;

import android.util.Log;

public class HSSLog 
{
	public static void v(String tag, String msg)
	{
		if (HSSAgent.logsEnabled) {
			Log.v(tag, msg);
		}
	}
	
	public static void d(String tag, String msg)
	{
		if (HSSAgent.logsEnabled) {
			Log.d(tag, msg);
		}
	}
	
	public static void i(String tag, String msg)
	{
		if (HSSAgent.logsEnabled) {
			Log.i(tag, msg);
		}
	}
	
	public static void w(String tag, String msg)
	{
		if (HSSAgent.logsEnabled) {
			Log.w(tag, msg);
		}
	}
	
	public static void e(String tag, String msg)
	{
		if (HSSAgent.logsEnabled) {
			Log.e(tag, msg);
		}
	}
}
