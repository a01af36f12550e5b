/*
 * Checks that getCaptionSettingsModeForInt maps each mode's ordinal back to that mode and any
 * out-of-range int to Main, and that the two time zone IDs in Constants resolve through TimeZone.
 */
package com.dallaza.captions;

import static org.junit.Assert.assertEquals;

import com.dallaza.captions.CaptionSettingsFragment.CaptionSettingsMode;

import org.junit.Test;

import java.util.TimeZone;

public class CaptionSettingsFragmentTest {
    @Test
    public void eachModeHasItsIntAndUnknownIntsGiveMain() {
        for (CaptionSettingsMode mode : CaptionSettingsMode.values()) {
            assertEquals(mode, CaptionSettingsFragment.getCaptionSettingsModeForInt(mode.ordinal()));
        }
        // With the loop above, this means Main has ordinal 0.
        assertEquals(CaptionSettingsMode.Main, CaptionSettingsFragment.getCaptionSettingsModeForInt(0));
        // Both -1 and the value one past the last ordinal fall back to Main.
        assertEquals(CaptionSettingsMode.Main, CaptionSettingsFragment.getCaptionSettingsModeForInt(-1));
        assertEquals(CaptionSettingsMode.Main,
                CaptionSettingsFragment.getCaptionSettingsModeForInt(CaptionSettingsMode.values().length));
    }

    @Test
    public void theTimeZonesAreKnownToTheZoneDatabase() {
        for (String zone : new String[] {Constants.SERVER_TIMEZONE, Constants.PUSH_NOTIFICATION_TIMEZONE}) {
            // getTimeZone returns GMT for an ID it does not know, so getting the same ID back
            // means the zone is known.
            assertEquals(zone, TimeZone.getTimeZone(zone).getID());
        }
    }
}
