package com.pelberix.mdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.draratro.smc.MainActivity;

import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.PageBridge;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MDKDeepLinkingTest {
    @Test
    public void getDatasAnswersTheLaunchIntentAndTheListenerLaterOnes() throws Exception {
        Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("smc://video/play/42"));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        PageBridge page = new PageBridge(controller.get());

        List<PageBridge.Result> results = page.poll(page.exec("MDKDeepLinking", "getDatas", "[]"));

        assertEquals(1, results.size());
        assertEquals(PluginResult.Status.OK.ordinal(), results.get(0).status);
        assertData("smc", "video", "/play/42", results.get(0).message);

        String listener = page.exec("MDKDeepLinking", "setOnNewIntentListener", "[]");
        assertTrue(page.poll(listener).isEmpty());
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("smc://show/7")));
        results = page.poll(listener);
        assertEquals(1, results.size());
        assertEquals(PluginResult.Status.OK.ordinal(), results.get(0).status);
        assertTrue(results.get(0).keepCallback);
        assertData("smc", "show", "/7", results.get(0).message);

        page.poll(page.exec("MDKDeepLinking", "removeOnNewIntentListener", "[]"));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("smc://show/8")));
        assertTrue(page.poll().isEmpty());
    }

    @Test
    public void getDatasAnswersAnErrorWithoutSchemeOrIntent() throws Exception {
        PageBridge page = new PageBridge(Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get());

        List<PageBridge.Result> noScheme = page.poll(page.exec("MDKDeepLinking", "getDatas", "[]"));
        page.poll(page.exec("MDKDeepLinking", "clear", "[]"));
        List<PageBridge.Result> noIntent = page.poll(page.exec("MDKDeepLinking", "getDatas", "[]"));

        assertEquals(PluginResult.Status.ERROR.ordinal(), noScheme.get(0).status);
        assertEquals(PluginResult.Status.ERROR.ordinal(), noIntent.get(0).status);
    }

    @Test
    public void anUnknownActionAnswersInvalid() throws Exception {
        PageBridge page = new PageBridge(Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get());

        List<PageBridge.Result> results = page.poll(page.exec("MDKDeepLinking", "getData", "[]"));

        assertEquals(1, results.size());
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), results.get(0).status);
        assertFalse(results.get(0).keepCallback);
    }

    private static void assertData(String scheme, String host, String path, String message) throws Exception {
        JSONObject data = new JSONObject(message);
        assertEquals(scheme, data.getString("scheme"));
        assertEquals(host, data.getString("host"));
        assertEquals(path, data.getString("path"));
    }
}
