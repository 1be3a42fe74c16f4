/*
 * Stateless static helpers used around the app. Several read from the application singleton
 * (resources, configuration, package manager), others from branding values. Date and price helpers
 * turn bad input into InvalidObjectException, so callers handle one checked type, and the browser
 * helpers open a link either in another app or in a full-screen dialog.
 */
package com.zaltafen.pmx_client.utils;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.exceptions.FileNameExtractionException;
import com.zaltafen.pmx_client.models.AbstractDataObject;
import com.zaltafen.pmx_client.models.profile.Category;
import com.zaltafen.pmx_client.models.profile.SubscriptionType;

import java.io.InvalidObjectException;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Currency;
import java.util.Date;
import java.util.List;

/**
 * Small helpers of the app: background tasks, screen, dates, prices, browser and store links.
 */
public class Utils {

    private static final String LOG_TAG = Utils.class.getSimpleName();
    private static final String GOOGLE_STORE_URL = "https://play.google.com/store/apps/details?id=";
    /**
     * A long, so multiplying by a day count stays in long arithmetic; e.g. 30 days is
     * 2,592,000,000 ms, above the int maximum.
     */
    private static final long DAY_IN_MILLIS = 24L * 60 * 60 * 1000;

    /* =============================================================== *
    *                              TASKS
    * =============================================================== */

    /**
     * Runs the task on the thread pool, so tasks run in parallel rather than one after another.
     */
    @SafeVarargs
    public static <Params> void executeBackgroundTask(AsyncTask<Params, ?, ?> task, Params... params) {
        // The task must not have been started before; executeOnExecutor throws
        // IllegalStateException on a second start.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    /* =============================================================== *
    *                             OBJECTS
    * =============================================================== */

    public static boolean equals(Object first, Object second) {
        // Two nulls are equal, null and non-null are not; otherwise first's equals decides.
        return first == null ? second == null : first.equals(second);
    }

    public static boolean isCollectionEmpty(Collection<?> collection) {
        // Null counts as empty.
        return collection == null || collection.isEmpty();
    }

    /**
     * Sorts the list in place and returns it.
     */
    public static <T extends AbstractDataObject> List<T> sortById(List<T> list, final boolean ascending) {
        // Long.compare avoids the overflow that subtracting two long ids could give.
        Collections.sort(list, new Comparator<T>() {
            @Override
            public int compare(T first, T second) {
                int result = Long.compare(first.getId(), second.getId());
                // Negation flips the order; e.g. ids 3 and 7 compare as negative, so descending
                // puts 7 first.
                return ascending ? result : -result;
            }
        });
        return list;
    }

    /**
     * Virtual categories (all editions, filter results) have ids up to 0; real ones from the
     * server are positive.
     */
    public static boolean isVirtualCategoriesOnly(List<Category> categories) {
        // An empty list counts as virtual only, since the loop finds no id above CATEGORY_ID_ALL.
        for (Category category : categories) {
            if (category.mId > Category.CATEGORY_ID_ALL) {
                return false;
            }
        }
        return true;
    }

    /**
     * The last path segment of the URL, without query or fragment.
     */
    public static String extractFileName(String url) throws FileNameExtractionException {
        // A null or empty url is never parsed; e.g. a path ending in /b/page.jpg?v=2 gives
        // page.jpg.
        String fileName = TextUtils.isEmpty(url) ? null : Uri.parse(url).getLastPathSegment();
        if (TextUtils.isEmpty(fileName)) {
            // Callers get a checked exception carrying the url instead of a null name.
            throw new FileNameExtractionException(url);
        }
        return fileName;
    }

    /* =============================================================== *
    *                        DATES AND PRICES
    * =============================================================== */

    /**
     * Midnight of the given day; the month is 0-based as in Calendar.
     */
    public static Date createDate(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        // Clearing zeroes hour, minute, second and millisecond, which set(year, month, day) would
        // otherwise keep from the current time.
        calendar.clear();
        // Out-of-range parts roll over in the default lenient calendar, e.g. month 12 becomes
        // month 0 of the next year.
        calendar.set(year, month, day);
        return calendar.getTime();
    }

    public static String formatDate(Date date) throws InvalidObjectException {
        if (date == null) {
            throw new InvalidObjectException("date is null");
        }
        // Medium style in the default locale, so order and spelling follow the device.
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(date);
    }

    /**
     * E.g. "4.99" and "EUR" give "€4.99" in the device's number format.
     */
    public static String formatPrice(String price, String currencyCode) throws InvalidObjectException {
        try {
            NumberFormat format = NumberFormat.getCurrencyInstance();
            // An unknown or null currency code makes getInstance throw and a non-numeric price
            // makes parseDouble throw; the catch turns either into InvalidObjectException.
            format.setCurrency(Currency.getInstance(currencyCode));
            // parseDouble expects a dot as decimal separator whatever the locale; only the output
            // follows the device locale.
            return format.format(Double.parseDouble(price));
        } catch (Exception e) {
            throw new InvalidObjectException("price " + price + " " + currencyCode + ": " + e);
        }
    }

    public static String formatSubscriptionPurchaseButtonText(SubscriptionType subscriptionType, String priceText) {
        // Fills the resource's two placeholders with the subscription title and the already
        // formatted price.
        return PMXApplication.getInstance().getString(R.string.subscription_button_text, subscriptionType.mTitle, priceText);
    }

    public static long getReviewIntervalInMilliSec() {
        // The branding value is a count of days; e.g. 7 becomes 604,800,000 ms.
        return Branding.getInteger(Branding.REVIEW_INTERVAL) * DAY_IN_MILLIS;
    }

    /* =============================================================== *
    *                             DEVICE
    * =============================================================== */

    public static boolean isDeviceInLandscape() {
        return getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean isDeviceInPortrait() {
        // Any orientation other than landscape, including undefined, counts as portrait.
        return !isDeviceInLandscape();
    }

    /**
     * Phones are screens narrower than 600dp on their shortest side.
     */
    public static boolean isPhoneScreen() {
        // smallestScreenWidthDp does not change on rotation, so the answer is the same in both
        // orientations.
        return getConfiguration().smallestScreenWidthDp < 600;
    }

    private static Configuration getConfiguration() {
        return PMXApplication.getInstance().getResources().getConfiguration();
    }

    public static String tryGetAppVersionName() {
        Context context = PMXApplication.getInstance();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(LOG_TAG, ":: tryGetAppVersionName ::", e);
            // An empty string stands for an unknown version.
            return "";
        }
    }

    public static boolean isMailClientInstalled(Context context) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        // True when at least one activity answers a mailto SENDTO intent.
        return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }

    /* =============================================================== *
    *                        BROWSER AND STORE
    * =============================================================== */

    /**
     * The store page of this app in the store the build is branded for.
     */
    public static String getStoreUrl() {
        String packageName = PMXApplication.getInstance().getPackageName();
        // The package name is appended to the chosen store base.
        return (Branding.isAmazonAppStore() ? ActivityLauncher.AMAZON_MARKET_URL : GOOGLE_STORE_URL) + packageName;
    }

    public static void openExternalBrowser(Context context, String url) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            // No activity for the URL only logs; the user sees no message.
            Log.e(LOG_TAG, ":: openExternalBrowser :: " + url, e);
        }
    }

    /**
     * Shows the page in a full screen web view inside the app; links stay in it, back closes it.
     */
    public static void openInternalBrowser(Context context, String url) {
        WebView webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);

        // The theme makes the dialog fill the screen without a title bar; the web view is its
        // whole content.
        Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(webView);
        dialog.show();
    }
}
