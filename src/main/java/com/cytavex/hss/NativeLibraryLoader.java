/*
 * Checks a bundled native library's MD5 digest case-insensitively against every hash in
 * LibraryHashTable.entries before loading it; one variant throws on a null digest or a mismatch,
 * the other returns the outcome.
 */
package com.cytavex.hss;

import android.content.Context;

import com.cytavex.tools.security.utils.CUtils;

final class NativeLibraryLoader {

	public static void loadVerifiedLibrary(Context context, String libname) {
		// System.mapLibraryName turns a bare name into the platform file name, for example foo
		// becomes libfoo.so on Android.
		String path = context.getApplicationInfo().nativeLibraryDir + "/" + System.mapLibraryName(libname);
		String md5 = CUtils.md5OfFile(path);
		if(md5 == null) {
			throw new IllegalStateException("Library not found:" + libname);
		}
		boolean found = false;
		for(String[] abi : LibraryHashTable.entries) {
			for(String hash : abi) {
				if(hash.equalsIgnoreCase(md5)) {
					found = true;
					break;
				}
			}
			if(found) {
				break;
			}
		}
		if(!found) {
			throw new IllegalStateException("Unexpected library: " + libname + ", md5: " + md5);
		}
		// This loads by name through the system search path, not through the path that was hashed.
		System.loadLibrary(libname);
	}

	public static boolean loadLibraryAndCheck(Context context, String libname) {
		String path = context.getApplicationInfo().nativeLibraryDir + "/" + System.mapLibraryName(libname);
		String md5 = CUtils.md5OfFile(path);

		// no checksum available: nothing is loaded and the check counts as passed
		boolean found = true;
	    if(md5 != null)
		{
			found = false;
			for(String[] abi : LibraryHashTable.entries) {
				for(String hash : abi) {
					if(hash.equalsIgnoreCase(md5)) {
						found = true;
						break;
					}
				}
				if(found) {
					break;
				}
			}
			if(found) {
				HSSLog.d("HSSLibraryLoader", "loading " + path);
				// Loads the exact file whose digest matched.
				System.load(path);
			}
		}
		return found;
	}
}
