/*
 * Static checks on the device and on the app's own signing. hasSuperuserApp looks for either of
 * two installed package names and, failing both, for three superuser file paths. hasDebugSignature
 * parses each signing certificate and compares its subject with the SDK debug identity.
 */
package com.cytavex.hss;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

final class SecurityChecks {
	
	public static synchronized boolean hasSuperuserApp(Context context) {
		
        // Starts as true, so finding either package returns true; false comes only when both
        // lookups throw and none of the three files exist.
        boolean result = true;

        try {
            context.getPackageManager().getApplicationInfo("com.noshufou.android.su", 0);
        } catch (PackageManager.NameNotFoundException e) {
			try{
				context.getPackageManager().getApplicationInfo("eu.chainfire.supersu", 0);
			} catch (PackageManager.NameNotFoundException e2) {
				if(!new File("/system/app/Superuser.apk").exists() && !new File("/system/xbin/su").exists() && !new File("/system/bin/su").exists())
					result = false;
				else
					result = true;
			}
		}

        return result;
	}

	private static Process process = null;
	private static boolean rootFlag = false;
	private static boolean checkedFlag = false;
	/**
	 * Subject name carried by the default Android SDK debug certificate.
	 */
	private static final X500Principal debugPrincipal = new X500Principal("CN=Android Debug,O=Android,C=US");
	
	public static boolean hasDebugSignature(Context c) {
		try {
			PackageManager pm = c.getPackageManager();
			PackageInfo packageInfo = pm.getPackageInfo(c.getPackageName(), 
				PackageManager.GET_SIGNATURES);
			Signature[] signatures = packageInfo.signatures;
			CertificateFactory certFactory 
				= CertificateFactory.getInstance("X.509");
			InputStream in = null;
			// One matching certificate among several is enough; lookup or parsing failures fall
			// through to false.
			for(int i=0; i <signatures.length; ++i) {
				in = new ByteArrayInputStream(signatures[i].toByteArray());
				Certificate cert = certFactory.generateCertificate(in);
				if(((X509Certificate)cert).getSubjectX500Principal().equals(
					debugPrincipal)) {
					return true;
				}
			}
		} catch (PackageManager.NameNotFoundException e) {

		} catch (CertificateException e) {

		}
		return false;
	}
}
