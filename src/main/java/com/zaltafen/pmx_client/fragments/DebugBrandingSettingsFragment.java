/*
 * A debug preference screen that shows Branding boolean flags as checkboxes and writes changes
 * back to Branding. onCreate loads the preference XML, then initPreferences pairs each
 * string-resource preference key with a Branding key. For each pair it sets the checkbox from
 * Branding.getBoolean and registers this fragment as the click listener. On a click,
 * onPreferenceClick finds the matching resource key and stores the checkbox's new state with
 * Branding.setBoolean. The key pairs are written out twice, once in initPreferences and once in
 * onPreferenceClick, so adding or renaming a flag means changing both lists, or the box either
 * shows the wrong value or never saves.
 */
package com.zaltafen.pmx_client.fragments;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.utils.Branding;

public class DebugBrandingSettingsFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This must run before initPreferences, because findPreference only finds preferences
        // already loaded from this XML.
        addPreferencesFromResource(R.xml.debug_branding_settings);

        initPreferences();
    }

    private void initPreferences() {
        // Branding key names do not always follow the resource names (the left menu key maps to
        // filter_menu_enabled, the signing key to sign_in_enabled), so each pair is spelled out
        // rather than derived.
        initPreference(R.string.debug_bookmarks_enabled_key, "bookmarks_enabled");

        initPreference(R.string.debug_help_enabled_key, "help_enabled");

        initPreference(R.string.debug_deletion_mode_enabled_key, "deletion_mode_enabled");

        initPreference(R.string.debug_paypal_enabled_key, "paypal_enabled");
        initPreference(R.string.debug_registration_enabled_key, "registration_enabled");

        initPreference(R.string.debug_search_enabled_key, "search_enabled");

        initPreference(R.string.debug_sharing_enabled_key, "sharing_enabled");

        initPreference(R.string.debug_signing_enabled_key, "sign_in_enabled");

        initPreference(R.string.debug_voucher_enabled_key, "voucher_enabled");

        initPreference(R.string.debug_hotzone_highlighting_enabled_key, "reader_hotzone_highlighting_enabled");
        initPreference(R.string.debug_image_gallery_enabled_key, "reader_image_gallery_enabled");

        initPreference(R.string.debug_left_menu_enabled_key, "filter_menu_enabled");

        initPreference(R.string.debug_page_numbers_enabled_key, "reader_page_numbers_enabled");

        initPreference(R.string.debug_sharing_email_enabled_key, "sharing_email_enabled");
        initPreference(R.string.debug_sharing_facebook_enabled_key, "sharing_facebook_enabled");

        initPreference(R.string.debug_user_subscriptions_enabled_key, "active_subscription_view_enabled");

        initPreference(R.string.debug_reader_orientation_landscape_enabled_key, "reader_orientation_landscape_enabled");
        initPreference(R.string.debug_reader_orientation_portrait_enabled_key, "reader_orientation_portrait_enabled");

        initPreference(R.string.debug_selectable_text_mode_enabled_key, "reader_selectable_text_mode_enabled");
        initPreference(R.string.debug_swipeable_image_gallery_enabled_key, "reader_image_gallery_swipeable_enabled");
        initPreference(R.string.debug_search_highlighting_enabled_key, "reader_search_highlighting_enabled");

        initPreference(R.string.debug_initial_category_chooser_enabled_key, "initial_category_chooser_enabled");
    }

    /**
     * If the XML has no preference with this key, findPreference returns null and the flag is
     * skipped without error. A preference of another type would fail the CheckBoxPreference cast.
     */
    private void initPreference(int resId, String brandingKey) {
        String key = getString(resId);
        CheckBoxPreference pref = (CheckBoxPreference) findPreference(key);
        if (null != pref) {
            pref.setOnPreferenceClickListener(this);
            // The box starts from the Branding value, not from whatever value the preference
            // itself last stored.
            pref.setChecked(Branding.getBoolean(brandingKey));
        }
    }

    /**
     * Preference.performClick toggles a checkbox before it calls this listener, so isChecked
     * already holds the new state the user chose.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        // The cast holds because initPreference only registers this listener on CheckBoxPreference
        // instances.
        boolean isChecked = ((CheckBoxPreference) preference).isChecked();
        // Keys are compared as resolved strings, and the first match wins. A key that matches
        // nothing writes no Branding value.
        if (keyEquals(preference, R.string.debug_bookmarks_enabled_key)) {
            setBranding("bookmarks_enabled", isChecked);

        } else if (keyEquals(preference,R.string.debug_help_enabled_key)) {
            setBranding("help_enabled", isChecked);

        } else if (keyEquals(preference, R.string.debug_deletion_mode_enabled_key)) {
            setBranding("deletion_mode_enabled", isChecked);

        } else if (keyEquals(preference,R.string.debug_paypal_enabled_key)) {
            setBranding("paypal_enabled", isChecked);

        } else if (keyEquals(preference,R.string.debug_registration_enabled_key)) {
            setBranding("registration_enabled", isChecked);

        } else if (keyEquals(preference,R.string.debug_search_enabled_key)) {
            setBranding("search_enabled", isChecked);

        } else if (keyEquals(preference,R.string.debug_sharing_enabled_key)) {
            setBranding("sharing_enabled", isChecked);

        } else if (keyEquals(preference,R.string.debug_signing_enabled_key)) {
            setBranding("sign_in_enabled", isChecked);

        } else if (keyEquals(preference,R.string.debug_voucher_enabled_key)) {
            setBranding("voucher_enabled", isChecked);

        } else if (keyEquals(preference,R.string.debug_hotzone_highlighting_enabled_key)) {
            setBranding("reader_hotzone_highlighting_enabled", isChecked);

        } else if (keyEquals(preference,R.string.debug_image_gallery_enabled_key)) {
            setBranding("reader_image_gallery_enabled", isChecked);

        } else if (keyEquals(preference,R.string.debug_left_menu_enabled_key)) {
            setBranding("filter_menu_enabled", isChecked);

        } else if (keyEquals(preference,R.string.debug_page_numbers_enabled_key)) {
            setBranding("reader_page_numbers_enabled", isChecked);

        } else if (keyEquals(preference,R.string.debug_sharing_email_enabled_key)) {
            setBranding("sharing_email_enabled", isChecked);

        } else if (keyEquals(preference,R.string.debug_sharing_facebook_enabled_key)) {
            setBranding("sharing_facebook_enabled", isChecked);

        } else if (keyEquals(preference,R.string.debug_user_subscriptions_enabled_key)) {
            setBranding("active_subscription_view_enabled", isChecked);

        } else if (keyEquals(preference,R.string.debug_reader_orientation_landscape_enabled_key)) {
            setBranding("reader_orientation_landscape_enabled", isChecked);

        } else if (keyEquals(preference,R.string.debug_reader_orientation_portrait_enabled_key)) {
            setBranding("reader_orientation_portrait_enabled", isChecked);

        } else if (keyEquals(preference,R.string.debug_selectable_text_mode_enabled_key)) {
            setBranding("reader_selectable_text_mode_enabled", isChecked);

        } else if (keyEquals(preference,R.string.debug_swipeable_image_gallery_enabled_key)) {
            setBranding("reader_image_gallery_swipeable_enabled", isChecked);

        } else if (keyEquals(preference,R.string.debug_search_highlighting_enabled_key)) {
            setBranding("reader_search_highlighting_enabled", isChecked);

        } else if (keyEquals(preference,R.string.debug_initial_category_chooser_enabled_key)) {
            setBranding("initial_category_chooser_enabled", isChecked);
        }

        // Returning false reports the click as not consumed, so the framework's default click
        // handling still runs after the Branding write.
        return false;
    }

    private void setBranding(String key, boolean isChecked) {
        Branding.setBoolean(key, isChecked);
    }

    /**
     * A preference without a key never matches, which avoids calling equals on null.
     */
    private boolean keyEquals(Preference preference, int resId) {
        String key = preference.getKey();
        return null != key && key.equals(getString(resId));
    }
}
