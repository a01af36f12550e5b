/*
 * Contract for signing certificate details: a validity check, the certificate and its chain, plus
 * the PKCS12 keystore type name.
 */
package com.pelberix.adobepass.api.signing;

import java.security.cert.Certificate;

public interface ICertificateInfo
{
	public static final String KEYSTORE_PKCS12 = "PKCS12";

	public boolean isValid();

	public Certificate getCertificate();
	
	public Certificate[] getCertificateChain();
}
