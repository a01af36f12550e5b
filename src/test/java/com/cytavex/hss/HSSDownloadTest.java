/*
 * Checks that HSSDownload keeps the extra-file and protection steps as separate flags. Setting one
 * does not set the other, and clearing the extra-file step leaves protection set.
 */
package com.cytavex.hss;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HSSDownloadTest {

    @Test
    public void theExtraFileAndProtectionStepsAreTrackedApart() {
        HSSDownload d = new HSSDownload();
        d.setCurrent(HSSDownload.HSSDOWNLOAD_CURRENT_EXTRA_FILE);
        assertFalse(d.hasCurrent(HSSDownload.HSSDOWNLOAD_CURRENT_PROTECTION));
        d.setCurrent(HSSDownload.HSSDOWNLOAD_CURRENT_PROTECTION);
        d.clearCurrent(HSSDownload.HSSDOWNLOAD_CURRENT_EXTRA_FILE);
        assertTrue(d.hasCurrent(HSSDownload.HSSDOWNLOAD_CURRENT_PROTECTION));
    }
}
