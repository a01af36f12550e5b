/*
 * Holds preferences as one in-memory JSON object that callers load from bytes, read and write by
 * key, and turn back into bytes with getData. Every method is synchronized on the instance, so
 * calls from several threads run one at a time. Getters swallow JSON errors and return the
 * caller's default, or null for strings and arrays, when a key is absent or its value does not
 * convert. Byte arrays are kept as JSON arrays of numbers, one element per byte.
 */
package com.cytavex.tools.data.utils;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrefFile {
	
	/**
	 * The only state, and every getter and setter works on it directly.
	 */
	JSONObject mPreferenceObject			    	= null;
	
	// empty file
	public PrefFile()
	{
		// Starts empty, so every getter returns its default and getData yields "{}".
		this.mPreferenceObject = new JSONObject();
	}
	
	// file exists with datas inside
	public PrefFile(byte[] fileData) throws JSONException
	{
		// Decodes with the platform default charset, as getData encodes, and malformed JSON throws
		// to the caller.
		this.mPreferenceObject = new JSONObject(new String(fileData));
	}	
	
	public synchronized String getValueString(String prefName )
	{
		String res = null;
		try {
			// A missing key makes getString throw, which is swallowed so null comes back.
			res = this.mPreferenceObject.getString(prefName);
		} catch (JSONException e) { }
		
		return res;
	}
	
	public synchronized boolean hasKey(String key)
	{
		return this.mPreferenceObject.has(key);
	}
	
	public synchronized int getValueInt(String prefName , int defaultValue)
	{
		int res = defaultValue;
		try {
			// For example, getValueInt("x", 5) with no "x" returns 5.
			res = this.mPreferenceObject.getInt(prefName);
		} catch (JSONException e) {
		}
		
		return res;
	}
	public synchronized long getValueLong(String prefName , long defaultValue)
	{
		long res = defaultValue;
		try {
			res = this.mPreferenceObject.getLong(prefName);
		} catch (JSONException e) {
		}
		
		return res;
	}
	
	public synchronized boolean getValueBool(String prefName, boolean defaultValue)
	{
		boolean res = defaultValue;
		try {
			res = this.mPreferenceObject.getBoolean(prefName);
		} catch (JSONException e) {
		}
		
		return res;
	}
	
	public synchronized double getValueDouble(String prefName, double defaultValue)
	{
		double res = defaultValue;
		try {
			res = this.mPreferenceObject.getDouble(prefName);
		} catch (JSONException e) {
		}
		
		return res;
	}
	
	public synchronized void putString(String prefName, String value)
	{
		// Removing first means a null value leaves the key absent.
		this.mPreferenceObject.remove(prefName);
		try {
			this.mPreferenceObject.put(prefName, value);
		} catch (JSONException e) { }
		
	}
	
	public synchronized void putInt(String prefName, int value)
	{
		this.mPreferenceObject.remove(prefName);
		try {
			this.mPreferenceObject.put(prefName, value);
		} catch (JSONException e) { }
	}
	public synchronized void putLong(String prefName, long value)
	{
		this.mPreferenceObject.remove(prefName);
		try {
			this.mPreferenceObject.put(prefName, value);
		} catch (JSONException e) { }
	}
	
	public synchronized void putDouble(String prefName, double value)
	{
		// If put throws, for example on NaN, the key stays removed rather than keeping its old
		// value.
		this.mPreferenceObject.remove(prefName);
		try {
			this.mPreferenceObject.put(prefName, value);
		} catch (JSONException e) { }
	}
	
	public synchronized void putBoolean(String prefName, boolean value)
	{
		this.mPreferenceObject.remove(prefName);
		try {
			this.mPreferenceObject.put(prefName, value);
		} catch (JSONException e) { }
		
	}
	
	public synchronized void putByteArray(String prefName, byte[] value)
	{
		this.mPreferenceObject.remove(prefName);
		ArrayList<Byte> byteList = new ArrayList<Byte>();
		// Each signed byte becomes one list element, so {1, (byte)0xFF} is stored as [1,-1].
		for (int i = 0 ; i < value.length ; i++)
		{
			byteList.add(value[i]);
		}
		try {
			this.mPreferenceObject.put(prefName,new JSONArray(byteList));  
		} catch (JSONException e) { }		
	}
	
	public synchronized byte[] getByteArray(String prefName)
	{
		byte[] bytes = null;
		try {
			JSONArray prefDatas = this.mPreferenceObject.getJSONArray(prefName);
			bytes = new byte[prefDatas.length()];
			for (int i = 0 ; i < bytes.length ; i++)
			{
				// The cast undoes putByteArray exactly, and any non-numeric element makes the
				// whole result null.
				bytes[i] = (byte) prefDatas.getInt(i);
			}
		} catch (JSONException e) {
			bytes = null;
		}
		return bytes;		
	}
	
	public synchronized void putStringArray(String prefName, String[] stringArray)
	{
		this.mPreferenceObject.remove(prefName);
		
		try {
			// JSONArray takes the list's elements in array order.
			this.mPreferenceObject.put(prefName,new JSONArray(Arrays.asList(stringArray)));
		} catch (JSONException e) {
		}		
	}
	
	public synchronized String[] getStringArray(String prefName)
	{
		String[] stringArray = null;
		
		try {
			JSONArray prefDatas 					= this.mPreferenceObject.getJSONArray(prefName);
			stringArray 							= new String[prefDatas.length()];
			for(int i=0; i< prefDatas.length(); i++)
			{
				// One element that fails to convert discards the whole array, returning null.
				stringArray[i] 						= prefDatas.getString(i);
			}
		} catch (JSONException e) { e.getMessage(); stringArray = null;}
		
		return stringArray;		
	}

	public synchronized void removeValue(String key)
	{
		this.mPreferenceObject.remove(key);
	}
	
	public synchronized byte[] getData()
	{		
		// Compact JSON text in the default charset, the form the byte-array constructor parses
		// back.
		return this.mPreferenceObject.toString().getBytes();
	}
}
