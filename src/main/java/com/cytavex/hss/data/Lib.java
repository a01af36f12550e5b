/*
 * Serializable description of a library file with an id, name, MD5, URL, local path, type code,
 * start time and retrieval and encryption flags. Equality and hashing use only the name, so two
 * Lib objects with the same name count as one in sets and map keys whatever their other fields.
 * The name should therefore be set before a Lib is put in a hash-based collection and not changed
 * while it is there.
 */
package com.cytavex.hss.data;

import java.io.Serializable;

public class Lib implements Serializable
{
	public static final int TYPE_DRM = 1;
	public static final int TYPE_DRM_CERT = 2;
	public static final int TYPE_PLAYER_MAIN = 3;
	public static final int TYPE_PLAYER_CODEC = 4;
	public static final int TYPE_SOB = 98;
	public static final int TYPE_OTHER = 99;

	private static final long serialVersionUID = 6830478690972279805L;

	private String mMd5 = null;
	private String mName = null;
	private boolean mEncrypted = false;
	private String mUrl = null;
	/**
	 * -1 means no type has been set; it matches none of the TYPE constants.
	 */
	private int mType = -1;
	private long mStartTime = 0;
	private boolean mRetrieved = false;
	private String[] mSobNames = null;
	private String mPath = null;
	private boolean mUrlFromLibList = false;
	/**
	 * Set by the constructor and changeable through setId; equals and hashCode ignore it.
	 */
	private int mId;

	public Lib(int id)
	{
		mId = id;
	}

	public void setMd5(String md5)
	{
		mMd5 = md5;
	}

	public void setId(int id)
	{
		mId = id;
	}

	public int getId()
	{
		return mId;
	}

	public String getMd5()
	{
		return mMd5;
	}

	public String getName()
	{
		return mName;
	}

	public void setName(String name)
	{
		mName = name;
	}

	public boolean isEncrypted()
	{
		return mEncrypted;
	}

	public void setEncrypted(boolean encrypted)
	{
		mEncrypted = encrypted;
	}

	public void setUrl(String url)
	{
		mUrl = url;
	}

	public String getUrl()
	{
		return mUrl;
	}

	public void setType(int type)
	{
		mType = type;
	}

	public int getType()
	{
		return mType;
	}

	public void setStartTime(long time)
	{
		mStartTime = time;
	}

	public long getStartTime()
	{
		return mStartTime;
	}

	public void setRetrieved(boolean retrieved)
	{
		mRetrieved = retrieved;
	}
	
	public boolean isRetrieved()
	{
		return mRetrieved;
	}

	public void setSobNames(String[] names)
	{
		mSobNames = names;
	}

	public String[] getSobNames()
	{
		return mSobNames;
	}
	
	public String getPath()
	{
		return mPath;
	}
	
	public void setPath(String path)
	{
		mPath = path;
	}

	/**
	 * The flag is stored in mUrlFromLibList and read back by hasAlwaysSameUrl.
	 */
	public void setHasAlwaysSameUrl(boolean value)
	{
		mUrlFromLibList = value;
	}

	public boolean hasAlwaysSameUrl()
	{
		return mUrlFromLibList;
	}

	@Override
	public boolean equals(Object obj)
	{
		// A Lib whose name is null equals no object, not even itself.
		return obj instanceof Lib && ((Lib)obj).mName != null && ((Lib)obj).mName.equals(mName);
	}

	@Override
	public int hashCode()
	{
		// The hash uses the name, as equals does.
		return mName == null ? 0 : mName.hashCode();
	}

}
