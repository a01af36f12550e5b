package com.cytavex.hss;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import ch.boye.httpclientandroidlib.Header;
import ch.boye.httpclientandroidlib.message.BasicHeader;

import com.cytavex.hss.data.HSSError;
import com.cytavex.hss.listeners.HSSRequestListener;
import com.cytavex.tools.requests.RequestManager;
import com.cytavex.tools.security.CryptoManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Behind the licence: the request manager as the agent builds it, answered as the HSS answers. */
@RunWith(RobolectricTestRunner.class)
public class HSSRequestManagerTest {
    /**
     * Set by start() and kept static, so the tests in this package that call start() share the
     * agent built there.
     */
    static HSSAgent agent;

    /** The managers the agent would have built before the request manager, then the request manager. */
    static HSSRequestManager start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Crypto state lives under files/hss of the test application. stop() frees it with
        // deAlloc, so each test initializes it again.
        CryptoManager.initialize(app, new File(app.getFilesDir(), "hss").getPath());
        RequestManager.initialize(app, 0);
        HSSAuthentManager.init(app, null);
        // The constructor does not run here, so appContext and mParams are set by hand below.
        agent = allocate(HSSAgent.class);
        ReflectionHelpers.setField(agent, "appContext", app);
        agent.mParams = new HSSParams();
        // Cleared first so that no manager from an earlier test is still in place when init runs.
        HSSRequestManager.sInstance = null;
        HSSRequestManager.init(agent);
        return HSSRequestManager.getInstance();
    }

    static void stop() {
        // Cleared as in start(), so a later test never gets this manager back from getInstance.
        HSSRequestManager.sInstance = null;
        CryptoManager.deAlloc();
    }

    /** An object whose constructor does not run: an agent without the licence check, a manager without its start. */
    static <T> T allocate(Class<T> type) throws Exception {
        // Unsafe is reached through its theUnsafe field. allocateInstance leaves every field at
        // its default, so each field the code under test reads must be set afterwards.
        Field field = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        field.setAccessible(true);
        Object unsafe = field.get(null);
        return type.cast(unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, type));
    }

    /** The HSS answers the service request in flight (sent unencrypted) with this body and status. */
    static void answer(HSSRequestManager manager, String body, long status) {
        // The id of the request in flight is forced before each answer. The answers therefore
        // complete queued requests in the order they were added.
        ReflectionHelpers.setField(manager, "pendingRequestId", 1L | 0x1000000000000000L | 0x800000000000000L);
        manager.onRequestComplete(1, body.getBytes(), "https://hss.test/play/tsr",
                new Header[] { new BasicHeader("X-Lgy-Hss-Status", String.valueOf(status)) });
    }

    @After
    public void tearDown() {
        stop();
    }

    @Test
    public void anAnswerThatAnnouncesAnUpdateStillCompletesItsRequest() throws Exception {
        HSSRequestManager manager = start();
        final List<String> completed = new ArrayList<String>();
        manager.registerListener(new HSSRequestListener() {
            @Override
            public void onHSSRequestComplete(int requestId, byte[] data, String path) {
                completed.add(requestId + " " + new String(data));
            }

            @Override
            public void onHSSRequestError(int requestId, HSSError error) {
                completed.add(requestId + " error " + error.what);
            }
        });
        // There are two requests, so the second answer shows the queue moved on past the first.
        int first = manager.addServiceRequest("data_read", "play/tsr", null, null);
        int second = manager.addServiceRequest("data_read", "play/tsr", null, null);

        // bit 30: an update is available, the request itself was served
        answer(manager, "ok\nfirst", 1L << 30);
        answer(manager, "ok\nsecond", 0);
        // Each listener call carries the id addServiceRequest returned and the body unchanged, the
        // ok line included.
        assertEquals(List.of(first + " ok\nfirst", second + " ok\nsecond"), completed);
    }
}
