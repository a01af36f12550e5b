/*
 * Read-only view over a map of string elements describing a movie, with helpers for title, id and
 * the download and streaming permissions.
 */
package com.cytavex.hss.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Movie implements Serializable
{
	private static final long serialVersionUID = -8472255664727439897L;

	private Map<String, String> mElements = null;

	// HSS "Movie" element
	public static String TITLE = "title";
	public static String CID = "cid";
	public static String DOWNLOAD = "download";
	public static String STREAMING = "streaming";

	public Movie(Map<String, String> m)
	{
		// Keeps the given map rather than a copy, and every getter reads it, so a null map makes
		// them throw NullPointerException.
		mElements = m;
	}

	public String getTitle()
	{
		return mElements.get(TITLE);
	}

	public String getCID()
	{
		return mElements.get(CID);
	}

	public boolean canStream()
	{
		// True only when the element is exactly the string "1"; a missing key or any other text
		// gives false.
		return "1".equals(mElements.get(STREAMING));
	}

	public boolean canDownload()
	{
		return "1".equals(mElements.get(DOWNLOAD));
	}



	/**
	 * Returns a fresh list of the keys, so changing it does not alter the map.
	 */
	public List<String> keys()
	{
		return new ArrayList<String>(mElements.keySet());
	}

	public Object get(String key)
	{
		return mElements.get(key);
	}
}
