package com.zaltafen.pmx_client.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.GridView;

import com.android.vending.billing.IInAppBillingService;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.TestApp;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.models.profile.Category;
import com.zaltafen.pmx_client.utils.PreferencesHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import stubs.server.ContentServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The kiosk started against the server stand-in (Retry tapped, covers synced), right menu open.
 */
class KioskMenu {

    final ContentServer mServer;
    final ActivityController<MainActivity> mController;
    final MainActivity mActivity;

    KioskMenu() throws Exception {
        // startServer() restarts the application, so every KioskMenu begins with fresh singletons
        // and data.
        mServer = TestApp.startServer();
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        mActivity = mController.get();
        retry(mActivity);
        mActivity.findViewById(R.id.kiosk_toolbar_right_menu_icon).performClick();
        // Drains every intent started so far, so open() sees only the one its own tap starts.
        while (shadowOf(mActivity).getNextStartedActivity() != null) {
            // the first-start screens
        }
    }

    /**
     * Taps Retry on the first-start dialog and waits until the synced first page of covers (four)
     * is stored and shown; the grid may show fewer while the covers are being stored.
     */
    static void retry(MainActivity activity) throws Exception {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final GridView grid = (GridView) activity.findViewById(R.id.covers_grid);
        TestApp.waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() >= 4
                && !DatabaseHelper.getCoversOfCategory(Category.CATEGORY_ID_ALL).isEmpty());
    }

    /** Taps a right menu entry and builds the dialog activity it started. */
    <T extends Activity> ActivityController<T> open(int buttonId, Class<T> dialogClass) {
        mActivity.findViewById(buttonId).performClick();
        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        // Fails at once if the tap started some other activity, instead of building the wrong one.
        assertEquals(dialogClass.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(dialogClass, intent).setup();
    }

    /** The dialog closes and the kiosk is in front again. */
    void back(ActivityController<?> dialog) {
        // The dialog is torn down first, then the kiosk passes through pause and resume as when it
        // comes back to the front.
        dialog.pause().stop().destroy();
        mController.pause().resume();
    }

    /** The server's own answer whether the current account owns the edition. */
    boolean ownsOnServer(long editionId) throws Exception {
        // Asks the server directly with the app's current token, without going through the app's
        // database.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + mServer.getPort()
                + "/covers/" + editionId).openConnection();
        connection.setRequestProperty("X-Auth-Token", PreferencesHelper.getAuthToken());
        try (InputStream in = connection.getInputStream()) {
            // (?s) lets .* span newlines, so the flag is found anywhere in pretty-printed JSON,
            // with any whitespace around the colon.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).matches("(?s).*\"is_purchased\"\\s*:\\s*true.*");
        }
    }

    /** A mail app on the device, so that mail intents have an app to go to. */
    static void installMailApp() {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "mail.app";
        info.activityInfo.name = "mail.app.Compose";
        // Registered on the shared package manager, so it lasts for the rest of the test.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), Collections.singletonList(info));
    }

    /** The store stand-in forgets what a test bought, so later tests of the same JVM find it unpaid. */
    void stop() {
        IInAppBillingService.Stub.reset();
        mServer.stop();
    }
}
