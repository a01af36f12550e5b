package com.dallaza.captions;

import static org.junit.Assert.assertEquals;

import com.dallaza.captions.CaptionSettingsFragment.CaptionSettingsMode;

import org.junit.Test;

public class CaptionSettingsFragmentTest {
    @Test
    public void eachModeHasItsIntAndUnknownIntsGiveMain() {
        for (CaptionSettingsMode mode : CaptionSettingsMode.values()) {
            assertEquals(mode, CaptionSettingsFragment.getCaptionSettingsModeForInt(mode.ordinal()));
        }
        assertEquals(CaptionSettingsMode.Main, CaptionSettingsFragment.getCaptionSettingsModeForInt(0));
        assertEquals(CaptionSettingsMode.Main, CaptionSettingsFragment.getCaptionSettingsModeForInt(-1));
        assertEquals(CaptionSettingsMode.Main,
                CaptionSettingsFragment.getCaptionSettingsModeForInt(CaptionSettingsMode.values().length));
    }
}
