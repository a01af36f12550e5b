/*
 * Immutable triple of key, value and size that is serializable and can be rendered as a JSON
 * object.
 */
package com.cytavex.hss.data;

import java.io.Serializable;

import org.json.JSONObject;

public class FingerKey implements Serializable
{
	private static final long serialVersionUID = -4829054848773884377L;

	private String mKey = null;
	private String mValue = null;
	private long mSize = 0;

	public FingerKey(String key, String value, long size)
	{
		mKey = key;
		mValue = value;
		mSize = size;
	}

	public String getKey()
	{
		return mKey;
	}

	public String getValue()
	{
		return mValue;
	}

	public long getSize()
	{
		return mSize;
	}

	/**
	 * Maps the key to "name", the value to "md5" and the size to "size"; an exception from put is
	 * caught, so the object returned may lack keys.
	 */
	public JSONObject toJSON()
	{
		JSONObject obj = new JSONObject();
		try
		{
			obj.put("name", getKey());
			obj.put("md5", getValue());
			obj.put("size", getSize());
		}
		catch (Exception e)
		{

		}
		return obj;
	}
}
