/*
 * Sends analytics events to the Flurry SDK, attaching a shared set of basis parameters to each
 * one. Reader and widget events also carry parameters for the edition, page and widget. The
 * logging helpers funnel into the logEvent overloads, logTimedEvent or endTimedEvent. Each of
 * these writes a debug line, calls FlurryAgent and pushes a summary onto a static stack that
 * getEventLogAsString later renders as text. logCatchError is the exception: it reports straight
 * to FlurryAgent.onError. Composite values such as edition ids, page labels and sale types are
 * pipe-separated strings built by concatenateValueParams, and timed events opened by logTimedEvent
 * stay open until endTimedEvent is called with the same name.
 */
package com.zaltafen.pmx_client.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.provider.Settings;

import com.flurry.android.FlurryAgent;
import com.google.gson.Gson;
import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.models.edition.Edition;
import com.zaltafen.pmx_client.models.edition.Widget;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.models.profile.SubscriptionType;
import com.zaltafen.server.communication.tools.DebugLogger;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class FlurryHelper {

    private final static String LOG_TAG = FlurryHelper.class.getSimpleName();

    /**
     * Parameter keys sent with events. Several of their values are pipe-joined composites; for
     * example, editionId carries app name, edition name and id.
     */
    public final static String KEY_BUNDLE_IDENTIFIER = "bundleIdentifier";
    public final static String KEY_ORIENTATION = "orientation";
    public final static String KEY_CLIENT_VERSION = "clientVersion";
    public final static String KEY_EDITION_ID = "editionId";
    public final static String KEY_PAGE_NUMBER = "pageNumber";
    public final static String KEY_IS_PREVIEW = "isPreview";
    public final static String KEY_USER_DEVICE_TOKEN = "userDeviceToken";
    /**
     * The widget id is sent under the key resourceId, and getWidgetParams uses this constant for
     * it.
     */
    public final static String KEY_WIDGET_ID = "resourceId";
    public final static String KEY_WIDGET_TYPE = "widgetType";
    public final static String KEY_IAB_RECEIPT = "inAppBillingReceipt";
    public final static String KEY_SALE_TYPE = "saleType";
    public final static String KEY_UNIQUE_READER = "uniqueReader";
    public final static String KEY_FROM_WHERE = "fromWhere";
    public final static String KEY_PROMOTION_ELEMENT_ID_LOCAL_TIME = "elementIdLocalTime";
    public final static String KEY_PROMOTION_ELEMENT_ID_UTC_TIME = "elementIdUtcTime";
    public final static String KEY_LOCAL_TIME = "localTime";
    public final static String KEY_UTC_TIME = "utcTime";

    /**
     * Only these two orientation values are ever sent, because getBasisParams maps every
     * configuration other than portrait to Landscape.
     */
    private final static String ORIENTATION_PORTRAIT = "Portrait";
    private final static String ORIENTATION_LANDSCAPE = "Landscape";

    public static final String VALUE_READER = "reader";
    public static final String VALUE_KIOSK = "kiosk";
    public static final String VALUE_SEARCH = "search";
    public static final String VALUE_NAVIGATION = "navigation";

    public static final String VALUE_TOOLBAR_ICON = "toolbarIcon";
    public static final String VALUE_JUMP_TO_PAYMENT_BUTTON = "jumpToPaymentButton";

    public static final String VALUE_PAGE = "page";
    public static final String VALUE_PAGE_SLIDE = "pageSlide";

    // General App
    public static final String EVENT_OPEN_APPLICATION = "open_application";

    // Kiosk Tap Events
    public static final String EVENT_KIOSK_TAP_PROMOTION = "kiosk_tap_promotion";

    // payment
    public final static String EVENT_PAYMENT_PURCHASE_SUBSCRIPTION = "tap_subscription";
    public final static String EVENT_PAYMENT_SUBSCRIPTION_SUCCESS = "transaction_subscription_complete";
    public final static String EVENT_PAYMENT_PURCHASE_EDITION = "tap_purchase";
    public final static String EVENT_PAYMENT_PURCHASE_SUCCESS = "transaction_purchase_complete";

    // reader layer events
    public static final String EVENT_READER_SHOW_BOOKMARKS = "reader_show_bookmarks";
    public static final String EVENT_READER_SET_BOOKMARK = "reader_set_bookmarks";
    public static final String EVENT_READER_SHOW_PAGES = "reader_show_pages";
    public static final String EVENT_READER_SHOW_PAGE = "reader_show_page";
    public static final String EVENT_READER_SHOW_HOTZONES = "reader_hotzone_highlight";
    public static final String EVENT_READER_SHOW_SHARING = "reader_show_sharing";
    public static final String EVENT_READER_SHOW_NAVIGATION = "reader_show_navigation";
    public final static String EVENT_OPEN_READER = "edition_open_reader";
    public final static String EVENT_READER_CLOSE_READER = "edition_close_reader";
    public final static String EVENT_READER_OPEN_WIDGET = "reader_open_widget";
    /**
     * Completed with a suffix to form the event name: image, text, pagelink, weblink, or a video
     * or audio widget's type string. For example, the image suffix gives reader_open_image.
     */
    public final static String EVENT_READER_OPEN_PREFIX = "reader_open_";
    public final static String EVENT_READER_SHOW_IMAGE_GALLERY = "reader_show_image_gallery";

    public final static String EVENT_READER_EDITION_DOWNLOAD_STARTED = "edition_download";
    public final static String EVENT_READER_EDITION_DOWNLOAD_FINISHED = "edition_download_complete";
    public static final String EVENT_READER_SHOW_PAYMENT_PAGE = "reader_show_paymentpage";

    // kiosk layer events
    public static final String EVENT_KIOSK_SHOW_VOUCHER_CODE = "kiosk_layer_voucher_code";
    public static final String EVENT_KIOSK_SHOW_RESTORE = "kiosk_layer_restore";
    public static final String EVENT_KIOSK_SHOW_EDITION_INFO = "kiosk_show_edition_info";
    public static final String EVENT_KIOSK_SHOW_IMPRINT = "kiosk_layer_terms";
    public final static String EVENT_KIOSK_SHOW_SETTINGS = "kiosk_layer_settings";
    public static final String EVENT_KIOSK_SHOW_FILTER_PURCHASED_EDITIONS = "kiosk_show_filter_purchased_editions";
    public static final String EVENT_KIOSK_SHOW_FILTER_DOWNLOADED_EDITIONS = "kiosk_show_filter_downloaded_editions";
    public static final String EVENT_KIOSK_SHOW_FILTER_NAVIGATION = "kiosk_show_filter_navigation";
    public static final String EVENT_KIOSK_SHOW_FILTER_CATEGORIES = "kiosk_show_filter_categories";
    public static final String EVENT_KIOSK_SHOW_FILTER_BOOKMARKS = "kiosk_show_filter_bookmarks";
    public static final String EVENT_KIOSK_SHOW_FILTER_ALL_EDITIONS = "kiosk_show_filter_all_editions";

    public static final String EVENT_KIOSK_SHOW_REGISTER = "kiosk_layer_register";
    public static final String EVENT_KIOSK_SHOW_LOGIN = "kiosk_layer_login";
    public static final String EVENT_KIOSK_SHOW_USER_NAVIGATION = "kiosk_show_user_navigation";
    public static final String EVENT_KIOSK_SHOW_SHARING = "kiosk_layer_sharing";
    public static final String EVENT_KIOSK_SHOW_SUBSCRIPTIONS = "kiosk_layer_subscriptions";


    // login
    public final static String EVENT_LOGIN = "tap_login";
    public final static String EVENT_SEND_VOUCHER_CODE = "enter_voucher_code";
    public final static String EVENT_VOUCHER_SUCCESS = "transaction_voucher_code_complete";

    // share
    public final static String EVENT_SHARE_ALL = "share_all";
    public final static String EVENT_SHARE_EMAIL = "share_email";
    public final static String EVENT_SHARE_FACEBOOK = "share_facebook";

    // help
    public final static String EVENT_SHOW_HELP = "show_help";

    // search
    public final static String EVENT_SHOW_SEARCH = "show_search";
    public final static String EVENT_SEARCH_RESULT_STARTED_DOWNLOAD = "search_result_started_download";


    // last logged events, kept for the event log
    private static LimitedStack<String> mEventStack = new LimitedStack<String>(10);

    /**
     * Sends the event with only the basis parameters, and the stack entry holds just the event
     * name.
     */
    public static void logEvent(String eventName) {
        DebugLogger.d(":: logEvent :: " + eventName);
        FlurryAgent.logEvent(eventName, getBasisParams());
        mEventStack.push(":: logEvent :: " + eventName);
    }

    /**
     * Parameters attached to every event. A new map is built per call because orientation and the
     * public user id can change between events.
     */
    private static Map<String, String> getBasisParams() {
        Map<String, String> basisParams = new HashMap<String, String>();
        Context context = PMXApplication.getInstance();
        String clientVersion = Utils.tryGetAppVersionName();
        int displayOrientation = context.getResources().getConfiguration().orientation;
        // Any orientation value other than ORIENTATION_PORTRAIT, including an undefined one, is
        // reported as Landscape.
        String orientation = (displayOrientation == Configuration.ORIENTATION_PORTRAIT) ? ORIENTATION_PORTRAIT : ORIENTATION_LANDSCAPE;

        // The package name joined with the branded delivery_profile_id, giving
        // packageName|profileId.
        basisParams.put(KEY_BUNDLE_IDENTIFIER, concatenateValueParams(context.getPackageName(), Branding.getString("delivery_profile_id")));
        basisParams.put(KEY_CLIENT_VERSION, clientVersion);
        // Joins the public user id, or "unknown" when it is empty, with the device ANDROID_ID, for
        // example "unknown|9774d56d682e549c". The auth token is a credential and is not sent.
        basisParams.put(KEY_USER_DEVICE_TOKEN, concatenateValueParams(getPublicUserId(), Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)));
        basisParams.put(KEY_ORIENTATION, orientation);

        return basisParams;
    }

    private static String getPublicUserId() {
        String publicUserId = PreferencesHelper.getPublicUserId();
        // A missing id is sent as the literal "unknown" rather than an empty field.
        publicUserId = (publicUserId.isEmpty()) ? "unknown" : publicUserId;
        return publicUserId;
    }


    /**
     * The caller's map is changed in place: the basis parameters are added to it and overwrite any
     * caller entries with the same keys, such as orientation. The debug line shows params before
     * that merge. params must not be null, or putAll throws NullPointerException.
     */
    public static void logEvent(String eventName, Map<String, String> params) {
        DebugLogger.d(":: logEvent :: " + eventName + ": params=" + new Gson().toJson(params));
        params.putAll(getBasisParams());
        FlurryAgent.logEvent(eventName, params);
        // Only the name goes onto the stack here, whereas logTimedEvent also records the merged
        // parameters.
        mEventStack.push(":: logEvent :: " + eventName);
    }

    /**
     * Starts a Flurry timed event (the third argument is true) that stays open until endTimedEvent
     * gets the same name. Like logEvent, it merges the basis parameters into the caller's map.
     */
    public static void logTimedEvent(String eventName, Map<String, String> params) {
        DebugLogger.d(":: logTimedEvent :: " + eventName + ": params=" + new Gson().toJson(params));
        params.putAll(getBasisParams());
        FlurryAgent.logEvent(eventName, params, true);
        // This JSON is taken after the merge, so the stack entry includes the basis keys while the
        // debug line above does not.
        mEventStack.push(":: logTimedEvent :: " + eventName + ": params=" + new Gson().toJson(params));
    }

    /**
     * Uses a fresh map, so the in-place merge done by logEvent never touches a caller's data.
     */
    public static void logEvent(String eventName, String fromWhere) {
        Map<String, String> params = new HashMap<String, String>();
        params.put(KEY_FROM_WHERE, fromWhere);
        logEvent(eventName, params);
    }

    /**
     * Appends every argument followed by "|", and null arguments become "null". For ("App", "Mag",
     * 42L) the builder holds "App|Mag|42|", and deleteCharAt then drops the trailing pipe. At
     * least one argument is required: with none the length is zero and deleteCharAt(-1) throws
     * StringIndexOutOfBoundsException. The 1000 is only the initial capacity.
     */
    private static String concatenateValueParams(Object... params) {
        StringBuilder value = new StringBuilder(1000);
        for (Object param : params) {
            value.append(param).append("|");
        }
        value.deleteCharAt(value.length() - 1);
        return value.toString();
    }

    /**
     * Reports a handled exception through FlurryAgent.onError with a prefixed message. It writes
     * no debug line and adds nothing to the event stack.
     */
    public static void logCatchError(String eventName, String methodName, String message, Exception e) {
        FlurryAgent.onError(eventName, "Caught Exception (no app crash) :: " + message, e);
    }

    /**
     * Closes a timed event opened by logTimedEvent, so the name must match the one used there.
     */
    public static void endTimedEvent(String eventName) {
        DebugLogger.d(":: endTimedEvent :: " + eventName);
        FlurryAgent.endTimedEvent(eventName);
        mEventStack.push(":: endTimedEvent :: " + eventName);
    }

    public static void logReaderEvent(String eventName, Edition edition) {
        logEvent(eventName, getReaderParams(edition));
    }

    private static Map<String, String> getReaderParams(Edition edition) {
        Map<String, String> params = new HashMap<String, String>();
        // A null edition yields an empty map, so the event still goes out, carrying only the basis
        // parameters.
        if (edition != null) {
            params.put(KEY_EDITION_ID, getEditionIdStringValue(edition));
            params.put(KEY_PAGE_NUMBER, getPageNumberStringValue(edition));
            // The preview flag is sent as the text "true" or "false".
            params.put(KEY_IS_PREVIEW, String.valueOf(edition.mIsPreview));
        }
        return params;
    }

    public static String getEditionIdStringValue(Edition edition) {
        return getEditionIdStringValue(edition.mName, edition.mId);
    }

    public static String getEditionIdStringValue(Cover cover) {
        return getEditionIdStringValue(cover.mTitle, cover.mEditionId);
    }

    /**
     * Produces app name|edition name|id, for example "MyApp|Spring Issue|42". The Edition and
     * Cover overloads feed their own name and id fields into it.
     */
    public static String getEditionIdStringValue(String editionName, long editionId) {
        return concatenateValueParams(getAppName(), editionName, editionId);
    }

    /**
     * Read from the app_name string resource on every call, through the application instance.
     */
    private static String getAppName() {
        return PMXApplication.getInstance().getString(R.string.app_name);
    }

    public static String getPageNumberStringValue(Edition edition) {
        return getPageNumberStringValue(edition.mName, edition.mId, edition.getCurrentPageIndex(-2));
    }

    /**
     * Turns the zero-based pageIndex into a one-based label. Index 4 of edition 42 gives
     * "MyApp|Spring Issue|42|Seite 5".
     */
    public static String getPageNumberStringValue(String editionName, long editionId, int pageIndex) {
        return concatenateValueParams(getAppName(), editionName, editionId, "Seite " + (pageIndex + 1));
    }

    /**
     * fromWhere is put after getWidgetParams, so it sits beside the edition, page, preview and
     * resourceId keys.
     */
    public static void logOpenImageEvent(String fromWhere, Edition edition, long widgetId) {
        Map<String, String> params = getWidgetParams(edition, widgetId);
        params.put(KEY_FROM_WHERE, fromWhere);
        logEvent(FlurryHelper.EVENT_READER_OPEN_PREFIX + "image", params);
    }

    /**
     * Same as the image variant, with event reader_open_text and no fromWhere key.
     */
    public static void logOpenTextEvent(Edition edition, long widgetId) {
        Map<String, String> params = getWidgetParams(edition, widgetId);
        logEvent(FlurryHelper.EVENT_READER_OPEN_PREFIX + "text", params);
    }

    public static void logWidgetEvent(String eventName, Edition edition, long widgetId) {
        logEvent(eventName, getWidgetParams(edition, widgetId));
    }

    /**
     * Builds on getReaderParams, so with a null edition only resourceId is set. The map is new
     * each time, which lets callers add their own keys.
     */
    public static Map<String, String> getWidgetParams(Edition edition, long widgetId) {
        Map<String, String> params = getReaderParams(edition);
        params.put(KEY_WIDGET_ID, String.valueOf(widgetId));
        return params;
    }

    /**
     * Picks the event name from the widget type. PAGE becomes reader_open_pagelink, and the URL
     * types go through logUrlWidgetEvent. VIDEO and AUDIO use reader_open_ plus the type string.
     * Any other type is sent as reader_open_widget with a widgetType parameter. If getType returns
     * null, the switch throws NullPointerException.
     */
    public static void logWidgetEvent(Edition edition, Widget widget) {
        switch (widget.getType()) {
            case PAGE:
                logWidgetEvent(EVENT_READER_OPEN_PREFIX + "pagelink", edition, widget.mId);
                break;
            case URL_EXTERN:
            case URL_INTERN:
                logUrlWidgetEvent(edition, widget);
                break;
            case VIDEO:
            case AUDIO:
                logWidgetEvent(EVENT_READER_OPEN_PREFIX + widget.getTypeAsString(), edition, widget.mId);
                break;
            default:
                logTypedWidgetEvent(EVENT_READER_OPEN_WIDGET, edition, widget);
        }
    }

    private static void logUrlWidgetEvent(Edition edition, Widget widget) {
        // URL widgets that show a maps icon are reported as a generic widget event with widgetType
        // maps instead of reader_open_weblink.
        if (widget.hasMapsIcon()) {
            logMapsWidgetEvent(edition, widget);
        } else {
            logWidgetEvent(EVENT_READER_OPEN_PREFIX + "weblink", edition, widget.mId);
        }
    }

    private static void logMapsWidgetEvent(Edition edition, Widget widget) {
        Map<String, String> params = getWidgetParams(edition, widget.mId);
        params.put(KEY_WIDGET_TYPE, "maps");
        logEvent(EVENT_READER_OPEN_WIDGET, params);
    }

    /**
     * Adds widgetType from getTypeAsString on top of the edition, page, preview and resourceId
     * keys.
     */
    public static void logTypedWidgetEvent(String eventName, Edition edition, Widget widget) {
        Map<String, String> params = getWidgetParams(edition, widget.mId);
        params.put(KEY_WIDGET_TYPE, widget.getTypeAsString());
        logEvent(eventName, params);
    }

    public static void logReaderEvent(String eventName, Cover cover) {
        logEvent(eventName, getReaderParams(cover));
    }

    public static Map<String, String> getReaderParams(Cover cover) {
        Map<String, String> params = new HashMap<String, String>();
        // A Cover supplies only the edition id: there is no page or preview flag, and a null cover
        // gives an empty map.
        if (cover != null) {
            params.put(KEY_EDITION_ID, getEditionIdStringValue(cover));
        }
        return params;
    }

    /**
     * type must not be null. For example, id 3, title "Yearly" and product ids g1 and a1 give
     * "3|Yearly|googleId:g1|amazonSku:a1".
     */
    public static void logPurchaseSubscriptionEvent(SubscriptionType type, String fromWhere) {
        Map<String, String> params = new HashMap<String, String>();
        // Format is "id|title|googleId:<product>|amazonSku:<product>".
        params.put(KEY_SALE_TYPE, concatenateValueParams(type.mId, type.mTitle, "googleId:" + type.mGoogleProductId + "|amazonSku:" + type.mAmazonProductId));
        params.put(KEY_FROM_WHERE, fromWhere);
        logEvent(EVENT_PAYMENT_PURCHASE_SUBSCRIPTION, params);
    }

    /**
     * Renders the stack in its iteration order, each entry followed by the platform line
     * separator. An empty stack gives an empty string.
     */
    public static String getEventLogAsString() {
        StringBuilder eventLogString = new StringBuilder();
        String lineSeparator = System.getProperty("line.separator");
        for (String event : mEventStack) {
            eventLogString.append(event);
            eventLogString.append(lineSeparator);
        }
        return eventLogString.toString();
    }

    public static void logReaderEvent(String eventName, Cover cover, String fromWhere) {
        Map<String, String> params = getReaderParams(cover);
        params.put(KEY_FROM_WHERE, fromWhere);
        logEvent(eventName, params);
    }

    public static String getLocalTimeString() {
        return getTimeStringFromCalendar(Calendar.getInstance(Locale.getDefault()));
    }

    /**
     * Copies only year, month, day and hour from the given calendar into a new default-zone
     * calendar, then formats that with a default-zone formatter. The output therefore shows the
     * input calendar's own wall-clock hour. At 14:30 on a device two hours ahead of UTC,
     * getLocalTimeString ends in "14" and getUTCTimeString ends in "12". Minutes fall away under
     * the "yyyy-MM-dd HH" pattern.
     */
    private static String getTimeStringFromCalendar(Calendar calendar) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH");
        Calendar localCal = new GregorianCalendar();
        localCal.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
        localCal.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
        localCal.set(Calendar.DATE, calendar.get(Calendar.DATE));
        localCal.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY));
        return formatter.format(localCal.getTimeInMillis());
    }

    public static String getUTCTimeString() {
        return getTimeStringFromCalendar(Calendar.getInstance(TimeZone.getTimeZone("UTC")));
    }

    /**
     * Both values start with the promotion id. For id 7 each is "7|" followed by the
     * hour-precision timestamp, once in local time and once in UTC.
     */
    public static void logPromotionTappedEvent(long id) {
        Map<String, String> params = new HashMap<String, String>();
        params.put(KEY_PROMOTION_ELEMENT_ID_LOCAL_TIME, concatenateValueParams(id, getLocalTimeString()));
        params.put(KEY_PROMOTION_ELEMENT_ID_UTC_TIME, concatenateValueParams(id, getUTCTimeString()));
        logEvent(FlurryHelper.EVENT_KIOSK_TAP_PROMOTION, params);
    }
}
