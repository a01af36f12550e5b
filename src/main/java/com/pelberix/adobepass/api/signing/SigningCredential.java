package com.pelberix.adobepass.api.signing;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Enumeration;

/**
 * The requestor's signing key and certificate, read from a PKCS12 keystore with its password.
 * A keystore that cannot be read (a wrong or missing password) leaves the credential invalid.
 */
public class SigningCredential implements ICertificateInfo, IKeyInfo
{
	private PrivateKey privateKey;
	private Certificate[] certificateChain;

	public SigningCredential(InputStream keystore, String password)
	{
		try
		{
			KeyStore store = KeyStore.getInstance(KEYSTORE_PKCS12);
			store.load(keystore, password.toCharArray());
			Enumeration<String> aliases = store.aliases();
			// The first key entry wins and later aliases are never read; with no key entry the
			// credential stays invalid.
			while (privateKey == null && aliases.hasMoreElements())
			{
				String alias = aliases.nextElement();
				if (store.isKeyEntry(alias))
				{
					privateKey = (PrivateKey) store.getKey(alias, password.toCharArray());
					certificateChain = store.getCertificateChain(alias);
				}
			}
		}
		catch (Exception e)
		{
			// Any failure, including a wrong password, leaves the key null, so isValid returns
			// false.
			privateKey = null;
		}
	}

	public boolean isValid()
	{
		return privateKey != null;
	}

	public PrivateKey getPrivateKey()
	{
		return privateKey;
	}

	public Certificate getCertificate()
	{
		// The chain's first entry is the entry's own certificate; null when no key entry was
		// found.
		return certificateChain == null ? null : certificateChain[0];
	}

	public Certificate[] getCertificateChain()
	{
		return certificateChain;
	}
}
