/*
 * Checks that an HSSAccountManager listener may start a new login from inside its refusal
 * callback, that the second refusal also reaches it, and that a later logout is reported.
 * HSSRequestManagerTest.start and answer drive the requests. The singleton is reset before and
 * after, so each test gets a fresh manager.
 */
package com.cytavex.hss;

import static org.junit.Assert.assertEquals;

import com.cytavex.hss.data.HSSError;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** Behind the licence: logins answered as the HSS answers them. */
@RunWith(RobolectricTestRunner.class)
public class HSSAccountManagerTest {
    /**
     * Records callbacks in arrival order, so one assertion checks both which callbacks ran and
     * their order.
     */
    private final List<String> events = new ArrayList<String>();

    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(HSSAccountManager.class, "instance", null);
        HSSRequestManagerTest.stop();
    }

    @Test
    public void aListenerMayLogInAgainAndIsToldOfTheLogout() throws Exception {
        HSSRequestManager requests = HSSRequestManagerTest.start();
        ReflectionHelpers.setStaticField(HSSAccountManager.class, "instance", null);
        final HSSAccountManager accounts = HSSAccountManager.getInstance();
        accounts.registerListener(new HSSAccountManager.HSSAccountListener() {
            @Override
            public void onHSSUserLoggedIn(String i, String externalId, HashMap<String, String> keys) {
                events.add("in");
            }

            @Override
            public void onHSSUserLoggedInError(int reason, HSSError error) {
                events.add("refused " + reason);
                // Only the first refusal retries, so the second refusal does not start a third
                // login that the test never answers.
                if (events.size() == 1) {
                    // the user tries again from the refusal
                    accounts.requestLogin("user", "secret2");
                }
            }

            @Override
            public void onHSSUserLoggedOut(HSSError error) {
                events.add("out");
            }
        });

        accounts.requestLogin("user", "secret");
        String refusal = "<lgyresponse><respstatus>10</respstatus></lgyresponse>";
        // The answer's respstatus of 10 reaches the listener as the reason, giving "refused 10".
        HSSRequestManagerTest.answer(requests, refusal, 0);
        // the second login is in flight and its answer reaches the listener
        HSSRequestManagerTest.answer(requests, refusal, 0);
        assertEquals(List.of("refused 10", "refused 10"), events);

        accounts.logout();
        assertEquals(List.of("refused 10", "refused 10", "out"), events);
    }
}
