/*
 * Checks through PageBridge that the DetectDevice and CordovaQualaLix services both answer
 * isTablet from the current screen qualifiers and both reject unknown actions. Each test gets a
 * fresh activity after startApp clears both plugins' static isInitialized flags. answer formats
 * the first result for a call as its status name followed by its message.
 */
package com.pelberix.plugin;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.draratro.smc.MainActivity;
import com.pelberix.plugin.qualalix.CordovaQualaLix;

import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.PageBridge;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The tablet check through DetectDevice and CordovaQualaLix. */
@RunWith(RobolectricTestRunner.class)
public class DetectDeviceTest {
    private PageBridge page;

    @Before
    public void startApp() throws Exception {
        // QualaLix is set once per process; each test here has a new application
        DetectDevice.isInitialized = false;
        CordovaQualaLix.isInitialized = false;
        page = new PageBridge(Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get());
    }

    @Test
    public void isTabletAnswersFalseOnAPhoneAndTrueOnATablet() throws Exception {
        assertEquals("OK false", answer("DetectDevice", "isTablet"));
        assertEquals("OK false", answer("CordovaQualaLix", "isTablet"));

        // From here on the smallest screen width is 600dp, and both services must now answer true.
        RuntimeEnvironment.setQualifiers("+sw600dp");

        assertEquals("OK true", answer("DetectDevice", "isTablet"));
        assertEquals("OK true", answer("CordovaQualaLix", "isTablet"));
    }

    @Test
    public void anUnknownActionAnswersInvalid() throws Exception {
        assertEquals("INVALID_ACTION Invalid action", answer("DetectDevice", "isPhone"));
        assertEquals("INVALID_ACTION Invalid action", answer("CordovaQualaLix", "isPhone"));
    }

    private String answer(String service, String action) throws Exception {
        // get(0) needs at least one answer per call, and only the first answer is checked.
        PageBridge.Result result = page.poll(page.exec(service, action, "[]")).get(0);
        // The status number is a PluginResult.Status ordinal, so for example 1 names OK, giving
        // "OK false".
        return PluginResult.Status.values()[result.status] + " " + result.message;
    }
}
