/*
 * Checks that HSSAgent.initialize, when the licence check fails, returns false and records
 * HSS_FAILED_NO_LICENSE as the reason. It must also leave every singleton it would build unset, so
 * nothing half-started remains. The security handler does nothing, since no event is expected.
 */
package com.cytavex.hss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.cytavex.hss.data.SecurityEvent;
import com.cytavex.hss.handlers.HSSSecurityHandler;
import com.cytavex.tools.security.CryptoManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HSSAgentTest {

    @Test
    public void withoutALicenceTheAgentIsRefusedAndStartsNothing() {
        Application app = RuntimeEnvironment.getApplication();
        HSSSecurityHandler handler = new HSSSecurityHandler() {
            @Override
            public void securityEventReceived(SecurityEvent event, String details) {
            }
        };

        // the stand-in's licence check refuses, as a device without a licence would
        assertFalse(HSSAgent.initialize(app, new HSSParams(), handler, new byte[0]));

        assertEquals(HSSAgent.HSS_FAILED_NO_LICENSE, HSSAgent.getInitializeFailedReason());
        // Each getInstance below must still return null, which shows the refusal came before any
        // manager was built.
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
