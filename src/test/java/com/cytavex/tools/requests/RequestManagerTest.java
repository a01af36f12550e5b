package com.cytavex.tools.requests;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cytavex.tools.data.utils.FileUtils;
import com.cytavex.tools.requests.handlers.DefaultRequestSettingsHandler;
import com.cytavex.tools.requests.handlers.RequestErrors;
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

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RequestManagerTest {
    private final byte[] movie = new byte[20000];
    private HttpServer server;
    private String url;
    private volatile String range;
    private File dir;

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < movie.length; i++) {
            movie[i] = (byte) (i * 7);
        }
        // serves /movie from the offset a "Range: bytes=N-" asks for, /whole always whole; anything
        // else is a 404
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            range = exchange.getRequestHeaders().getFirst("Range");
            String path = exchange.getRequestURI().getPath();
            byte[] body = "no such file".getBytes();
            int status = 404;
            if (path.equals("/movie") || path.equals("/whole")) {
                int from = range == null || path.equals("/whole") ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
                body = Arrays.copyOfRange(movie, from, movie.length);
                status = from == 0 ? 200 : 206;
            }
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
        dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "requests");
        ShadowStatFs.registerStats(dir, 1000, 1000, 1000);
        RequestManager.initialize(RuntimeEnvironment.getApplication(), 0);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void fetchesIntoMemory() throws Exception {
        Fetch fetch = new Fetch("movie", url + "/movie", true);

        assertArrayEquals(movie, fetch.data);
        assertEquals(null, fetch.path);
        assertEquals(movie.length, fetch.progress);
        assertEquals(movie.length, fetch.length);
    }

    @Test
    public void fetchesIntoAFile() throws Exception {
        Fetch fetch = new Fetch("movie", url + "/movie", false);

        assertEquals(new File(dir, "movie").getPath(), fetch.path);
        assertArrayEquals(movie, FileUtils.getFile(fetch.path));
        assertEquals(movie.length, fetch.progress);
        assertEquals(movie.length, fetch.length);
    }

    @Test
    public void resumesAPartialFile() throws Exception {
        FileUtils.saveFile(new File(dir, "movie").getPath(), Arrays.copyOf(movie, 5000));

        Fetch fetch = new Fetch("movie", url + "/movie", false);

        assertEquals("bytes=5000-", range);
        assertArrayEquals(movie, FileUtils.getFile(fetch.path));
        assertEquals(movie.length, fetch.progress);
    }

    @Test
    public void rewritesAPartialFileTheServerSendsWhole() throws Exception {
        FileUtils.saveFile(new File(dir, "movie").getPath(), Arrays.copyOf(movie, 5000));

        Fetch fetch = new Fetch("movie", url + "/whole", false);

        assertArrayEquals(movie, FileUtils.getFile(fetch.path));
        assertEquals(movie.length, fetch.progress);
    }

    @Test
    public void reportsA404AsAnError() throws Exception {
        Fetch fetch = new Fetch("missing", url + "/missing", true);

        assertEquals(RequestErrors.HTTP_ERROR_CODE, fetch.error);
        assertTrue(fetch.message, fetch.message.startsWith("404"));
        assertArrayEquals("no such file".getBytes(), fetch.data);
    }

    /** One request through the manager, as the SDK adds them, and what the listeners were told */
    private class Fetch implements IRequestStateChangeListener, IRequestProgressListener {
        final CountDownLatch done = new CountDownLatch(1);
        byte[] data;
        String path;
        RequestErrors error;
        String message;
        long progress;
        long length;

        Fetch(String name, String url, final boolean inMemory) throws Exception {
            RequestManager manager = RequestManager.getInstance();
            manager.registerStateChangeListener(this);
            manager.registerProgressListener(this);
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
            path = url;
            done.countDown();
        }

        public void onRequestError(int requestId, RequestErrors error, String url, byte[] datas, Header[] headers) {
            this.error = error;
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
