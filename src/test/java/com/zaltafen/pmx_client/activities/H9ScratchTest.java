package com.zaltafen.pmx_client.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.TestApp;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.utils.PreferencesHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.ContentServer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class H9ScratchTest {
    ContentServer server;
    ActivityController<MainActivity> mc;
    MainActivity main;

    void open() throws Exception {
        server = TestApp.startServer();
        mc = Robolectric.buildActivity(MainActivity.class).setup(); main = mc.get();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final GridView grid = (GridView) main.findViewById(R.id.covers_grid);
        TestApp.waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        main.findViewById(R.id.kiosk_toolbar_right_menu_icon).performClick();
    }

    <T extends android.app.Activity> ActivityController<T> click(int id, Class<T> cls) {
        main.findViewById(id).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        System.out.println("H9 intent " + intent + " " + (intent == null ? "" : intent.getExtras()));
        return Robolectric.buildActivity(cls, intent).setup();
    }

    @After
    public void stop() { if (server != null) server.stop(); }

    static void dump(String tag, View v, String indent) {
        String s = v.getClass().getSimpleName() + " vis=" + v.getVisibility();
        if (v instanceof TextView) s += " '" + ((TextView) v).getText() + "' enabled=" + v.isEnabled();
        System.out.println(tag + indent + s);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(tag, ((ViewGroup) v).getChildAt(i), indent + "  ");
    }

    @Test
    public void logoutRegister() throws Exception {
        open();
        com.zaltafen.pmx_client.utils.DeletionHelperTest.downloadedCover(1);
        com.zaltafen.pmx_client.database.DatabaseAdapter.getInstance().getBookmarksDao().create(new com.zaltafen.pmx_client.models.Bookmark());
        ActivityController<LoginActivity> c = click(R.id.right_menu_signing_button, LoginActivity.class);
        final LoginActivity login = c.get();
        ((EditText) login.findViewById(R.id.login_fragment_email_input)).setText("new@example.com");
        ((EditText) login.findViewById(R.id.login_fragment_password_input)).setText("pw");
        login.findViewById(R.id.login_fragment_register_button).performClick();
        TestApp.waitUntil(() -> login.isFinishing());
        System.out.println("H9 reg finishing " + login.isFinishing() + " " + server.requests.get(server.requests.size()-1) + " " + server.lastBody + " token " + PreferencesHelper.getAuthToken());
        c.pause().stop().destroy();
        mc.pause(); mc.resume();
        TextView signing = (TextView) main.findViewById(R.id.right_menu_signing_button);
        System.out.println("H9 signing " + signing.getText() + " disk " + com.zaltafen.pmx_client.utils.io.FileHelper.getAmountOfEditionsOnDisk() + " bm " + DatabaseHelper.getBookmarksCount());
        TestApp.waitUntil(() -> false);
        server.requests.clear();
        signing.performClick();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        System.out.println("H9 logout dialog " + shadowOf(d).getTitle());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.waitUntil(() -> server.requests.size() > 1 && DatabaseHelper.getBookmarksCount() == 0);
        TestApp.waitUntil(() -> false);
        System.out.println("H9 after logout " + signing.getText() + " loggedIn " + PreferencesHelper.isUserLoggedIn() + " disk " + com.zaltafen.pmx_client.utils.io.FileHelper.getAmountOfEditionsOnDisk() + " bm " + DatabaseHelper.getBookmarksCount() + " req " + server.requests + " token " + PreferencesHelper.getAuthToken());
    }

    @Test
    public void voucher() throws Exception {
        open();
        ActivityController<VoucherActivity> c = click(R.id.right_menu_voucher_button, VoucherActivity.class);
        final VoucherActivity a = c.get();
        ((EditText) a.findViewById(R.id.voucher_fragment_code_input)).setText("freemag2015");
        a.findViewById(R.id.voucher_fragment_redeem_button).performClick();
        TestApp.waitUntil(() -> a.isFinishing());
        System.out.println("H9 cover6 purchased " + DatabaseHelper.getCover(6).mIsPurchased + " " + DatabaseHelper.getPurchasedCovers().size());
        ActivityController<ImprintActivity> ic = click(R.id.right_menu_imprint_button, ImprintActivity.class);
        ViewGroup links = (ViewGroup) ic.get().findViewById(R.id.imprint_links_container);
        System.out.println("H9 links " + links.getChildCount() + " " + ((TextView) links.getChildAt(0)).getText());
        links.getChildAt(0).performClick();
        System.out.println("H9 link intent " + shadowOf(ic.get()).getNextStartedActivity());
    }

    @Test
    public void ownSubscription() throws Exception {
        open();
        com.android.vending.billing.IInAppBillingService.Stub.markBought("sub_all_month", "subs");
        ActivityController<SubscriptionActivity> c = click(R.id.right_menu_subscription_button, SubscriptionActivity.class);
        TestApp.waitUntil(() -> false);
        dump("H9 own ", c.get().findViewById(R.id.subscription_purchase_container), "");
        ViewGroup cont = (ViewGroup) c.get().findViewById(R.id.purchase_fragment_subscription_container);
        cont.getChildAt(0).performClick();
        final SubscriptionActivity a = c.get();
        TestApp.waitUntil(() -> a.isFinishing());
        System.out.println("H9 own toast " + ShadowToast.getTextOfLatestToast() + " finishing " + a.isFinishing() + " subs " + DatabaseHelper.getUserSubscriptions().size());
        c.pause().stop().destroy();
        c = click(R.id.right_menu_subscription_button, SubscriptionActivity.class);
        TestApp.waitUntil(() -> false);
        dump("H9 own2 ", c.get().findViewById(R.id.subscription_user_container), "");
        android.widget.Button cancel = (android.widget.Button) c.get().findViewById(R.id.user_subscription_row_cancel_button);
        if (cancel != null && cancel.getVisibility() == View.VISIBLE) {
            cancel.performClick();
            ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            TestApp.waitUntil(() -> !cancel.isEnabled() && cancel.getText().toString().contains("ancel"));
            TestApp.waitUntil(() -> false);
            System.out.println("H9 cancel " + cancel.getText() + " req " + server.requests.get(server.requests.size()-1));
        }
    }

    @Test
    public void settings() throws Exception {
        open();
        com.zaltafen.pmx_client.utils.DeletionHelperTest.downloadedCover(1);
        com.zaltafen.pmx_client.utils.DeletionHelperTest.downloadedCover(2);
        com.zaltafen.pmx_client.utils.DeletionHelperTest.downloadedCover(4);
        ActivityController<SettingsActivity> c = click(R.id.right_menu_settings_button, SettingsActivity.class);
        SettingsActivity a = c.get();
        TestApp.waitUntil(() -> false);
        System.out.println("H9 disk " + ((TextView) a.findViewById(R.id.settings_fragment_disk_memory_usage_text)).getText() + " idx " + PreferencesHelper.getEditionsCountSeekbarIndex());
        ((android.widget.Switch) a.findViewById(R.id.wifi_download_switch)).performClick();
        ((android.widget.Switch) a.findViewById(R.id.reader_background_color_switch)).performClick();
        ((android.widget.Switch) a.findViewById(R.id.hotzones_highlight_switch)).performClick();
        ((android.widget.Switch) a.findViewById(R.id.settings_fragment_show_storage_limit_reached_dialog_switch)).performClick();
        System.out.println("H9 switches wifi " + PreferencesHelper.isDownloadOnlyViaWifi() + " bg " + PreferencesHelper.getReaderBackgroundColor() + " hz " + PreferencesHelper.isHotzonesHighlightedEnabled() + " dlg " + PreferencesHelper.shouldShowStorageLimitReachedDialog());
        android.widget.Spinner sp = (android.widget.Spinner) a.findViewById(R.id.payment_spinner);
        sp.setSelection(1);
        TestApp.waitUntil(() -> false);
        System.out.println("H9 pay " + PreferencesHelper.getPaymentMethod() + " chosen " + PreferencesHelper.isPaymentMethodChosen());
        com.zaltafen.pmx_client.views.SnappingSeekBar bar = (com.zaltafen.pmx_client.views.SnappingSeekBar) a.findViewById(R.id.settings_fragment_editions_count_seek_bar);
        android.widget.SeekBar sb = (android.widget.SeekBar) bar.getChildAt(0);
        System.out.println("H9 progress " + sb.getProgress() + " max " + sb.getMax());
        bar.onStartTrackingTouch(sb);
        sb.setProgress(10);
        bar.onStopTrackingTouch(sb);
        Dialog dlg = ShadowDialog.getLatestDialog();
        System.out.println("H9 dlg " + dlg);
        dump("H9 dlg ", dlg.getWindow().getDecorView(), "");
        dlg.findViewById(R.id.custom_alert_dialog_positive_button).performClick();
        TestApp.waitUntil(() -> com.zaltafen.pmx_client.utils.io.FileHelper.getAmountOfEditionsOnDisk() == 1);
        System.out.println("H9 after slider disk " + com.zaltafen.pmx_client.utils.io.FileHelper.getAmountOfEditionsOnDisk() + " idx " + PreferencesHelper.getEditionsCountSeekbarIndex() + " version " + ((TextView) a.findViewById(R.id.setting_version_name)).getText());
        android.preference.PreferenceFragment df = (android.preference.PreferenceFragment) a.getFragmentManager().findFragmentById(R.id.debug_branding_settings_container);
        android.preference.CheckBoxPreference p = (android.preference.CheckBoxPreference) df.findPreference(a.getString(R.string.debug_voucher_enabled_key));
        System.out.println("H9 debug pref " + p.isChecked() + " " + com.zaltafen.pmx_client.utils.Branding.getBoolean("voucher_enabled"));
        android.widget.ListView lv = (android.widget.ListView) df.getView().findViewById(android.R.id.list);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) if (lv.getAdapter().getItem(i) == p) { lv.performItemClick(lv.getChildAt(i), i, i); }
        System.out.println("H9 debug pref after " + p.isChecked() + " " + com.zaltafen.pmx_client.utils.Branding.getBoolean("voucher_enabled"));
    }
}
