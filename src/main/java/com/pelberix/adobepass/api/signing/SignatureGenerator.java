/*
 * Produces a SHA256withRSA signature of a string's UTF-8 bytes, encoded as single-line Base64. It
 * fails with AccessEnablerException before signing when the credential has no key, or when the JCA
 * rejects the algorithm or key.
 */
package com.pelberix.adobepass.api.signing;

import android.util.Base64;

import com.adobe.adobepass.accessenabler.api.AccessEnablerException;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.Signature;

/**
 * Signs data (the requestor id) with the credential's private key, as Base64.
 */
public class SignatureGenerator
{
	private final SigningCredential credential;

	public SignatureGenerator(SigningCredential credential)
	{
		this.credential = credential;
	}

	public String generateSignature(String data) throws AccessEnablerException
	{
		if (!credential.isValid())
			throw new AccessEnablerException("The signing credential could not be read.");

		try
		{
			Signature signature = Signature.getInstance("SHA256withRSA");
			signature.initSign(credential.getPrivateKey());
			signature.update(data.getBytes(Charset.forName("UTF-8")));
			// NO_WRAP keeps the Base64 on one line, with no line breaks every 76 characters.
			return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
		}
		catch (GeneralSecurityException e)
		{
			throw new AccessEnablerException(e.toString());
		}
	}
}
