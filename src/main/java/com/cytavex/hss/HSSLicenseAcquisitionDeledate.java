/*
 * Declares one callback taking a request id, one of three request-type constants, two message byte
 * arrays, content and default URLs and a header map, returning a boolean.
 */
package com.cytavex.hss;

import java.util.Map;

public interface HSSLicenseAcquisitionDeledate
{
	public static final int REQUEST_TYPE_PLAYREADY_CHALLENGE = 0;
	public static final int REQUEST_TYPE_WIDEVINE_PROVISIONING_REQUEST = 1;
	public static final int REQUEST_TYPE_WIDEVINE_LICENSE_REQUEST = 2;
		
	public boolean onHSSShouldSendLicenseRequest(int requestId, int requestType, byte[] message, byte[] hssMessage, String contentUrl, String defaultUrl, Map<String, String> headers);
}
