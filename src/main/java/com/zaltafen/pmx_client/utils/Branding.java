/*
 * Holds the app's configuration as one process-wide Properties set, filled from two XML asset
 * files and read through static typed getters keyed by the string constants below. instantiate
 * must run first, because every read or write goes through get or set, which throw
 * IllegalStateException until then. The environment and app store checks are built on those
 * getters. So is the registration URL, which adds the SIM operator and a device hash.
 */
package com.zaltafen.pmx_client.utils;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.models.user.DeviceInformation;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.Properties;

public class Branding {
    private static final String LOG_TAG = Branding.class.getSimpleName();
    private static Branding mInstance;
    /**
     * Shared by every static method and null until instantiate runs, which checkIfInitialized
     * relies on.
     */
    private static Properties mProperties;
    public static final String PROPERTIES_DEFAULT_FILE = "default_branding.xml";
    public static final String PROPERTIES_FILE = "branding.xml";
    public static final String APP_STORE = "app_store";
    public static final String APP_STORE_GOOGLE = "google";
    public static final String APP_STORE_AMAZON = "amazon";
    public static final String SHOP_LOGO_URL = "shop_logo_url";
    public static final String FLURRY_API_KEY = "flurry_api_key";
    public static final String BASE_URL = "base_url";
    public static final String PROFILE_ID = "delivery_profile_id";
    public static final String PROFILE_TOKEN = "delivery_profile_token";
    public static final String ENVIRONMENT = "environment";
    public static final String EXTERNAL_REGISTRATION_ENABLED = "external_registration_enabled";
    public static final String REGISTRATION_ENABLED = "registration_enabled";
    public static final String EXTERNAL_REGISTRATION_ENDPOINT = "external_registration_endpoint";
    public static final String APP_ENVIRONMENT = "app_environment";
    public static final String APP_ENVIRONMENT_DEVELOPMENT = "development";
    public static final String APP_ENVIRONMENT_TESTING = "testing";
    public static final String APP_ENVIRONMENT_STAGING = "staging";
    public static final String APP_ENVIRONMENT_PRODUCTION = "production";
    public static final String VOUCHER_ENABLED = "voucher_enabled";
    public static final String INITIAL_CATEGORY_CHOOSER_ENABLED = "initial_category_chooser_enabled";
    public static final String DEBUG_ENABLED = "debug_enabled";
    public static final String IAP_SINGLE_PURCHASE_ENABLED = "iap_single_purchase_enabled";
    public static final String IAP_SUBSCRIPTION_PURCHASE_ENABLED = "iap_subscription_purchase_enabled";
    public static final String USER_SUBSCRIPTION_VIEW_ENABLED = "active_subscription_view_enabled";
    public static final String SIGNING_ENABLED = "sign_in_enabled";
    public static final String PAYPAL_ENABLED = "paypal_enabled";
    public static final String RESTORE_ENABLED = "restore_enabled";
    public static final String REVIEW_EMAIL_ADDRESS = "review_email";
    public static final String REVIEW_INTERVAL = "review_interval_in_days";
    public static final String IMAGE_GALLERY_ENABLED = "reader_image_gallery_enabled";
    public static final String IMAGE_GALLERY_SWIPABLE_ENABLED = "reader_image_gallery_swipeable_enabled";
    public static final String TEXT_MODE_FONT_SIZE = "text_mode_font_size";
    public static final String PAGE_NUMBERS_ENABLED = "reader_page_numbers_enabled";
    public static final String HOTZONES_HIGHLIGHTING_ENABLED = "reader_hotzone_highlighting_enabled";
    public static final String SELECTABLE_TEXT_MODE_ENABLED = "reader_selectable_text_mode_enabled";
    public static final String SEARCH_ENABLED = "search_enabled";
    public static final String BOOKMARKS_ENABLED = "bookmarks_enabled";
    public static final String HELP_ENABLED = "help_enabled";
    public static final String DELETION_MODE_ENABLED = "deletion_mode_enabled";
    public static final String GCM_SENDER_ID = "gcm_sender_id";
    public static final String SEARCH_HIGHLIGHTING_ENABLED = "reader_search_highlighting_enabled";
    public static final String HTML_CSS_TEMPLATE = "html_css_template";
    public static final String FILTER_MENU_ENABLED = "filter_menu_enabled";
    public static final String APP_ORIENTATION_PORTRAIT_ENABLED = "app_orientation_portrait_enabled";
    public static final String APP_ORIENTATION_LANDSCAPE_ENABLED = "app_orientation_landscape_enabled";
    public static final String READER_ORIENTATION_PORTRAIT_ENABLED = "reader_orientation_portrait_enabled";
    public static final String READER_ORIENTATION_LANDSCAPE_ENABLED = "reader_orientation_landscape_enabled";
    public static final String KIOSK_HEADER_MOVEMENT_ENABLED = "kiosk_header_movement_enabled";
    public static final String SHARING_EMAIL_ENABLED = "sharing_email_enabled";
    public static final String SHARING_FACEBOOK_ENABLED = "sharing_facebook_enabled";
    public static final String SHARING_ENABLED = "sharing_enabled";

    /**
     * Loading happens only on the first call; later calls keep the existing values even if given
     * another context. The defaults load first and branding.xml second, so a key present in both
     * takes the branding.xml value, while keys found only in the defaults remain.
     */
    public static void instantiate(final Context pContext) {
        if (mInstance == null) {
            mInstance = new Branding();
            mProperties = new Properties();
            loadProperties(pContext, PROPERTIES_DEFAULT_FILE);
            loadProperties(pContext, PROPERTIES_FILE);
        }
    }

    /**
     * A missing or unreadable file is logged and skipped, leaving whatever was already loaded;
     * without branding.xml only the defaults apply.
     */
    private static void loadProperties(final Context pContext, final String pFilename) {
        try {
            mProperties.loadFromXML(
                pContext.getResources().getAssets().open(pFilename)
            );
        } catch (final IOException e) {
            Log.e(LOG_TAG, pFilename + " could not be loaded...", e);
        }
    }

    /**
     * Both fields are set together in instantiate, so either being null means loading never ran.
     */
    private static void checkIfInitialized() throws IllegalStateException {
        if (mInstance == null || mProperties == null) {
            throw new IllegalStateException("You need to instantiate the Branding" +
                " first - call Branding.instantiate(context)");
        }
    }

    private static String get(final String pBrandingName) {
        checkIfInitialized();

        return mProperties.getProperty(pBrandingName);
    }

    /**
     * Changes the in-memory value, so later reads through any getter see the new value.
     */
    private static void set(final String pBrandingName, final String pBrandingValue) {
        checkIfInitialized();

        mProperties.setProperty(pBrandingName, pBrandingValue);
    }

    /**
     * Unlike get, a missing key yields an empty string instead of null.
     */
    public static String getString(final String pBrandingName) {
        String property = get(pBrandingName);
        if (property == null) {
            property = "";
        }
        return property;
    }

    /**
     * A missing key, or any text other than true in any letter case, reads as false.
     */
    public static Boolean getBoolean(final String pBrandingName) {
        return Boolean.parseBoolean(get(pBrandingName));
    }

    /**
     * There is no fallback: a missing or non-numeric value throws NumberFormatException from the
     * parse.
     */
    public static Integer getInteger(final String pBrandingName) {
        return Integer.parseInt(get(pBrandingName));
    }

    public static Long getLong(final String pBrandingName) {
        return Long.parseLong(get(pBrandingName));
    }

    public static Float getFloat(final String pBrandingName) {
        return Float.parseFloat(get(pBrandingName));
    }

    public static Integer getColor(final String pBrandingName) {
        return Color.parseColor(get(pBrandingName));
    }

    public static Integer getVisibilityForBoolean(final String pBrandingName) {
        return Boolean.parseBoolean(get(pBrandingName)) ? View.VISIBLE : View.GONE;
    }

    /**
     * Every name is read, since &= does not short-circuit, and all must be true for VISIBLE. With
     * no names the result is VISIBLE. For example, one key set to true and another set to false
     * gives GONE.
     */
    public static Integer getVisibilityForBooleanAnd(final String... pBrandingNames) {
        boolean visible = true;
        for (String brandingName : pBrandingNames) {
            visible &= Boolean.parseBoolean(get(brandingName));
        }
        return visible ? View.VISIBLE : View.GONE;
    }

    public static void setBoolean(final String pBrandingName, final boolean pBrandingValue) {
        set(pBrandingName, String.valueOf(pBrandingValue));
    }

    public static void setString(final String pBrandingName, final String pBrandingValue) {
        set(pBrandingName, pBrandingValue);
    }

    /**
     * Expects app_store to be present: get returns null for a missing key, and calling equals on
     * null throws NullPointerException.
     */
    public static boolean isAmazonAppStore() {
        return get(APP_STORE).equals(Branding.APP_STORE_AMAZON);
    }

    public static boolean isGoogleAppStore() {
        return get(APP_STORE).equals(Branding.APP_STORE_GOOGLE);
    }

    public static String getFlurryKey() {
        String flurryKey = get(FLURRY_API_KEY);
        // TextUtils.isEmpty covers both a missing key and an empty value, so either case gets the
        // fixed fallback key.
        if (TextUtils.isEmpty(flurryKey)) {
            flurryKey = "123";
        }
        return flurryKey;
    }

    public static boolean isDebug() {
        return getBoolean(Branding.DEBUG_ENABLED);
    }

    /**
     * Testing counts as development here, and isDebugLoggingEnabled also adds staging. getString
     * maps a missing key to an empty string, so an unset environment makes every environment check
     * false.
     */
    public static boolean isDevelopmentApp() {
        return getString(APP_ENVIRONMENT).equals(APP_ENVIRONMENT_DEVELOPMENT) || getString(APP_ENVIRONMENT).equals(APP_ENVIRONMENT_TESTING);
    }

    public static boolean isTestingApp() {
        return getString(APP_ENVIRONMENT).equals(APP_ENVIRONMENT_TESTING);
    }

    public static boolean isDebugLoggingEnabled() {
        return getString(APP_ENVIRONMENT).equals(APP_ENVIRONMENT_DEVELOPMENT)
                || getString(APP_ENVIRONMENT).equals(APP_ENVIRONMENT_STAGING)
                || getString(APP_ENVIRONMENT).equals(APP_ENVIRONMENT_TESTING);
    }

    public static boolean isStagingApp() {
        return getString(APP_ENVIRONMENT).equals(APP_ENVIRONMENT_STAGING);
    }

    public static boolean isProductionApp() {
        return getString(APP_ENVIRONMENT).equals(APP_ENVIRONMENT_PRODUCTION);
    }

    public static boolean isInAppPurchaseEnabled() {
        return Branding.getBoolean(IAP_SINGLE_PURCHASE_ENABLED) || Branding.getBoolean(IAP_SUBSCRIPTION_PURCHASE_ENABLED);
    }

    public static boolean shouldShowSubscriptionButton() {
        return Branding.getBoolean(IAP_SUBSCRIPTION_PURCHASE_ENABLED) || Branding.getBoolean(USER_SUBSCRIPTION_VIEW_ENABLED);
    }

    /**
     * Both values are added with appendQueryParameter, which encodes them and keeps any query
     * already present in the configured endpoint.
     */
    public static String getExternalRegistrationEndpointUrl() {
        final String endpointUrl = getString(EXTERNAL_REGISTRATION_ENDPOINT);
        final Uri.Builder uriBuilder = Uri.parse(endpointUrl).buildUpon();
        uriBuilder.appendQueryParameter("voucher", getSimOperator());
        uriBuilder.appendQueryParameter("deviceHash", getDeviceHash());
        return uriBuilder.build().toString();
    }

    private static String getSimOperator() {
        // Reads through the application instance, not through the context given to instantiate.
        final TelephonyManager telephonyManager = (TelephonyManager) PMXApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getSimOperator();
    }

    private static String getDeviceHash() {
        // A generated hash is not stored, so while the device id stays empty each call produces a
        // different value.
        String deviceId = DeviceInformation.getDeviceId();
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = tryToCreateMD5Hash();
        }
        return deviceId;
    }

    private static String tryToCreateMD5Hash() {
        // The seed joins the current time in milliseconds with a random string. If the MD5 digest
        // cannot be obtained, the seed itself is returned unhashed.
        String md5 = System.currentTimeMillis() + new RandomStringGenerator(25).nextString();
        try {
            final MessageDigest digest = MessageDigest.getInstance("MD5");
            // MD5 yields 16 bytes, which convertByteToHex turns into 32 hex characters.
            md5 = convertByteToHex(digest.digest(md5.getBytes()));
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: tryToCreateMD5Hash ::", e);
        }
        return md5;
    }

    private static String convertByteToHex(final byte[] byteData) {
        final StringBuilder hexString = new StringBuilder();
        for (int i = 0; i < byteData.length; i++) {
            // Adding 0x100 forces three hex digits, and substring(1) drops the leading 1, keeping
            // a zero-padded pair. Byte 0x0A gives 266, "10a", then "0a"; byte -1 masks to 255,
            // giving 511, "1ff", then "ff".
            hexString.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16).substring(1));
        }
        return hexString.toString();
    }
}
