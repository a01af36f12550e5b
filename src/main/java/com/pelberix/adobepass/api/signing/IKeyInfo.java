/*
 * Contract for a signing private key with a validity check.
 */
package com.pelberix.adobepass.api.signing;

import java.security.PrivateKey;

public interface IKeyInfo
{
	public boolean isValid();
	
	public PrivateKey getPrivateKey();
}
