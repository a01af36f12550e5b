/*
 * Checks CryptoManager's encrypted store in the Robolectric application's files folder. A saved
 * blob reads back and is kept as two new files on disk, neither containing the plain text. Damage
 * to either copy alone still lets the blob load, and it loads again after deAlloc and a fresh
 * initialize on the same folder. tearDown calls deAlloc, so each test starts with the singleton
 * released.
 */
package com.cytavex.tools.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.cytavex.tools.data.utils.FileUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Behind the licence: the agent would have initialized it. */
@RunWith(RobolectricTestRunner.class)
public class CryptoManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final byte[] data = "hssReqManData: host, customs and the first launch".getBytes();

    @After
    public void tearDown() {
        CryptoManager.deAlloc();
    }

    @Test
    public void savesAndLoadsAnEncryptedFile() throws Exception {
        String dir = new File(context.getFilesDir(), "hss").getPath();
        CryptoManager.initialize(context, dir);
        assertTrue(CryptoManager.getInstance().isInitialized());
        // Listed before saving, so the files the save adds can be told apart from those initialize
        // left there.
        List<String> before = Arrays.asList(new File(dir).list());

        assertTrue(CryptoManager.getInstance().saveFile(data, "prefs"));
        assertTrue(CryptoManager.getInstance().hasEncryptedFile("prefs"));
        assertArrayEquals(data, CryptoManager.getInstance().loadFile("prefs", false));

        // two encrypted copies on disk; when either is damaged, the other one is read
        List<String> copies = new ArrayList<String>(Arrays.asList(new File(dir).list()));
        // Only the files the save added remain, and exactly two are expected.
        copies.removeAll(before);
        assertEquals(2, copies.size());
        for (String copy : copies) {
            String path = dir + "/" + copy;
            byte[] saved = FileUtils.getFile(path);
            // ISO-8859-1 maps each byte to one char, so the search runs over the raw file bytes.
            assertFalse(new String(saved, "ISO-8859-1").contains("hssReqManData"));
            // Overwrites one copy with three bytes, and the saved bytes are written back before
            // the next copy is tried, so only one copy is damaged at a time.
            FileUtils.saveFile(path, new byte[] { 1, 2, 3 });
            assertArrayEquals(data, CryptoManager.getInstance().loadFile("prefs", false));
            FileUtils.saveFile(path, saved);
        }

        // read back by the next start, from the same folder
        CryptoManager.deAlloc();
        CryptoManager.initialize(context, dir);
        assertTrue(CryptoManager.getInstance().isInitialized());
        // A second initialize must be able to read what the first one wrote.
        assertArrayEquals(data, CryptoManager.getInstance().loadFile("prefs", false));
    }
}
