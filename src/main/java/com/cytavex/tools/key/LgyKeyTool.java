/*
 * Converts a key of application type, read from a stream, into a device key and saves it in the
 * app's files directory; a native library does all key handling. installFromStream loads the bytes
 * with load_key, checks the type, adds the device model, switches the type and saves. The other
 * native calls take the int handle that load_key returns. isLicenseInstalled only checks that the
 * saved file exists.
 */
package com.cytavex.tools.key;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

public class LgyKeyTool {

	private static final String TAG = "LgyKeyTool";

	/**
	 * Runs once, when the class is first used, so the library is loaded before any native method
	 * is called.
	 */
	static
	{
		try
		{
			System.loadLibrary("lgykeytool");
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public static final int TYPE_MASTER = 0;
	public static final int TYPE_APPLICATION = 1;
	public static final int TYPE_DEVICE = 2;
	
	public static boolean installFromStream(Context context, InputStream is)
	{
		ByteArrayOutputStream inBuffer = new ByteArrayOutputStream();
		int keyPtr = 0;
		boolean ret = false;
		
		try
		{
			byte[] buf = new byte[128];

			int read;
			while ((read = is.read(buf)) > 0)
			{
				inBuffer.write(buf, 0, read);
			}
			
			keyPtr = load_key(inBuffer.toByteArray());
			if (get_type(keyPtr) != TYPE_APPLICATION)
			{
				Log.e(TAG, "key is not of application type");
			}
			else
			{	
				add_string(keyPtr, "model", Build.MODEL);
				change_type(keyPtr, TYPE_DEVICE);
				ret = save(keyPtr, context.getFilesDir().getAbsolutePath() + File.separator + "lgyproduct.key");
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// keyPtr stays 0 if reading or load_key throws; any non-zero handle is released, even
			// when a later step failed.
			if (keyPtr != 0)
			{
				destroy_key(keyPtr);
			}
		}
		
		return ret;
	}
	
	public static boolean isLicenseInstalled(Context context)
	{
		boolean installed = false;
		
		try
		{
			File f = new File(context.getFilesDir().getAbsolutePath() + File.separator + "lgyproduct.key");
			installed = f.exists();
		}
		catch (Exception e)
		{
		}
		
		return installed;
	}
	
	private static native int load_key(final byte[] buffer);
	private static native boolean save(int keyPtr, String path);
	
	private static native void add_string(int keyPtr, String key, String value);
	private static native String get_string(int keyPtr, String key);
	
	private static native void destroy_key(int keyPtr);
	private static native void change_type(int keyPtr, int type);
	private static native int get_type(int keyPtr);
}
