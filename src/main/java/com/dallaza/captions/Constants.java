/*
 * Holds app-wide values: string keys named with a "Constants." prefix, the literal strings used
 * for true and false, a maximum bitmap width, an analytics property ID, a keystore password
 * string, and the time zone ID used for server times and push notifications.
 */
package com.dallaza.captions;

public class Constants 
{
	/**
	 * Not final, unlike the other values, so code can change this limit at run time.
	 */
	public static int MAX_BITMAP_PIXEL_WIDTH = 2048;
	public static final String TOKEN_IS_LOGGED_IN = "Constants.TOKEN_IS_LOGGED_IN";
	public static final String TOKEN_SELECTED_PROVIDER_ID = "Constants.TOKEN_SELECTED_PROVIDER_ID";
	public static final String TOKEN_SELECTED_PROVIDER_LOGO_URL = "Constants.TOKEN_SELECTED_PROVIDER_LOGO_URL";
	public static final String TOKEN_WIFI_PLAYBACK_ONLY = "Constants.TOKEN_WIFI_PLAYBACK_ONLY";
	public static final String TOKEN_CLOSED_CAPTION = "Constants.TOKEN_CLOSED_CAPTION";
	public final static String SERVER_TIMEZONE = "America/Los_Angeles";
	public final static String PUSH_NOTIFICATION_TIMEZONE = "America/Los_Angeles";
	public static final String TOKEN_PUSH_NOTIFICATIONS = "Constants.TOKEN_PUSH_NOTIFICATIONS";
	public static final String TOKEN_TRUE = "true";
	public static final String TOKEN_FALSE = "false";
    public static final String GOOGLE_ANALYTICS_PROPERTY_ID = "UA-00000000-0";
    public static final String TRUSTED_AUTH_KEYSTORE_PASSWORD = "KEYSTORE_PASSWORD_PLACEHOLDER";
}
