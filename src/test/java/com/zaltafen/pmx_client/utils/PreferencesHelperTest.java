/*
 * Checks under Robolectric that switching hotzone highlighting off is stored, so it still reads as
 * off after TestApp.restart().
 */
package com.zaltafen.pmx_client.utils;

import com.zaltafen.pmx_client.TestApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PreferencesHelperTest {

    @Before
    public void setUp() throws Exception {
        TestApp.restart();
    }

    @Test
    public void hotzoneHighlightingChoiceSurvivesARestart() throws Exception {
        // Both checks set up the precondition that highlighting starts on by default; otherwise
        // storing false would prove nothing.
        assertTrue(Branding.getBoolean(Branding.HOTZONES_HIGHLIGHTING_ENABLED));
        assertTrue(PreferencesHelper.isHotzonesHighlightedEnabled());
        PreferencesHelper.setHotzonesHighlightingEnabled(false);

        TestApp.restart();

        assertFalse(PreferencesHelper.isHotzonesHighlightedEnabled());
    }
}
