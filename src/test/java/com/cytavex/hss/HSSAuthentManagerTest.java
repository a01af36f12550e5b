/*
 * Checks the HSSAuthentManager primitives and HSSClockManager's secure clock. cryptCtr must keep
 * the length and undo itself under the same counter string. The hashes must change whenever their
 * inputs or the nonce change. The clock must take its time from an HTTP Date header and then
 * advance with elapsed time.
 */
package com.cytavex.hss;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.app.Application;
import android.os.SystemClock;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** Behind the licence: the managers are built as the agent would build them. */
@RunWith(RobolectricTestRunner.class)
public class HSSAuthentManagerTest {
    private final byte[] data = "X-Lgy-Hss-Initial: true\nX-Lgy-Hss-Version: 4".getBytes();

    @Test
    public void cryptCtrUndoesItselfAndTheHashesFollowTheirInput() {
        byte[] encrypted = HSSAuthentManager.cryptCtr(data, "1000");
        assertEquals(data.length, encrypted.length);
        assertFalse(Arrays.equals(data, encrypted));
        // Applying cryptCtr twice with the same string gives the data back, as a counter-mode
        // stream cipher does, and a different string gives different bytes.
        assertArrayEquals(data, HSSAuthentManager.cryptCtr(encrypted, "1000"));
        assertFalse(Arrays.equals(encrypted, HSSAuthentManager.cryptCtr(data, "1001")));

        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        HSSAuthentManager.init(app, null);
        HSSAuthentManager authent = HSSAuthentManager.getInstance();
        String signed = authent.computeSignedHash("1000", data);
        assertNotEquals(signed, authent.computeSignedHash("1001", data));
        assertNotEquals(signed, authent.computeSignedHash("1000", encrypted));
        authent.clearNonce();
        String nonceHash = authent.computeNonceHash("1000");
        assertNotEquals(nonceHash, authent.computeNonceHash("1001"));
        // Setting a nonce must change the nonce hash for the same input, so the nonce is part of
        // what is hashed.
        authent.setNonce("b5e0f7");
        assertNotEquals(nonceHash, authent.computeNonceHash("1000"));
        authent.clearNonce();
    }

    @Test
    public void theClockTakesTheTimeOfTheDateHeader() {
        HSSClockManager.init();
        HSSClockManager clock = HSSClockManager.getInstance();

        clock.setSecureDateFromHSS("Tue, 15 Nov 1994 08:12:31 GMT");
        // The header is an RFC 1123 date, and 784887151000 is that instant in milliseconds since
        // the epoch.
        assertEquals(784887151000L, clock.getSecureTimeMillis());
        // it moves on with the time elapsed, not with the device's clock
        SystemClock.sleep(5000);
        assertEquals(784887156000L, clock.getSecureTimeMillis());
        // An unparseable header leaves the secure time where it was.
        clock.setSecureDateFromHSS("yesterday");
        assertEquals(784887156000L, clock.getDate().getTime());
    }
}
