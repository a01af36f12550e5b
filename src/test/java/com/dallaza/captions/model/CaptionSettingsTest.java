/*
 * Checks CaptionSettings against the CC_PREFS shared preferences. Covered are the defaults when
 * nothing is stored, a round trip of each setter through savePrefs and getCaptionSettings, effects
 * stored by code rather than enum ordinal, and fallbacks for stored values it does not recognise.
 * Each test opens CaptionsActivity first and keeps those preferences, so a test can read or seed
 * the stored keys directly.
 */
package com.dallaza.captions.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.content.SharedPreferences;

import com.dallaza.captions.CaptionsActivity;
import com.dallaza.captions.model.CaptionSettings.CaptionEffects;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CaptionSettingsTest {
    private SharedPreferences prefs;

    @Before
    public void openTheCaptionScreen() {
        // setup takes the activity through create, start and resume before its preferences are
        // fetched.
        prefs = Robolectric.buildActivity(CaptionsActivity.class).setup().get()
                .getSharedPreferences("CC_PREFS", Context.MODE_PRIVATE);
    }

    @Test
    public void nothingStoredGivesTheDefaults() {
        CaptionSettings settings = CaptionSettings.getCaptionSettings();
        List<CaptionColor> colors = CaptionSettings.getTextColors();

        // assertSame: the settings hand out the very entries of the shared colour list, not equal
        // copies.
        assertSame(colors.get(0), settings.getTextColor());
        // The character background and the window both default to colour entry 7.
        assertSame(colors.get(7), settings.getCharacterBackgroundColor());
        assertSame(colors.get(7), settings.getWindowColor());
        // Text is fully opaque at 255, while the character background and the window default to 0.
        assertEquals(255, settings.getTextTransparency());
        assertEquals(0, settings.getCharacterBackgroundTransparency());
        assertEquals(0, settings.getWindowTransparency());
        assertEquals(14.f, settings.getFontSize(), 0.f);
        assertSame(CaptionSettings.getCaptionFontList().get(0), settings.getCaptionFont());
        assertEquals(CaptionEffects.DropShadow, settings.getCaptionEffects());
    }

    @Test
    public void eachSavedValueLoadsBack() {
        CaptionSettings settings = CaptionSettings.getCaptionSettings();
        List<CaptionColor> colors = CaptionSettings.getTextColors();
        settings.setTextColor(colors.get(1));
        settings.setCharacterBackgroundColor(colors.get(2));
        settings.setWindowColor(colors.get(3));
        settings.setTextTransparency(128);
        settings.setCharacterBackgroundTransparency(64);
        settings.setWindowTransparency(191);
        settings.setFontSize(30.f);
        settings.setCaptionFont(CaptionSettings.getCaptionFontList().get(5));
        // savePrefs writes to CC_PREFS, and each getCaptionSettings call after it reads them back.
        settings.savePrefs();

        CaptionSettings loaded = CaptionSettings.getCaptionSettings();
        assertSame(colors.get(1), loaded.getTextColor());
        assertSame(colors.get(2), loaded.getCharacterBackgroundColor());
        assertSame(colors.get(3), loaded.getWindowColor());
        assertEquals(128, loaded.getTextTransparency());
        assertEquals(64, loaded.getCharacterBackgroundTransparency());
        assertEquals(191, loaded.getWindowTransparency());
        assertEquals(30.f, loaded.getFontSize(), 0.f);
        // The font is stored by display name, so font entry 5 is saved and loaded as Sofadi One.
        assertEquals("Sofadi One", loaded.getCaptionFont().getDisplayName());
        assertEquals("Sofadi One", prefs.getString("captionFont", null));
    }

    @Test
    public void effectsAreStoredUnderTheirCodesNotOrdinals() {
        // The index in this array is the int stored for that effect.
        CaptionEffects[] byCode = {CaptionEffects.None, CaptionEffects.Depressed, CaptionEffects.Uniform,
                CaptionEffects.DropShadow, CaptionEffects.Raised};
        for (int code = 0; code < byCode.length; code++) {
            CaptionSettings settings = CaptionSettings.getCaptionSettings();
            settings.setCaptionEffects(byCode[code]);
            settings.savePrefs();

            // For example, Depressed must be stored as 1 under captionEffects.
            assertEquals(code, prefs.getInt("captionEffects", -1));
            assertEquals(byCode[code], CaptionSettings.getCaptionSettings().getCaptionEffects());
        }
    }

    @Test
    public void unknownStoredValuesFallBack() {
        // A colour that is not in the list, an unknown font name and effect code 9.
        prefs.edit().putInt("textColor", 0xFF123456).putString("captionFont", "Comic").putInt("captionEffects", 9).apply();

        CaptionSettings settings = CaptionSettings.getCaptionSettings();

        // An unknown colour falls back to the first colour entry and an unknown font to the first
        // font.
        assertSame(CaptionSettings.getTextColors().get(0), settings.getTextColor());
        assertSame(CaptionSettings.getCaptionFontList().get(0), settings.getCaptionFont());
        // An unknown effect code falls back to Uniform, which differs from the DropShadow used
        // when nothing is stored.
        assertEquals(CaptionEffects.Uniform, settings.getCaptionEffects());
    }
}
