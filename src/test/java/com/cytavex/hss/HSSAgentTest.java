package com.cytavex.hss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.Signature;

import com.cytavex.hss.data.SecurityEvent;
import com.cytavex.hss.handlers.HSSSecurityHandler;
import com.cytavex.tools.security.CryptoManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class HSSAgentTest {

    @Test
    public void withoutALicenceTheAgentIsRefusedAndStartsNothing() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // an installed package is signed
        try (InputStream cert = getClass().getResourceAsStream("/com/draratro/smc/release.cer")) {
            shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                    new Signature[] {new Signature(cert.readAllBytes())};
        }
        HSSSecurityHandler handler = new HSSSecurityHandler() {
            @Override
            public void securityEventReceived(SecurityEvent event, String details) {
            }
        };

        // the stand-in's licence check refuses, as a device without a licence would
        assertFalse(HSSAgent.initialize(app, new HSSParams(), handler, new byte[0]));

        assertEquals(HSSAgent.HSS_FAILED_NO_LICENSE, HSSAgent.getInitializeFailedReason());
        assertNull(HSSAgent.getInstance());
        assertNull(CryptoManager.getInstance());
        assertNull(HSSConnectionManager.getInstance());
        assertNull(HSSStatsManager.getInstance());
        assertNull(SecurityManager.getInstance());
        assertNull(HSSRequestManager.getInstance());
        assertNull(HSSLibraryManager.getInstance());
        assertNull(LgyDRMHandler.getInstance());
        assertNull(HSSDownloadManager.getInstance());
    }
}
