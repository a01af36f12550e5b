/*
 * Immutable result of an update check: a status code, a message, an update URL and a version
 * string.
 */
package com.cytavex.hss.data;

import java.io.Serializable;

public class HSSUpdate implements Serializable
{
	public static final int STATUS_NO_UPDATE = 0;
	public static final int STATUS_UPDATE_MANDATORY = 1;
	public static final int STATUS_UPDATE_OPTIONAL = 2;

	private static final long serialVersionUID = -1427138949818049785L;

	private int mStatusCode;
	private String mUpdateMessage;
	private String mUpdateUrl;
	private String mVersionNumber;

	public HSSUpdate(int status, String message, String url, String version)
	{
		mStatusCode = status;
		mUpdateMessage = message;
		mUpdateUrl = url;
		mVersionNumber = version;
	}

	public int getStatusCode()
	{
		return mStatusCode;
	}

	public String getUpdateMessage()
	{
		return mUpdateMessage;
	}

	public String getUpdateUrl()
	{
		return mUpdateUrl;
	}

	/**
	 * True for any status other than STATUS_NO_UPDATE, including values not among the constants.
	 */
	public boolean isUpdateAvailable()
	{
		return mStatusCode != STATUS_NO_UPDATE;
	}

	public String getVersion()
	{
		return mVersionNumber;
	}
}
