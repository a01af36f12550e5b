/*
 * Holds property-event names, token keys and service host paths as fixed strings, plus four
 * mutable static fields that AdobePass's setters write, so those settings are shared across the
 * whole process. The event names AdobePass switches on, such as LOGIN_SUCCESS, are plain literals
 * there and do not use these constants.
 */
package com.pelberix.adobepass;

public class Constants {
    //Property Change Events Types
    public static final String PROPERTY_AUTHORIZATION_TOKEN_FOR_LOGIN = "Authorizer.PROPERTY_AUTHORIZATION_TOKEN_FOR_LOGIN";
    public static final String PROPERTY_LOGGED_IN_TO_PROVIDER = "Authorizer.PROPERTY_LOGGED_IN_TO_PROVIDER";
    public static final String PROPERTY_DISPLAY_PROVIDERS = "Authorizer.PROPERTY_DISPLAY_PROVIDERS";
    /**
     * Unlike the others, these two values start with "Authorize." rather than "Authorizer.", so
     * anything matching them must use the exact string.
     */
    public static final String PROPERTY_LOGOUT = "Authorize.PROPERTY_LOGOUT";

    public static final String PROPERTY_LOGGED_OUT = "Authorize.PROPERTY_LOGGED_OUT";
    public static final String PROPERTY_AUTHORIZATION_TOKEN_FOR_PLAYBACK = "Authorizer.PROPERTY_AUTHORIZATION_TOKEN_FOR_PLAYBACK";
    public static final String PROPERTY_PROVIDER_SET = "Authorizer.PROPERTY_PROVIDER_SET";
    public static final String PROPERTY_AUTHORIZATION_TOKEN_FOR_DOWNLOAD = "Authorizer.PROPERTY_AUTHORIZATION_TOKEN_FOR_DOWNLOAD";
    public static final String PROPERTY_SUCCESS_SET_REQUESTOR_ID = "Authorizer.PROPERTY_SUCCESS_SET_REQUESTOR_ID";

    public static final String PROPERTY_ERROR_SET_REQUESTOR_ID = "Authorizer.PROPERTY_ERROR_SET_REQUESTOR_ID";
    public static final String PROPERTY_ERROR_NOT_AUTHORIZED = "Authorizer.PROPERTY_ERROR_NOT_AUTHORIZED";
    
    public static final String TOKEN_AUTHENTICATED_AT_LEAST_ONCE = "Authorizer.AUTHENTICATED_AT_LEAST_ONCE";
    public static final String TOKEN_AUTHORIZATION_TOKEN = "Authorizer.TOKEN_AUTHORIZATION_TOKEN";
    public static final String TOKEN_SELECTED_PROVIDER_ID = "Authorizer.TOKEN_SELECTED_PROVIDER_ID";
    public static final String TOKEN_TASK_TYPE = "Authorizer.TOKEN_TASK_TYPE";
    public static final String SELECTED_PROVIDER_INFOS = "Authorizer.SELECTED_PROVIDER_INFOS";

    /**
     * Two literals joined at compile time into one sign-in address on the staging host, with its
     * redirect_url already URL-encoded.
     */
    public static final String TEST_MVPD_SIGN_IN_URL = "https://sp.auth-staging.adobe.com/adobe-services/1.0/authenticate/saml?domain_name=adobe.com" +
            "&noflash=true&no_iframe=true&mso_id=Adobe_Iframe&requestor_id=YOUR_REQUESTOR_ID&redirect_url=adobepass%3A%2F%2Fandroid.app&client_type=android&client_version=1.7";

    /**
     * Host plus path with no scheme; the two values differ only in the host name.
     */
    public static final String SP_AUTH_STAGING = "sp.auth-staging.adobe.com/adobe-services";
    public static final String SP_AUTH_PRODUCTION = "sp.auth.adobe.com/adobe-services";

    /**
     * Stay null until the matching AdobePass setter is called.
     */
    public static String requestorId = null;
    public static String resourceId = null;
    public static String CREDENTIAL_STORE_PASSWORD = null;
    /**
     * Boxed and false by default, so production is used unless setDevStatus(0) is called; any
     * other value, such as 1, also gives false.
     */
    public static Boolean isStaging = false;
}
