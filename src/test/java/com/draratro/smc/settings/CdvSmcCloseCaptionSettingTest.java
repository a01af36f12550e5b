package com.draratro.smc.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.dallaza.captions.CaptionsActivity;
import com.dallaza.captions.listrows.CaptionCheckRow;
import com.dallaza.captions.listrows.CaptionTextRow;
import com.draratro.smc.MainActivity;
import com.pelberix.CDVSettingsManager.R;

import org.apache.cordova.engine.PageBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class CdvSmcCloseCaptionSettingTest {
    @Test
    public void openPickAValueAndSeeItOnTheMainScreen() throws Exception {
        MainActivity page = Robolectric.buildActivity(MainActivity.class).setup().get();
        new PageBridge(page).exec("CdvSmcCloseCaptionSetting", "open", "[]");
        Intent open = shadowOf(page).getNextStartedActivity();
        assertEquals(CaptionsActivity.class.getName(), open.getComponent().getClassName());
        ActivityController<CaptionsActivity> main = Robolectric.buildActivity(CaptionsActivity.class, open).setup();
        assertEquals("Closed Captions", text(main.get(), R.id.contextTitleView));
        assertEquals("White", textRow(main.get(), "Text Color").getSubtitleView().getText().toString());

        textRow(main.get(), "Text Color").performClick();
        Intent colors = shadowOf(main.get()).getNextStartedActivity();
        CaptionsActivity mode = Robolectric.buildActivity(CaptionsActivity.class, colors).setup().get();
        assertEquals("Text Color", text(mode, R.id.contextTitleView));
        assertTrue(checkRow(mode, "White").getRadioButton().isChecked());
        checkRow(mode, "Red").performClick();
        assertTrue(checkRow(mode, "Red").getRadioButton().isChecked());
        assertFalse(checkRow(mode, "White").getRadioButton().isChecked());

        mode.onBackPressed();
        main.pause().stop().restart().start().resume();
        assertEquals("Red", textRow(main.get(), "Text Color").getSubtitleView().getText().toString());
    }

    @Test
    public void resetBringsBackTheDefaults() {
        ActivityController<CaptionsActivity> main = Robolectric.buildActivity(CaptionsActivity.class).setup();
        main.get().getSharedPreferences("CC_PREFS", Context.MODE_PRIVATE).edit()
                .putInt("captionEffects", 4).putFloat("fontSize", 40.f).apply();
        main.pause().resume();
        assertEquals("Raised", textRow(main.get(), "Edge Effect").getSubtitleView().getText().toString());

        main.get().findViewById(R.id.resetButton1).performClick();

        assertEquals("Drop Shadow", textRow(main.get(), "Edge Effect").getSubtitleView().getText().toString());
        assertEquals("14", textRow(main.get(), "Font Size").getSubtitleView().getText().toString());
        assertTrue(main.get().getSharedPreferences("CC_PREFS", Context.MODE_PRIVATE).getAll().isEmpty());
    }

    @Test
    @Config(qualifiers = "sw600dp-w960dp-h600dp")
    public void aTabletOpensASizedDimmedWindow() {
        CaptionsActivity activity = Robolectric.buildActivity(CaptionsActivity.class).setup().get();

        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        int minDim = Math.min(metrics.widthPixels, metrics.heightPixels);
        assertNotEquals(0, params.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        assertEquals(0.5f, params.dimAmount, 0.001f);
        assertEquals((int) (minDim * 0.9f), params.height);
        assertEquals((int) (minDim * 0.8f), params.width);
        assertEquals("25", textRow(activity, "Font Size").getSubtitleView().getText().toString());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static CaptionTextRow textRow(Activity activity, String title) {
        return (CaptionTextRow) find(activity.getWindow().getDecorView(), CaptionTextRow.class, title);
    }

    private static CaptionCheckRow checkRow(Activity activity, String title) {
        return (CaptionCheckRow) find(activity.getWindow().getDecorView(), CaptionCheckRow.class, title);
    }

    /** The row of the given class whose title_text reads title. */
    private static View find(View view, Class<?> rowClass, String title) {
        if (rowClass.isInstance(view)
                && title.equals(((TextView) view.findViewById(R.id.title_text)).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), rowClass, title);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
