/*
 * Checks that FileUtils.ensurePath returns true and leaves a directory in three cases, all rooted
 * in the Robolectric application's files folder.
 */
package com.cytavex.tools.data.utils;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {

    @Test
    public void ensurePathMakesTheDirectory() {
        // missing with its parent, missing in an existing parent, there already
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "downloads/42");
        File child = new File(dir, "audio");
        for (File path : new File[] {dir, child, child}) {
            // ensurePath takes a path string rather than a File, and it must report success even
            // when there is nothing left to create.
            assertTrue(FileUtils.ensurePath(path.getPath()));
            assertTrue(path.isDirectory());
        }
    }
}
