/*
 * Drives RequestManager end to end against a local HttpServer, checking downloads into memory and
 * into files, resuming and overriding partial files, on-the-fly processing, HTTP errors, redirect
 * loops and cancellation. Each test builds a Fetch. The Fetch registers itself as state and
 * progress listener, adds one GET request whose settings read the test's fields (policy,
 * processor, dir), and blocks until onRequestComplete or onRequestError counts down its latch. The
 * server handler records the last Range header in range and counts /cut answers in cuts, so tests
 * can assert afterwards what the manager asked for. stalled and release let the cancellation test
 * hold requests inside the server.
 */
package com.cytavex.tools.requests;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cytavex.tools.data.utils.FileUtils;
import com.cytavex.tools.requests.handlers.DataProcessor;
import com.cytavex.tools.requests.handlers.DefaultRequestSettingsHandler;
import com.cytavex.tools.requests.handlers.RequestErrors;
import com.cytavex.tools.requests.handlers.RequestFilePolicies;
import com.cytavex.tools.requests.listeners.IRequestProgressListener;
import com.cytavex.tools.requests.listeners.IRequestStateChangeListener;
import com.sun.net.httpserver.HttpServer;

import ch.boye.httpclientandroidlib.Header;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class RequestManagerTest {
    /**
     * 20000 bytes whose value at i is i*7 cut to a byte, so a body placed at the wrong offset
     * shows up as a content mismatch.
     */
    private final byte[] movie = new byte[20000];
    private HttpServer server;
    private String url;
    /**
     * Range header of the most recent exchange, or null; server threads write it and the test
     * thread reads it, hence volatile.
     */
    private volatile String range;
    private File dir;
    /**
     * Fetch's settings read this when the manager asks, so a test changes it before it builds a
     * Fetch.
     */
    private RequestFilePolicies policy = RequestFilePolicies.RESUME;
    /**
     * Left null unless a test sets it; processDataOnTheFly answers false while it is null.
     */
    private DataProcessor processor;
    /**
     * Number of /cut exchanges served so far; only the one that sees 0 is cut short.
     */
    private final AtomicInteger cuts = new AtomicInteger();
    /**
     * Released once for each /stall exchange that reaches the server, so the test can wait until a
     * given number of requests are held there.
     */
    private final Semaphore stalled = new Semaphore(0);
    /**
     * Counted down once, by the cancellation test or by tearDown; each /stall handler waits on it
     * for up to 10 seconds.
     */
    private final CountDownLatch release = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < movie.length; i++) {
            movie[i] = (byte) (i * 7);
        }
        // serves /movie and /cut from the offset a "Range: bytes=N-" asks for, /whole always whole,
        // /chunked whole without a length, the first /cut broken off after 5000 bytes; /loop
        // redirects to itself, /stall waits for the test; anything else is a 404
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets several /stall exchanges block at once without holding up the others.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            // Stored before the path is looked at, so a 404 or redirect also replaces the previous
            // value.
            range = exchange.getRequestHeaders().getFirst("Range");
            String path = exchange.getRequestURI().getPath();
            byte[] body = "no such file".getBytes();
            int status = 404;
            // Location points back at /loop, so following redirects never reaches a body; the
            // manager has to stop on its own.
            if (path.equals("/loop")) {
                exchange.getResponseHeaders().set("Location", "/loop");
                status = 302;
            } else if (path.equals("/stall")) {
                stalled.release();
                try {
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                }
            }
            boolean whole = path.equals("/whole") || path.equals("/chunked");
            if (whole || path.equals("/movie") || path.equals("/cut")) {
                // Every non-digit is stripped from the header, so "bytes=5000-" gives 5000; /whole
                // and /chunked ignore it and always start at 0.
                int from = range == null || whole ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
                body = Arrays.copyOfRange(movie, from, movie.length);
                // Any offset gives 206, e.g. from 5000 the body is the last 15000 bytes with
                // status 206.
                status = from == 0 ? 200 : 206;
            }
            // A length of 0 makes HttpServer use chunked encoding, so /chunked arrives without a
            // Content-Length.
            exchange.sendResponseHeaders(status, path.equals("/chunked") ? 0 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // The first /cut writes only 5000 of the announced bytes before closing; every
                // later /cut writes the whole body.
                out.write(body, 0, path.equals("/cut") && cuts.getAndIncrement() == 0 ? 5000 : body.length);
            }
        });
        server.start();
        // Port 0 above let the system pick a free port; the one actually bound is read back here.
        url = "http://127.0.0.1:" + server.getAddress().getPort();
        dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "requests");
        // Gives the StatFs shadow block figures for dir, so StatFs queries on that folder get
        // these numbers.
        ShadowStatFs.registerStats(dir, 1000, 1000, 1000);
        // Tests and Fetch reach the manager through getInstance, so it is initialized here, after
        // the server is up and before any request.
        RequestManager.initialize(RuntimeEnvironment.getApplication(), 0);
    }

    @After
    public void tearDown() {
        // Frees any handler still parked in /stall, so its exchange can end before the server and
        // pool shut down.
        release.countDown();
        server.stop(0);
        ((ExecutorService) server.getExecutor()).shutdown();
    }

    @Test
    public void fetchesIntoMemory() throws Exception {
        Fetch fetch = new Fetch("movie", url + "/movie", true);

        assertArrayEquals(movie, fetch.data);
        // For an in-memory request the url argument of onRequestComplete is null, and Fetch stores
        // that argument as path.
        assertEquals(null, fetch.path);
        // progress and length keep the last onProgressChanged values, so both end at the full
        // 20000 bytes.
        assertEquals(movie.length, fetch.progress);
        assertEquals(movie.length, fetch.length);
    }

    @Test
    public void fetchesIntoAFile() throws Exception {
        Fetch fetch = new Fetch("movie", url + "/movie", false);

        // With keepDataInMemory false the body is saved under getDataDirPath with the request name
        // as file name, and that path arrives in place of the url.
        assertEquals(new File(dir, "movie").getPath(), fetch.path);
        assertArrayEquals(movie, FileUtils.getFile(fetch.path));
        assertEquals(movie.length, fetch.progress);
        assertEquals(movie.length, fetch.length);

        // an answer of unknown length
        fetch = new Fetch("chunked", url + "/chunked", false);

        assertArrayEquals(movie, FileUtils.getFile(fetch.path));
    }

    @Test
    public void resumesAPartialFile() throws Exception {
        // a quarter, then half of the file is there, so the rest is as long as that half
        for (int part : new int[] {5000, 10000}) {
            // RESUME should then ask only for the rest, e.g. 5000 bytes on disk gives a Range of
            // bytes=5000- and a 15000-byte answer.
            FileUtils.saveFile(new File(dir, "movie").getPath(), Arrays.copyOf(movie, part));

            Fetch fetch = new Fetch("movie", url + "/movie", false);

            assertEquals("bytes=" + part + "-", range);
            assertArrayEquals(movie, FileUtils.getFile(fetch.path));
            // progress counts the bytes already on disk as well as those received, so it ends at
            // 20000 for both parts.
            assertEquals(movie.length, fetch.progress);
        }
    }

    @Test
    public void overridesTheFileAgainWhenATryBreaksOff() throws Exception {
        // OVERRIDE makes the try after the broken first answer start again from byte 0 rather than
        // resume.
        policy = RequestFilePolicies.OVERRIDE;

        Fetch fetch = new Fetch("movie", url + "/cut", false);

        // Two /cut exchanges: the first, cut after 5000 bytes, and one full retry.
        assertEquals(2, cuts.get());
        // The last exchange carried no Range header, so the retry did not resume from what the
        // broken try left.
        assertEquals(null, range);
        assertArrayEquals(movie, FileUtils.getFile(fetch.path));
    }

    @Test
    public void handsTheBodyToTheDataProcessor() throws Exception {
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        final List<String> calls = new ArrayList<String>();
        // An array cell, because the anonymous processor can only write into a final reference
        // when it hands the worker thread to the test.
        final Thread[] worker = new Thread[1];
        processor = new DataProcessor() {
            public void prepare() {
                calls.add("prepare");
            }

            public void onErrorReading() {
                calls.add("error");
            }

            public void onEndReached() {
                calls.add("end");
                worker[0] = Thread.currentThread();
            }

            public void onMoreDataAvailable(byte[] buff, int size, int offset) {
                // The callback passes size before offset, while write takes offset before size.
                body.write(buff, offset, size);
            }
        };

        new Fetch("movie", url + "/movie", true);
        // the request's thread ends its pass after telling the listeners
        while (worker[0].getState() == Thread.State.RUNNABLE) {
            Thread.sleep(10);
        }

        // Only prepare and end are expected, so a clean body produces no error callback.
        assertArrayEquals(movie, body.toByteArray());
        assertEquals(Arrays.asList("prepare", "end"), calls);
    }

    @Test
    public void rewritesAPartialFileTheServerSendsWhole() throws Exception {
        // /whole ignores the Range and answers 200 from byte 0, so the file must end as exactly
        // 20000 bytes, not 5000 followed by 20000.
        FileUtils.saveFile(new File(dir, "movie").getPath(), Arrays.copyOf(movie, 5000));

        Fetch fetch = new Fetch("movie", url + "/whole", false);

        assertArrayEquals(movie, FileUtils.getFile(fetch.path));
        assertEquals(movie.length, fetch.progress);
    }

    @Test
    public void reportsA404AsAnError() throws Exception {
        Fetch fetch = new Fetch("missing", url + "/missing", true);

        // On an error the url argument carries a message that starts with the status code, and the
        // error body is still handed over.
        assertEquals(RequestErrors.HTTP_ERROR_CODE, fetch.error);
        assertTrue(fetch.message, fetch.message.startsWith("404"));
        assertArrayEquals("no such file".getBytes(), fetch.data);
    }

    @Test
    public void endsARedirectLoop() throws Exception {
        Fetch fetch = new Fetch("loop", url + "/loop", true);

        assertEquals(RequestErrors.REDIRECTION_CANCELLED, fetch.error);
    }

    @Test
    public void cancelsPendingAndStartedRequests() throws Exception {
        RequestManager manager = RequestManager.getInstance();
        final Map<Integer, RequestErrors> errors = new ConcurrentHashMap<Integer, RequestErrors>();
        final Semaphore ended = new Semaphore(0);
        IRequestStateChangeListener listener = new IRequestStateChangeListener() {
            public void onRequestStarted(int requestId, String url) {
            }

            public void onRequestComplete(int requestId, byte[] datas, String url, Header[] headers) {
            }

            public void onRequestError(int requestId, RequestErrors error, String url, byte[] datas, Header[] headers) {
                errors.put(requestId, error);
                ended.release();
            }
        };
        manager.registerStateChangeListener(listener);
        try {
            // the first ones take all of the manager's threads and wait at the server, the last
            // one waits for a thread
            int threads = manager.getCurrentCategoryHandler().getNumberOfThreadsForCategory(0);
            // One more request than the category has threads, so exactly one stays pending.
            int[] ids = new int[threads + 1];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = manager.addRequest("stall" + i, url + "/stall");
            }
            // Waits until each thread is held inside /stall; the last request has not started by
            // then.
            assertTrue(stalled.tryAcquire(threads, 10, TimeUnit.SECONDS));

            // The first cancel of a request returns true and a second cancel of the same id
            // returns false.
            assertTrue(manager.cancelRequest(ids[0], false, false));
            assertFalse(manager.cancelRequest(ids[0], false, false));
            // The pending last request must end as CANCELLED, which the next assertions check
            // along with the one cancelled above.
            manager.cancelAllRequests(true, false);

            assertEquals(RequestErrors.CANCELLED, errors.get(ids[0]));
            assertEquals(RequestErrors.CANCELLED, errors.get(ids[threads]));
            // a started one goes on and stays tracked, so the same url and name is the same request
            assertEquals(ids[1], manager.addRequest("stall1", url + "/stall"));
            // Lets every held handler go on and answer with its 404.
            release.countDown();
            // One error per request: the two cancelled ones plus the threads-1 started ones, each
            // ending with HTTP_ERROR_CODE.
            assertTrue(ended.tryAcquire(ids.length, 10, TimeUnit.SECONDS));
            assertEquals(RequestErrors.HTTP_ERROR_CODE, errors.get(ids[1]));
        } finally {
            // Unregistered in finally, so a failed assertion does not leave this listener on the
            // shared manager.
            manager.unregisterStateChangeListener(listener);
        }
    }

    /** One request through the manager, as the SDK adds them, and what the listeners were told */
    private class Fetch implements IRequestStateChangeListener, IRequestProgressListener {
        /**
         * Counted down by whichever of the two end callbacks arrives, and awaited by the
         * constructor.
         */
        final CountDownLatch done = new CountDownLatch(1);
        byte[] data;
        String path;
        RequestErrors error;
        String message;
        long progress;
        long length;

        /**
         * Blocks up to 10 seconds for the request to end and fails the test if it does not, then
         * unregisters so later Fetches no longer write into this one.
         */
        Fetch(String name, String url, final boolean inMemory) throws Exception {
            RequestManager manager = RequestManager.getInstance();
            manager.registerStateChangeListener(this);
            manager.registerProgressListener(this);
            // The overrides read the test's fields each time the manager asks, so they see the
            // values set before this Fetch was built.
            DefaultRequestSettingsHandler settings = new DefaultRequestSettingsHandler(RuntimeEnvironment.getApplication(), 0) {
                @Override
                public boolean keepDataInMemory() {
                    return inMemory;
                }

                @Override
                public String getDataDirPath() {
                    return dir.getPath();
                }

                @Override
                public boolean isProgressListenerEnabled() {
                    return true;
                }

                @Override
                public RequestFilePolicies getExistingFilePolicy() {
                    return policy;
                }

                @Override
                public boolean processDataOnTheFly(String urlString) {
                    return processor != null;
                }

                @Override
                public DataProcessor getDataProcessor(String urlString) {
                    return processor;
                }
            };
            manager.addRequest(name, url, Request.HTTP_GET_REQUEST, null, settings, true, null);
            assertTrue("request did not end", done.await(10, TimeUnit.SECONDS));
            manager.unregisterStateChangeListener(this);
            manager.unregisterProgressListener(this);
        }

        public void onRequestStarted(int requestId, String url) {
        }

        public void onRequestComplete(int requestId, byte[] datas, String url, Header[] headers) {
            data = datas;
            // Null for in-memory requests, and the saved file's path for file requests, as the
            // tests assert.
            path = url;
            done.countDown();
        }

        public void onRequestError(int requestId, RequestErrors error, String url, byte[] datas, Header[] headers) {
            this.error = error;
            // The url argument carries the error text, which the 404 test expects to start with
            // the status code.
            message = url;
            data = datas;
            done.countDown();
        }

        public int onProgressChanged(int requestId, long progress, long length) {
            this.progress = progress;
            this.length = length;
            return -1;
        }
    }
}
