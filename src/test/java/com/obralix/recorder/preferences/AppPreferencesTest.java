/*
 * Checks that each setting the app reads keeps one key and one default in AppPreferences. Every
 * key is first read from empty storage with the default its callers pass. A changed value is then
 * written for each key. A second AppPreferences on the same application reads them back, showing
 * the values were persisted and not held by the first instance. The two dialog flags use their own
 * getter and setter pairs and start as true.
 */
package com.obralix.recorder.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppPreferencesTest {

    @Test
    public void eachSettingIsStoredAndReadUnderOneNameWithItsDefault() {
        // Robolectric gives each test fresh shared preferences, so every read below falls back to
        // its default.
        AppPreferences prefs = new AppPreferences(RuntimeEnvironment.getApplication());
        // defaults the readers use
        assertEquals(-1, prefs.getIntPref("VIDEO_RESOLUTION", -1));
        assertEquals(0, prefs.getIntPref("VIDEO_QUALITY", 0));
        assertEquals(0, prefs.getIntPref("VIDEO_FRAME_RATE", 0));
        assertTrue(prefs.getBooleanPref("IS_RECORD_AUDIO", true));
        // The one-argument boolean getter is expected to default to false.
        assertFalse(prefs.getBooleanPref("IS_SHAKE_TO_STOP_RECORD"));
        assertEquals(3, prefs.getIntPref("COUNT_DOWN", 3));
        for (String key : new String[]{"SHOW_CAPTURE", "SHOW_CAMERA", "SHOW_BRUSH", "SHOW_TOUCH", "SHOW_WATER_MARK"}) {
            assertFalse(key, prefs.getBooleanPref(key));
        }
        assertEquals(Color.WHITE, prefs.getIntPref("COLOR_BRUSH", Color.WHITE));
        // The float checks use a delta of 0, so the stored value must come back exactly.
        assertEquals(5f, prefs.getFloatPref("SIZE_BRUSH", 5f), 0f);
        assertTrue(prefs.isShowExitDialog());
        assertTrue(prefs.isShowEditVideoDialog());

        prefs.putIntPref("VIDEO_RESOLUTION", 720);
        prefs.putIntPref("VIDEO_QUALITY", 8);
        prefs.putIntPref("VIDEO_FRAME_RATE", 24);
        prefs.putBooleanPref("IS_RECORD_AUDIO", false);
        prefs.putBooleanPref("IS_SHAKE_TO_STOP_RECORD", true);
        prefs.putIntPref("COUNT_DOWN", 5);
        for (String key : new String[]{"SHOW_CAPTURE", "SHOW_CAMERA", "SHOW_BRUSH", "SHOW_TOUCH", "SHOW_WATER_MARK"}) {
            prefs.putBooleanPref(key, true);
        }
        prefs.putIntPref("COLOR_BRUSH", Color.RED);
        prefs.putFloatPref("SIZE_BRUSH", 12f);
        // The dialog flags are written through their own setters, not by key.
        prefs.setShowExitDialog(false);
        prefs.setShowEditVideoDialog(false);

        // a fresh instance reads what was stored
        AppPreferences again = new AppPreferences(RuntimeEnvironment.getApplication());
        assertEquals(720, again.getIntPref("VIDEO_RESOLUTION", -1));
        assertEquals(8, again.getIntPref("VIDEO_QUALITY", 0));
        assertEquals(24, again.getIntPref("VIDEO_FRAME_RATE", 0));
        assertFalse(again.getBooleanPref("IS_RECORD_AUDIO", true));
        assertTrue(again.getBooleanPref("IS_SHAKE_TO_STOP_RECORD"));
        assertEquals(5, again.getIntPref("COUNT_DOWN", 3));
        for (String key : new String[]{"SHOW_CAPTURE", "SHOW_CAMERA", "SHOW_BRUSH", "SHOW_TOUCH", "SHOW_WATER_MARK"}) {
            assertTrue(key, again.getBooleanPref(key));
        }
        assertEquals(Color.RED, again.getIntPref("COLOR_BRUSH", Color.WHITE));
        // 12 was stored, so the default of 5 is not used.
        assertEquals(12f, again.getFloatPref("SIZE_BRUSH", 5f), 0f);
        assertFalse(again.isShowExitDialog());
        assertFalse(again.isShowEditVideoDialog());
    }
}
