/*
 * Checks HSSLibraryManager when started on files a previous run saved. A stored library whose file
 * is not native code is not loaded, and a stored list that cannot be read leaves the manager
 * without a list. A downloaded file that cannot be hashed is reported with status 4. start writes
 * the prefs and the list through CryptoManager, resets the singleton and injects a
 * SecurityManager. tearDown resets the singleton and the request manager.
 */
package com.cytavex.hss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.cytavex.hss.data.Lib;
import com.cytavex.tools.data.utils.FileUtils;
import com.cytavex.tools.data.utils.PrefFile;
import com.cytavex.tools.security.CryptoManager;
import com.cytavex.tools.security.utils.CUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/** Behind the licence: the library manager on the list a former start stored. */
@RunWith(RobolectricTestRunner.class)
public class HSSLibraryManagerTest {

    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(HSSLibraryManager.class, "instance", null);
        HSSRequestManagerTest.stop();
    }

    /**
     * The prefs mark a list and all libraries as present, so the stored bytes are what init has to
     * read. storedList is saved as given, so any bytes can be tried.
     */
    private static HSSLibraryManager start(byte[] storedList) throws Exception {
        HSSRequestManagerTest.start();
        PrefFile prefs = new PrefFile();
        prefs.putBoolean("hasLibList", true);
        prefs.putBoolean("hasAllLibs", true);
        CryptoManager.getInstance().saveFile(prefs.getData(), "HSSLibraryPrefs");
        CryptoManager.getInstance().saveFile(storedList, "HSSLibsList");
        ReflectionHelpers.setStaticField(HSSLibraryManager.class, "instance", null);
        HSSLibraryManager.init(HSSRequestManagerTest.agent, HSSRequestManagerTest.agent.getParams());
        HSSLibraryManager manager = HSSLibraryManager.getInstance();
        // The securityManager field is replaced with an object from
        // HSSRequestManagerTest.allocate, so the manager has one without the agent starting it.
        ReflectionHelpers.setField(manager, "securityManager", HSSRequestManagerTest.allocate(SecurityManager.class));
        return manager;
    }

    private static Lib lib(String name, String path, String md5) {
        Lib lib = new Lib(1);
        lib.setName(name);
        lib.setType(Lib.TYPE_DRM);
        lib.setPath(path);
        lib.setMd5(md5);
        lib.setRetrieved(true);
        return lib;
    }

    @Test
    public void aLibraryThatIsNoNativeCodeIsNotLoadedAndAListNotReadIsAskedAgain() throws Exception {
        String path = new File(RuntimeEnvironment.getApplication().getFilesDir(), "libdrm.so").getPath();
        FileUtils.saveFile(path, "not a library".getBytes());
        // The stored md5 is the file's real hash, so the entry passes its checksum and the refusal
        // can come only from the content not being native code.
        ArrayList<Lib> stored = new ArrayList<Lib>(List.of(lib("libdrm.so", path, CUtils.md5OfFile(path))));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(stored);

        assertEquals(0, start(bytes.toByteArray()).loadLibrary("libdrm.so"));

        // tearDown is called by hand so that the second start builds a new manager.
        tearDown();
        HSSLibraryManager manager = start("not a list".getBytes());
        assertFalse((Boolean) ReflectionHelpers.callInstanceMethod(manager, "hasLibList"));
    }

    @Test
    public void aDownloadedFileThatCannotBeHashedIsAMismatch() throws Exception {
        HSSLibraryManager manager = start(new byte[0]);
        final List<Integer> statuses = new ArrayList<Integer>();
        manager.addListener(new LibraryStatusListener() {
            @Override
            public void onLibraryStatusChanged(int status, Object object) {
                statuses.add(status);
            }
        });
        // The current library and request id 7 are set directly, so the completion below, which
        // carries id 7, is taken as this library's answer.
        ReflectionHelpers.setField(manager, "currentLib", lib("libdrm.so", null, "00ff"));
        ReflectionHelpers.setField(manager, "libRequestId", 7);

        String gone = new File(RuntimeEnvironment.getApplication().getFilesDir(), "gone").getPath();
        // The completion names a file that was never written, so hashing it fails and the listener
        // gets status 4 as a mismatch.
        manager.onRequestComplete(7, null, gone, null);
        assertEquals(List.of(4), statuses);
    }
}
