package com.cytavex.tools.data.utils;

import android.util.Log;

/**
 * Utility class that allows to control application's logs. 
 * Content of logs can contain strings that will identify an opperation,
 * informations about an object, informations about the live state of the application,
 * an error or an exception's trace.
 *
 */
public class SecuLog 
{
	/**
	 * Never changed in this class, so log() writes nothing; when true it logs at error level under
	 * the tag SecuLog.
	 */
	private static boolean ENABLED=false;

	/**
	 * Logs the info passed in parameter.
	 * This method will show the logs based on the ENABLED static variable.
	 * @param info the info to log if and only if ENABLED is set to true
	 * */
	public static void log(String info)
	{
		if(ENABLED) Log.e("SecuLog", info);
	}
}
