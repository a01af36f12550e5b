/*
 * Tests the service manager on top of a request manager that HSSRequestManagerTest.start() builds,
 * checking what service calls put on the request queue and what listeners hear once HSS answers
 * are fed in. setUp builds both singletons afresh and tearDown clears them, so no queued request,
 * listener or pending entry carries from one test to the next. Each answer is handed to the
 * request in flight through HSSRequestManagerTest.answer, and the tests give the answers in the
 * order the requests were queued. Listeners write into the shared received list, which the
 * assertions compare whole.
 */
package com.cytavex.hss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.cytavex.hss.data.HSSError;
import com.cytavex.hss.data.Movie;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/** Behind the licence: service requests as the HSS gets them, answered as it answers them. */
@RunWith(RobolectricTestRunner.class)
public class HSSServiceManagerTest {
    private HSSRequestManager requests;
    private HSSServiceManager services;
    /**
     * Filled by the listener classes in call order; the catalog listener adds two entries per
     * call, so indexes follow from that.
     */
    private final List<Object> received = new ArrayList<Object>();

    @Before
    public void setUp() throws Exception {
        requests = HSSRequestManagerTest.start();
        // With the static instance cleared, getInstance builds a new service manager instead of
        // returning one left by an earlier test with its listeners and pending maps.
        ReflectionHelpers.setStaticField(HSSServiceManager.class, "instance", null);
        services = HSSServiceManager.getInstance();
    }

    @After
    public void tearDown() {
        // Cleared before stop() so the service manager never outlives the request manager it was
        // built over.
        ReflectionHelpers.setStaticField(HSSServiceManager.class, "instance", null);
        HSSRequestManagerTest.stop();
    }

    @Test
    public void writesAndAppendsCarryTheirValue() {
        services.dataWrite("notes/a", "first");
        services.dataAppend("notes/a", ", second");

        List<String> sent = new ArrayList<String>();
        // Nothing is answered in this test, so both requests are still queued; the expected list
        // relies on the queue iterating in the order the requests were added.
        Collection<ServiceRequest> queue = ReflectionHelpers.getField(requests, "serviceRequestQueue");
        for (ServiceRequest request : queue) {
            // Each request is summed up as service name, body and its "path" parameter, so the
            // written value must travel as the body and the path as a parameter.
            sent.add(request.getServiceName() + " " + new String(request.getData()) + " " + request.getParams().get("path"));
        }
        // the parameters go to the query, not to the headers
        assertEquals(List.of("data_write first notes/a", "data_append , second notes/a"), sent);
    }

    @Test
    public void aMovieWithEmptyLastFieldsIsDelivered() {
        services.registerListener(new CatalogListener());
        services.getCatalog();
        // The body is "ok", a header line naming the fields, then one line per movie split on ';'.
        // The Java "\\;" is a backslash before ';' in the body, which must come out as a literal
        // ';' in the price "2;50". Clip's line ends in ";;", so its price and genre are both
        // empty.
        HSSRequestManagerTest.answer(requests, "ok\ntitle;cid;price;genre\nClip;42;;\nFilm;43;2\\;50;drama", 0);

        // Index 0 holds the catalog and index 1 the error; a null error is a successful answer.
        assertNull(received.get(1));
        List<?> movies = (List<?>) received.get(0);
        assertEquals(2, movies.size());
        assertEquals("Clip", ((Movie) movies.get(0)).getTitle());
        // The empty last field is kept as an empty string, and the movie is still delivered.
        assertEquals("", ((Movie) movies.get(0)).get("genre"));
        assertEquals("2;50", ((Movie) movies.get(1)).get("price"));
    }

    @Test
    public void dataListenersHearTheEndOfEachDataRequest() {
        // Three data requests are queued: a read, a list with offset 0 and limit 10, and an
        // unlink. The three answers below go to them in that order.
        services.registerDataListener(new DataListener());
        services.dataRead("notes/a");
        services.dataListForPath("notes", 0, 10);
        services.dataUnlink("notes/b");
        HSSRequestManagerTest.answer(requests, "ok\nfirst\nsecond", 0);
        HSSRequestManagerTest.answer(requests, "ok\nnotes/a\nnotes/b", 0);
        // the HSS refuses the next request: the queue fails
        HSSRequestManagerTest.answer(requests, "", 1L << 31);

        // The read's value is every line after "ok", and the list splits those lines into names.
        // The unlink's request failed, so it hears error code -1 and an HSSError whose what is 8.
        assertEquals(List.of("read notes/a 0 first\nsecond", "list notes 0 0 10 [notes/a, notes/b]", "unlink notes/b -1 8"), received);
        // Every pending map the service manager keeps per kind of data request must be empty once
        // its request is answered or failed. The loop variable shadows the requests field.
        for (String requests : List.of("dataListRequests", "dataReadRequests", "dataUnlinkRequests")) {
            assertEquals(0, ((Map<?, ?>) ReflectionHelpers.getField(services, requests)).size());
        }
    }

    /**
     * Records reads, lists and unlinks as one string each; the write, append and touch callbacks
     * are left empty because no test here checks them.
     */
    private class DataListener implements HSSServiceDataListener {
        @Override
        public void onDataRead(String service, int errorCode, HSSError hssError, String value) {
            received.add("read " + service + " " + errorCode + " " + value);
        }

        @Override
        public void onDataListReceived(String service, int errorCode, int offset, int limit, HSSError hssError, List<String> fileNames) {
            received.add("list " + service + " " + errorCode + " " + offset + " " + limit + " " + fileNames);
        }

        @Override
        public void onDataUnlinkResult(String service, int errorCode, HSSError hssError) {
            // The only unlink in these tests fails, so hssError is set when this runs.
            received.add("unlink " + service + " " + errorCode + " " + hssError.what);
        }

        @Override
        public void onDataWrite(String service, int errorCode, HSSError hssError) {
        }

        @Override
        public void onDataAppend(String service, int errorCode, HSSError hssError) {
        }

        @Override
        public void onDataTouch(String service, int errorCode, HSSError hssError) {
        }

        @Override
        public void onDataTouchResult(String service, int errorCode, HSSError hssError) {
        }
    }

    /**
     * Adds the catalog and then the error on each call; every other callback is empty.
     */
    private class CatalogListener implements HSSServiceListener {
        @Override
        public void onCatalogReceived(List<Movie> catalog, HSSError hssError) {
            received.add(catalog);
            received.add(hssError);
        }

        @Override
        public void onHeartBitComplete(long time, int statusCode, HSSError hssError, String statusMessage) {
        }

        @Override
        public void onDeactivateDeviceResult(int statusCode, HSSError hssError, String statusMessage) {
        }

        @Override
        public void onDeactivateAndActivateDeviceResult(int statusCode, HSSError hssError, String[] logonInfo, String statusMessage) {
        }

        @Override
        public void onActivateDeviceResult(int statusCode, HSSError hssError, String[] logonInfo, String statusMessage) {
        }

        @Override
        public void onRegisterDeviceResult(int statusCode, HSSError hssError) {
        }

        @Override
        public void onHSSTokenReceived(String token, String fid, HSSError hssError) {
        }
    }
}
