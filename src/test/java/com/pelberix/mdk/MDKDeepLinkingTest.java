package com.pelberix.mdk;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;

import com.draratro.smc.MainActivity;

import org.apache.cordova.engine.PageBridge;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MDKDeepLinkingTest {
    @Test
    public void getDatasAnswersTheLaunchIntent() throws Exception {
        Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("smc://video/play/42"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        PageBridge page = new PageBridge(activity);

        List<PageBridge.Result> results = page.poll(page.exec("MDKDeepLinking", "getDatas", "[]"));

        assertEquals(1, results.size());
        assertEquals(1, results.get(0).status);
        JSONObject data = new JSONObject(results.get(0).message);
        assertEquals("smc", data.getString("scheme"));
        assertEquals("video", data.getString("host"));
        assertEquals("/play/42", data.getString("path"));
    }
}
