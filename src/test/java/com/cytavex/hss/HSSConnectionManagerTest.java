/*
 * Checks that a network confirmation answered after the device lost its network is reported as
 * NETWORK_UNKNOWN for the bearer current when it was asked. It also checks that the next
 * confirmation, asked while offline, reports CODE_CONNECTION_OFF. The static sInstance is cleared
 * directly so that initialize builds a new manager.
 */
package com.cytavex.hss;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Behind the licence: network confirmations answered as the HSS answers them. */
@RunWith(RobolectricTestRunner.class)
public class HSSConnectionManagerTest {

    @After
    public void tearDown() {
        HSSConnectionManager.sInstance = null;
        HSSRequestManagerTest.stop();
    }

    @Test
    public void anAnswerForANetworkLeftMeanwhileEndsTheConfirmation() throws Exception {
        HSSRequestManager requests = HSSRequestManagerTest.start();
        HSSConnectionManager.sInstance = null;
        HSSConnectionManager.initialize(RuntimeEnvironment.getApplication());
        HSSConnectionManager connections = HSSConnectionManager.getInstance();
        final List<String> updates = new ArrayList<String>();
        connections.registerListener(new HSSConnectionManager.ConnectionManagerListener() {
            @Override
            public void onNetworkConfirmationUpdate(int bearerCode, String bssid, int status) {
                updates.add(bearerCode + " " + status);
            }
        });
        String answer = "<lgyresponse><respstatus>0</respstatus></lgyresponse>";

        // The bearer is read before the network drops, because the first update must carry this
        // code and not the offline one.
        int bearer = connections.getBearerCode();
        connections.confirmCurrentNetwork();
        // the device drops its network before the answer comes
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how Robolectric's ConnectivityManager shadow reports no
        // connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        HSSRequestManagerTest.answer(requests, answer, 0);
        assertEquals(List.of(bearer + " " + HSSConnectionManager.NETWORK_UNKNOWN), updates);

        // a later confirmation is asked and answered
        connections.confirmCurrentNetwork();
        HSSRequestManagerTest.answer(requests, answer, 0);
        // The second confirmation was asked with no network, so its bearer is CODE_CONNECTION_OFF,
        // and its answer still yields NETWORK_UNKNOWN.
        assertEquals(List.of(bearer + " " + HSSConnectionManager.NETWORK_UNKNOWN,
                HSSConnectionManager.CODE_CONNECTION_OFF + " " + HSSConnectionManager.NETWORK_UNKNOWN), updates);
    }
}
