/*
 * Tests that SecureManager keeps each saved file as two copies in its directory and still loads
 * the data when either copy is damaged. It also tests that a restart without the primary store
 * file falls back to the backup store. tearDown deAllocs the singleton so the next initialize
 * builds it anew.
 */
package com.cytavex.hss.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.cytavex.tools.data.utils.FileUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SecureManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final byte[] data = "user files: the saved position of each episode".getBytes();

    @After
    public void tearDown() {
        SecureManager.deAlloc();
    }

    @Test
    public void eitherCopyIsReadAndTheBackupStoreReplacesAMissingPrimary() throws Exception {
        String dir = new File(context.getFilesDir(), "user_files").getPath();
        SecureManager.initialize(context, dir);
        SecureManager sm = SecureManager.getInstance();
        assertTrue(sm.isInitialized());
        // Files already present, such as any that initialize writes, are listed first so that only
        // the copies saveFile adds remain after removeAll.
        List<String> before = Arrays.asList(new File(dir).list());
        assertTrue(sm.saveFile(data, "positions"));

        // two encrypted copies; when either is damaged, the other one is read
        List<String> copies = new ArrayList<String>(Arrays.asList(new File(dir).list()));
        copies.removeAll(before);
        assertEquals(2, copies.size());
        // Each copy in turn is overwritten with three bytes, loadFile must still return the data,
        // and the copy is then restored, so both copies are never damaged at once.
        for (String copy : copies) {
            String path = dir + "/" + copy;
            byte[] saved = FileUtils.getFile(path);
            FileUtils.saveFile(path, new byte[] { 1, 2, 3 });
            assertArrayEquals(data, sm.loadFile("positions", false));
            FileUtils.saveFile(path, saved);
        }

        // the next start without the primary store file reads the backup one
        Field primary = SecureManager.class.getDeclaredField("primaryFile");
        primary.setAccessible(true);
        // primaryFile is a private path field read by reflection. Deleting that file and then
        // running deAlloc and initialize acts as a fresh start with only the backup store left.
        assertTrue(new File((String) primary.get(sm)).delete());
        SecureManager.deAlloc();
        SecureManager.initialize(context, dir);
        assertArrayEquals(data, SecureManager.getInstance().loadFile("positions", false));
    }
}
