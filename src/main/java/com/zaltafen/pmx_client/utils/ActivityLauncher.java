/*
 * Static helpers that build Intents and start screens from any Context: the reader, widget-based
 * screens keyed by a widget id, dialog-style activities that carry a header title and icon text,
 * share and mail choosers, media viewers, the browser and the app store pages. Reader launches go
 * through getReaderIntent, which passes the cover as a JSON string. Dialog launches go through
 * getDialogIntent, which resolves resource ids to strings. Mail launches check for a mail client
 * first and show a toast instead of starting anything when none is found. The class holds no state
 * beyond its constants.
 */
package com.zaltafen.pmx_client.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.URLUtil;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.activities.CategoryChooserActivity;
import com.zaltafen.pmx_client.activities.CoverDescriptionActivity;
import com.zaltafen.pmx_client.activities.ImprintActivity;
import com.zaltafen.pmx_client.activities.LoginActivity;
import com.zaltafen.pmx_client.activities.MainActivity;
import com.zaltafen.pmx_client.activities.ReviewActivity;
import com.zaltafen.pmx_client.activities.SettingsActivity;
import com.zaltafen.pmx_client.activities.SharingActivity;
import com.zaltafen.pmx_client.activities.SubscriptionActivity;
import com.zaltafen.pmx_client.activities.VoucherActivity;
import com.zaltafen.pmx_client.activities.reader.ArticleActivity;
import com.zaltafen.pmx_client.activities.reader.ImageClippingActivity;
import com.zaltafen.pmx_client.activities.reader.ImageGalleryActivity;
import com.zaltafen.pmx_client.activities.reader.ReaderActivity;
import com.zaltafen.pmx_client.activities.reader.WebViewWidgetActivity;
import com.zaltafen.pmx_client.activities.reader.WidgetActivity;
import com.zaltafen.pmx_client.database.AsyncDatabaseHelper;
import com.zaltafen.pmx_client.enums.WidgetType;
import com.zaltafen.pmx_client.exceptions.EditionNotFoundException;
import com.zaltafen.pmx_client.exceptions.PageNotFoundException;
import com.zaltafen.pmx_client.listener.AutomatikInvokerTaskListener;
import com.zaltafen.pmx_client.models.edition.Widget;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.models.search.SearchResult;

public class ActivityLauncher {

    /**
     * The package id is appended directly, so "a.b.c" becomes this prefix followed by "a.b.c".
     * launchMarketApp chooses between this and the Google prefix.
     */
    public static final String AMAZON_MARKET_URL = "http://www.amazon.com/gp/mas/dl/android?p=";
    public static final String GOOGLE_MARKET_URL = "market://details?id=";
    private static final String LOG_TAG = ActivityLauncher.class.getSimpleName();
    /**
     * Stripped from mail widget content so that only the bare recipient goes into EXTRA_EMAIL.
     */
    private static final String PREFIX_MAILTO_URL = "mailto:";

    /**
     * The cover lookup runs asynchronously and the reader starts only in the callback, after this
     * method has returned. The activity must therefore still be able to start activities when the
     * lookup finishes.
     */
    public static void launchReaderActivityForResultAsync(final Activity activity, final long editionId, final int requestCode) {
        AsyncDatabaseHelper.getCover(editionId, new AutomatikInvokerTaskListener<Cover>() {
            @Override
            public void onTaskFinished(Cover cover) {
                launchReaderActivityForResult(activity, cover, requestCode);
            }
        });
    }

    public static void launchReaderActivityForResult(Activity activity, Cover cover, int requestCode) {
        Intent intent = getReaderIntent(activity, cover);
        activity.startActivityForResult(intent, requestCode);
    }

    public static Intent getReaderIntent(Context context, Cover cover) {
        Intent intent = new Intent(context, ReaderActivity.class);
        // The cover is passed as a JSON string under the "cover" key rather than as an object, so
        // the reader has to parse it back from that exact key.
        String coverJson = GsonHelper.parseCoverToJson(cover);
        intent.putExtra("cover", coverJson);
        return intent;
    }

    /**
     * Starts from the same intent as getReaderIntent and adds the page index, so the reader can
     * open on a given page. The request code is also sent as an extra, so the reader can see which
     * request opened it.
     */
    public static void launchReaderActivityOnPageForResult(Activity activity, Cover cover, int pageIndex, int requestCode) {
        Intent intent = getReaderIntent(activity, cover);
        intent.putExtra("request_code", requestCode);
        intent.putExtra("page_index", pageIndex);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Despite its name, this opens ReaderActivity, not ArticleActivity. It adds the search result
     * as a second JSON extra and starts without expecting a result.
     */
    public static void launchArticleActivityBySearch(Context context, Cover cover, SearchResult searchResult) {
        Intent intent = new Intent(context, ReaderActivity.class);
        intent.putExtra("cover", GsonHelper.parseCoverToJson(cover));
        intent.putExtra("search_result", GsonHelper.parseSearchResultToJson(searchResult));
        context.startActivity(intent);
    }

    public static void launchMailActivity(Context context, String mailWidgetContent) {
        final Intent emailIntent = new Intent(Intent.ACTION_SEND);
        String recipient = mailWidgetContent;
        // String.replace removes every occurrence, not only the leading one. For example,
        // "mailto:someone" yields "someone". Content without the prefix is used unchanged as the
        // recipient.
        if (mailWidgetContent.startsWith(PREFIX_MAILTO_URL)) {
            recipient = mailWidgetContent.replace(PREFIX_MAILTO_URL, "");
        }
        emailIntent.setType("message/*");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{recipient});

        context.startActivity(Intent.createChooser(emailIntent, context.getText(R.string.email_chooser_text)));
    }

    public static void launchAppSharing(Context context) {
        String appName = context.getString(R.string.app_name);
        String storeUrl = Utils.getStoreUrl();
        // The format arguments go in order: app name, then store URL. The edition variants insert
        // the edition name between those two.
        String options = context.getString(R.string.share_app_twitter_body, appName, storeUrl);
        launchSharing(context, options);
    }

    public static void launchEditionSharing(Context context, String editionName) {
        String appName = context.getString(R.string.app_name);
        String storeUrl = Utils.getStoreUrl();
        String options = context.getString(R.string.share_edition_twitter_body, appName, editionName,
                storeUrl);
        launchSharing(context, options);
    }

    private static void launchSharing(Context context, String options) {
        Intent intent = IntentHelper.getBaseSendTextIntent(options);

        context.startActivity(Intent.createChooser(intent, context.getString(R.string.share_chooser_text)));
    }

    public static void launchMailForAppSharing(Context context) {
        String appName = context.getString(R.string.app_name);
        String storeUrl = Utils.getStoreUrl();
        String options = context.getString(R.string.share_app_email_body, appName, storeUrl);
        launchMailForSharing(context, options);
    }

    private static void launchMailForSharing(Context context, String options) {
        String subject = context.getString(R.string.share_email_subject);
        // The recipient is left empty, so the user fills it in inside the mail app.
        String emailRecipients = "";

        Intent intent = IntentHelper.getEmailShareIntent(emailRecipients, subject, options);

        launchMailWithChooser(context, intent);
    }

    private static void launchMailWithChooser(Context context, Intent intent) {
        // Without a mail client, only a toast is shown and no intent is started. Both app and
        // edition mail sharing, and the rate email, depend on this check.
        if (Utils.isMailClientInstalled(context)) {
            context.startActivity(Intent.createChooser(intent, context.getString(R.string.share_chooser_text)));
        } else {
            Toaster.toastLong(R.string.toast_no_mail_configured);
        }
    }

    public static void launchMailForEditionSharing(Context context, String editionName) {
        String appName = context.getString(R.string.app_name);
        String storeUrl = Utils.getStoreUrl();
        String options = context.getString(R.string.share_edition_email_body, appName, editionName,
                storeUrl);

        launchMailForSharing(context, options);
    }

    public static void launchExternalBrowser(Context context,
                                             String urlString) {
        // URLUtil.isValidUrl only accepts strings with a recognised URL scheme. Anything else is
        // reported as a corrupt widget rather than handed to Intent parsing.
        if (URLUtil.isValidUrl(urlString)) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
            context.startActivity(browserIntent);
        } else {
            Toaster.toastLong(R.string.toast_error_widget_is_corrupt);
        }
    }

    public static void launchWebViewActivity(Context context, long widgetId) {
        Intent intent = new Intent(context, WebViewWidgetActivity.class);
        // Every widget-based screen receives its widget under the same "widget_id" key, so only
        // the target activity class differs between these launchers.
        intent.putExtra("widget_id", widgetId);
        context.startActivity(intent);
    }

    /**
     * The checked exceptions come from reading the widget's local file path. An unchecked
     * IllegalArgumentException is also thrown for any widget type other than audio or video.
     */
    public static void launchMediaPlayer(final Context context, Widget widget) throws EditionNotFoundException, PageNotFoundException {
        Intent intent = getMediaIntent(widget);

        context.startActivity(intent);
    }

    private static Intent getMediaIntent(Widget widget) throws EditionNotFoundException, PageNotFoundException {
        String format = getMediaFormat(widget.getType());
        String mediaLocation = widget.getLocalFilePath();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The local file path is parsed as a Uri and paired with the MIME type chosen by widget
        // type, so a viewer app is picked for that format.
        intent.setDataAndType(Uri.parse(mediaLocation), format);
        return intent;
    }

    private static String getMediaFormat(WidgetType widgetType) {
        String format;
        switch (widgetType) {
            case AUDIO:
                format = "audio/mp3";
                break;
            case VIDEO:
                format = "video/mp4";
                break;
            default:
                // Only AUDIO and VIDEO map to a MIME type. Any other type fails before an intent
                // is built.
                throw new IllegalArgumentException("The type of the clicked widget is neither audio nor video");
        }
        return format;
    }

    public static void launchImageGalleryActivity(Context context, long widgetId) {
        Intent intent = new Intent(context, ImageGalleryActivity.class);
        intent.putExtra("widget_id", widgetId);
        context.startActivity(intent);
    }

    public static void launchImageClippingActivity(Context context, long widgetId) {
        Intent intent = new Intent(context, ImageClippingActivity.class);
        intent.putExtra("widget_id", widgetId);
        context.startActivity(intent);
    }

    public static void launchArticleActivity(Context context, long widgetId) {
        Intent intent = new Intent(context, ArticleActivity.class);
        intent.putExtra("widget_id", widgetId);
        context.startActivity(intent);
    }

    public static void launchArticleActivity(Context context, String text) {
        Intent intent = new Intent(context, ArticleActivity.class);

        // The text travels under its own key instead of "widget_id", so ArticleActivity can be
        // opened either from a widget or from raw text.
        intent.putExtra("intent_key_article_text", text);
        context.startActivity(intent);
    }

    public static void launchWidgetActivity(Context context, long widgetId) {
        Intent intent = new Intent(context, WidgetActivity.class);
        intent.putExtra("widget_id", widgetId);
        context.startActivity(intent);
    }

    /**
     * ActivityNotFoundException is caught and only logged, so with no app able to open the store
     * URL nothing visible happens. The public launchMarketApp does not catch it.
     */
    public static void tryLaunchMarketAppForRating(Context context) {
        try {
            launchMarketAppForRating(context);
        } catch (ActivityNotFoundException e) {
            Log.e(LOG_TAG, ":: tryLaunchMarketAppForRating ::", e);
        }
    }

    private static void launchMarketAppForRating(Context context) {
        String appPackageName = context.getPackageName();
        launchMarketApp(context, appPackageName);
    }

    public static void launchMarketApp(Context context, String packageId) {
        String urlString = Branding.isAmazonAppStore() ? AMAZON_MARKET_URL + packageId : GOOGLE_MARKET_URL + packageId;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
        // FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context. NO_HISTORY keeps the
        // store screen off the back stack once the user leaves it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        context.startActivity(intent);
    }

    public static void sendRateEmail(Context context) {
        String mailAddress = Branding.getString("review_email");

        // ACTION_SENDTO with a mailto Uri addresses mail apps directly. The recipient comes from
        // the branding configuration under "review_email".
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", mailAddress, null));
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.rate_email_subject, context.getString(R.string.app_name)));
        intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.rate_email_body));
        // Goes through the same mail-client check as sharing, so a device without mail shows a
        // toast instead of the rate email.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

        launchMailWithChooser(context, intent);
    }

    public static void launchSettingsDialog(Context context) {
        context.startActivity(getDialogIntent(context, SettingsActivity.class, R.string.button_text_settings, R.string.icon_settings));
    }

    /**
     * Both ids are string resources, including the icon, which is resolved to text and passed on
     * as the header icon string.
     */
    public static Intent getDialogIntent(Context context, Class cls, int stringResId, int iconResId) {
        return getDialogIntent(
                context,
                cls,
                context.getString(stringResId),
                context.getString(iconResId));
    }

    /**
     * The two extra keys are the only data every dialog-style activity receives from here. Callers
     * may add further extras to the returned intent before starting it.
     */
    public static Intent getDialogIntent(Context context, Class cls, String title, String iconText) {
        Intent intent = new Intent(context, cls);
        intent.putExtra("dialog_header_title", title);
        intent.putExtra("dialog_header_icon", iconText);
        return intent;
    }

    public static void launchVoucherDialog(Context context) {
        context.startActivity(getDialogIntent(context, VoucherActivity.class, R.string.button_text_voucher, R.string.icon_voucher));
    }

    public static void launchKioskSubscriptionsDialog(Context context) {
        context.startActivity(getDialogIntent(context, SubscriptionActivity.class, R.string.button_text_subscription, R.string.icon_subscriptions));
    }

    public static void launchKioskSharingDialog(Context context) {
        context.startActivity(getDialogIntent(context, SharingActivity.class, R.string.button_text_social_media, R.string.icon_share_filled));
    }

    public static void launchImprintDialog(Context context) {
        context.startActivity(getDialogIntent(context, ImprintActivity.class, R.string.button_text_imprint, R.string.icon_imprint));
    }

    /**
     * Unlike the other dialog launchers, the title is supplied by the caller, so the login dialog
     * can show a different header per entry point.
     */
    public static void launchSigningDialog(Context context, int titleResId) {
        context.startActivity(getDialogIntent(context, LoginActivity.class, titleResId, R.string.icon_user));
    }

    public static void launchReviewDialog(Context context) {
        context.startActivity(getDialogIntent(context, ReviewActivity.class, R.string.rate_view_title, R.string.icon_purchased));
    }

    /**
     * This launcher takes an Activity because it needs a result back; the other dialog launchers
     * accept any Context.
     */
    public static void launchCategoryChooserDialog(Activity activity) {
        Intent intent = getDialogIntent(activity, CategoryChooserActivity.class, R.string.choose_category_title, R.string.icon_category);
        // MainActivity matches this request code in onActivityResult to get the chosen category.
        activity.startActivityForResult(intent, MainActivity.CATEGORY_REQUEST_CODE);
    }

    /**
     * The description is added as an extra on top of the standard dialog header extras.
     */
    public static void launchCoverDescriptionDialog(Context context, String coverDescription) {
        Intent intent = getDialogIntent(context, CoverDescriptionActivity.class, R.string.cover_description_title, R.string.icon_info_filled);
        intent.putExtra("intent_extra_cover_description", coverDescription);
        context.startActivity(intent);
    }
}
