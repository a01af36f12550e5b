package com.draratro.smc;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.Signature;

import com.pelberix.android.util.MassiveUtil;

import java.io.IOException;
import java.io.InputStream;

/**
 * MainApplication as the host installs it: Robolectric starts this in its place. A device's
 * installed package is signed, Robolectric's is not: this signs it (release.cer, a self-signed
 * release certificate) before the app starts. And a device starts each app in a new process, where
 * tracing is on until MainApplication turns it off; Robolectric keeps static state between tests.
 */
public class TestMainApplication extends MainApplication {
    @Override
    public void onCreate() {
        try (InputStream cert = getClass().getResourceAsStream("release.cer")) {
            shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName()).signatures =
                    new Signature[] {new Signature(cert.readAllBytes())};
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        MassiveUtil.DEBUG = true;
        super.onCreate();
    }
}
