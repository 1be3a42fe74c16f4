/*
 * Robolectric tests for the settings screen opened from the right menu. The first test flips every
 * switch in SWITCHES, selects PayPal and toggles the debug voucher preference. It checks each
 * stored value against a snapshot taken before, then reopens the screen and checks each switch
 * shows the stored value. The second test creates page folders for three editions and moves the
 * edition-count slider. It confirms the warning dialog and waits until only one edition is left on
 * disk.
 */
package com.zaltafen.pmx_client.activities;

import android.app.Dialog;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.TestApp;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.io.FileHelper;
import com.zaltafen.pmx_client.views.SnappingSeekBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * K13: the settings dialog from the right menu.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * The order must match the array returned by stored(), since the tests compare the two by
     * index.
     */
    private static final int[] SWITCHES = {R.id.wifi_download_switch, R.id.reader_background_color_switch,
            R.id.hotzones_highlight_switch, R.id.settings_fragment_show_storage_limit_reached_dialog_switch};

    private KioskMenu mKiosk;

    @After
    public void tearDown() {
        mKiosk.stop();
    }

    /**
     * The reader background colour is reduced to a boolean by testing it against -1, so it can be
     * compared like the other switches.
     */
    private static boolean[] stored() {
        return new boolean[]{PreferencesHelper.isDownloadOnlyViaWifi(), PreferencesHelper.getReaderBackgroundColor() == -1,
                PreferencesHelper.isHotzonesHighlightedEnabled(), PreferencesHelper.shouldShowStorageLimitReachedDialog()};
    }

    @Test
    public void switchesPaymentMethodAndDebugBrandingAreStored() throws Exception {
        mKiosk = new KioskMenu();
        boolean[] before = stored();
        ActivityController<SettingsActivity> controller = mKiosk.open(R.id.right_menu_settings_button, SettingsActivity.class);
        SettingsActivity settings = controller.get();
        // One click toggles each switch once, so every stored value should be the opposite of its
        // value in before.
        for (int id : SWITCHES) {
            settings.findViewById(id).performClick();
        }
        ((Spinner) settings.findViewById(R.id.payment_spinner)).setSelection(PreferencesHelper.PAYMENT_METHOD_PAYPAL);
        // The payment setting is not checked right after setSelection; the test waits until
        // isPaymentMethodPaypal returns true.
        TestApp.waitUntil(PreferencesHelper::isPaymentMethodPaypal);
        PreferenceFragment debug = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.debug_branding_settings_container);
        CheckBoxPreference voucher = (CheckBoxPreference) debug.findPreference(settings.getString(R.string.debug_voucher_enabled_key));
        ListView list = (ListView) debug.getView().findViewById(android.R.id.list);
        // Finds the voucher row by identity and clicks the matching child view; this relies on
        // that row's view being present at index i.
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) == voucher) {
                list.performItemClick(list.getChildAt(i), i, i);
            }
        }

        boolean[] after = stored();
        for (int i = 0; i < SWITCHES.length; i++) {
            // Every switch must have changed its stored value, whatever it started as.
            assertNotEquals(before[i], after[i]);
        }
        assertTrue(PreferencesHelper.isPaymentMethodChosen());
        // After the click on the voucher row, the branding flag reads false.
        assertFalse(Branding.getBoolean("voucher_enabled"));
        assertEquals("Version 1.0", ((TextView) settings.findViewById(R.id.setting_version_name)).getText().toString());
        // No edition has been downloaded in this test, so the disk usage text ends in 0 MB.
        assertTrue(((TextView) settings.findViewById(R.id.settings_fragment_disk_memory_usage_text)).getText().toString().endsWith(" 0 MB)"));
        // Leaves the screen before opening it again, so the switch states below are loaded by a
        // new instance.
        mKiosk.back(controller);

        SettingsActivity again = mKiosk.open(R.id.right_menu_settings_button, SettingsActivity.class).get();
        for (int i = 0; i < SWITCHES.length; i++) {
            // Each switch reopened must show the value that was stored before the screen was left.
            assertEquals(after[i], ((android.widget.Switch) again.findViewById(SWITCHES[i])).isChecked());
        }
    }

    @Test
    public void theSliderAsksThenDeletesTheEditionsOverTheNewLimit() throws Exception {
        mKiosk = new KioskMenu();
        // A page-1 folder for each of the first three covers makes three editions count as on
        // disk.
        for (Cover cover : DatabaseHelper.getCovers().subList(0, 3)) {
            assertTrue(new File(FileHelper.getPathToPage(cover.mEditionId, 1)).mkdirs());
        }
        SettingsActivity settings = mKiosk.open(R.id.right_menu_settings_button, SettingsActivity.class).get();
        SnappingSeekBar slider = (SnappingSeekBar) settings.findViewById(R.id.settings_fragment_editions_count_seek_bar);
        SeekBar seekBar = (SeekBar) slider.getChildAt(0);
        // The progress change is wrapped in start and stop tracking, as a drag would be; the
        // warning dialog is checked only after the stop call.
        slider.onStartTrackingTouch(seekBar);
        // Progress 20 ends as seek bar index 0, which the last assertion checks.
        seekBar.setProgress(20);
        slider.onStopTrackingTouch(seekBar);

        Dialog dialog = ShadowDialog.getLatestDialog();
        // Three editions are on disk and the new limit keeps one, so 3 - 1 = 2 are reported.
        assertEquals("2 edition(s) over the new limit will be deleted.",
                ((TextView) dialog.findViewById(R.id.custom_alert_dialog_message)).getText().toString());
        dialog.findViewById(R.id.custom_alert_dialog_positive_button).performClick();
        // The test waits for the deletion to finish before it checks the count and the stored
        // index.
        TestApp.waitUntil(() -> FileHelper.getAmountOfEditionsOnDisk() == 1);
        assertEquals(1, FileHelper.getAmountOfEditionsOnDisk());
        assertEquals(0, PreferencesHelper.getEditionsCountSeekbarIndex());
    }
}
