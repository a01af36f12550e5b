package com.draratro.smc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.cytavex.hss.HSSAgent;
import com.pelberix.android.util.MassiveUtil;

import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.PageBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {
    @Test
    public void theAppStartsThroughMainApplicationRefusedByTheLicenceAndLoadsItsPage() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplication);
        assertEquals(HSSAgent.HSS_FAILED_NO_LICENSE, HSSAgent.getInitializeFailedReason());
        assertNull(HSSAgent.getInstance());
        assertEquals("could not initialize because of reason " + HSSAgent.HSS_FAILED_NO_LICENSE,
                ShadowLog.getLogsForTag("Massive").get(0).msg);
        assertFalse(MassiveUtil.DEBUG);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        PageBridge bridge = new PageBridge(activity);
        List<PageBridge.Result> results = bridge.poll(bridge.exec("Videoplayer", "rewind", "[]"));

        assertEquals("file:///android_asset/www/index.html", shadowOf(bridge.view).getLastLoadedUrl());
        // the call reached CordovaPlayer, which knows no such action
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), results.get(0).status);
    }
}
