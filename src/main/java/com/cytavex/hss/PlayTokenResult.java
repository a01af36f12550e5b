/*
 * Holds a play request's stream URL, license data, token, fid or error.
 */
package com.cytavex.hss;

import com.cytavex.hss.data.HSSError;

public class PlayTokenResult {
	public String url;
	public HSSError error;
	public String licenseUrl;
	public String licenseCustomData;
	public String token;
	public String fid;
}
