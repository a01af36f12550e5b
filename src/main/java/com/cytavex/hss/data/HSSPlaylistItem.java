/*
 * Settings for one playable item: a source given as a download token, a stream URL or a download
 * id, plus DRM license data, subtitles, seek and start options and license request headers. Each
 * factory sets one source and leaves the others null or -1, so callers tell the kind of item apart
 * by which getter returns a value. The remaining settings are set afterwards through setters and
 * have the defaults shown on the fields.
 */
package com.cytavex.hss.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HSSPlaylistItem
{
	private String token = null;
	private String url = null;
	private String licenseUrl = null;
	private String licenseCustomData = null;
	private String subtitlesUrl = null;
	private String widevineLicenseUrl = null;
	private String playreadyLicenseUrl = null;
	private String playreadyLicenseCustomData = null;
	private String marlinLicenseToken = null;
	/**
	 * Header names map to values; adding an existing name replaces its value.
	 */
	private HashMap<String, String> licenseHeaders = new HashMap<String, String>();
	/**
	 * -1 means the item was not created from a download.
	 */
	private long downloadId = -1;
	private boolean seekable = true;
	/**
	 * Read by both getStartPosition and startPosition, which return the same value.
	 */
	private int startPosition = 0;
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms.
	 */
	private int bonusDRMTime = 24*60*60*1000; // one day in milliseconds
	/**
	 * Null until setDRMPreferences is called.
	 */
	private ArrayList<Integer> drmPreferences;

	/**
	 * Private so that items are built only through the static factories.
	 */
	private HSSPlaylistItem()
	{

	}

	/**
	 * Create item with a download token
	 * @param token download token
	 */
	public static HSSPlaylistItem createWithToken(String token)
	{
		HSSPlaylistItem item = new HSSPlaylistItem();
		item.token = token;
		return item;
	}

	/**
	 * Create item with a direct stream url
	 * @param url stream url
	 */
	public static HSSPlaylistItem createWithUrl(String url)
	{
		HSSPlaylistItem item = new HSSPlaylistItem();
		item.url = url;
		return item;
	}


	/**
	 * create item with direct urls for drm content
	 * @param url stream url
	 * @param licenseUrl license url
	 * @param licenseCustomData custom data for drm license
	 */
	public static HSSPlaylistItem createWithUrls(String url, String licenseUrl, String licenseCustomData)
	{
		// The license URL and custom data set here are separate from the Widevine and PlayReady
		// fields, which only their own setters fill.
		HSSPlaylistItem item = new HSSPlaylistItem();
		item.url = url;
		item.licenseUrl = licenseUrl;
		item.licenseCustomData = licenseCustomData;
		return item;
	}

	/**
	 * create item from a download
	 * @param downloadId download id
	 */
	public static HSSPlaylistItem createWithDownloadId(long downloadId)
	{
		HSSPlaylistItem item = new HSSPlaylistItem();
		item.downloadId = downloadId;
		return item;
	}

	public void setWidevineLicenseUrl(String wvLicenseUrl)
	{
		this.widevineLicenseUrl = wvLicenseUrl;
	}

	/**
	 * Both values are replaced together, so passing null for the custom data clears any earlier
	 * value.
	 */
	public void setPlayreadyLicenseUrlAndCustomData(String prLicenseUrl, String prLicenseCustomData)
	{
		this.playreadyLicenseUrl = prLicenseUrl;
		this.playreadyLicenseCustomData = prLicenseCustomData;
	}

	public String getPlayreadyLicenseUrl()
	{
		return playreadyLicenseUrl;
	}

	public String getPlayreadyLicenseCustomData()
	{
		return playreadyLicenseCustomData;
	}

	public String getWidevineLicenseUrl()
	{
		return widevineLicenseUrl;
	}

	public void setMarlinLicenseToken(String token)
	{
		this.marlinLicenseToken = token;
	}

	public String getMarlinLicenseToken()
	{
		return marlinLicenseToken;
	}

	public void setSubtitlesUrl(String url)
	{
		this.subtitlesUrl = url;
	}

	public String getSubtitlesUrl()
	{
		return subtitlesUrl;
	}

	public String token()
	{
		return token;
	}

	public String url()
	{
		return url;
	}

	public String licenseUrl()
	{
		return licenseUrl;
	}

	public String licenseCustomData()
	{
		return licenseCustomData;
	}

	public long downloadId()
	{
		return downloadId;
	}

	public boolean canSeek()
	{
		return seekable;
	}

	public void setCanSeek(boolean seekable)
	{
		this.seekable = seekable;
	}

	public void setStartPosition(int startPosition)
	{
		this.startPosition = startPosition;
	}

	public int getStartPosition()
	{
		return this.startPosition;
	}

	public void setBonusDRMTime(int bonusDRMTime) {
		this.bonusDRMTime = bonusDRMTime;
	}

	public int getBonusDRMTime()
	{
		return this.bonusDRMTime;
	}

	public int startPosition()
	{
		return startPosition;
	}

	public void addLicenseHeader(String key, String value)
	{
		licenseHeaders.put(key, value);
	}

	/**
	 * Returns null when no header with that name was added.
	 */
	public String getLicenseHeader(String key)
	{
		return licenseHeaders.get(key);
	}

	/**
	 * Returns the internal map itself, so changes made through it change this item's headers.
	 */
	public Map<String, String> allHeaders()
	{
		return licenseHeaders;
	}

	/**
	 * Keeps the given list itself rather than a copy, so later changes by the caller are seen by
	 * getDRMPreferences.
	 */
	public void setDRMPreferences(ArrayList<Integer> prefs)
	{
		this.drmPreferences = prefs;
	}

	public List<Integer> getDRMPreferences() {
		return drmPreferences;
	}
}
