/*
 * Mutable pair of a URL and an MD5 string.
 */
package com.cytavex.hss.data;

public class URLInfo
{
	public String url = null;
	public String md5 = null;
	
	public URLInfo(String url, String md5)
	{
		this.url = url;
		this.md5 = md5;
	}
}
