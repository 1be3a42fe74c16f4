/*
 * Robolectric tests for the right menu's signing entry. Each test builds a KioskMenu against the
 * content server, and tearDown stops it. submit fills the email and password fields and clicks the
 * login or the register button, and signingText reads the entry's label, which tells whether a
 * user is logged in. One test checks that a refused password keeps the device's token and that an
 * accepted one replaces it. The other checks that registration logs in, and that logout clears
 * local editions and bookmarks and fetches the profile and covers again.
 */
package com.zaltafen.pmx_client.activities;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.TestApp;
import com.zaltafen.pmx_client.database.DatabaseAdapter;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.models.Bookmark;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.io.FileHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * K9: login and registration from the right menu, logout.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private KioskMenu mKiosk;

    /**
     * Each test assigns mKiosk as its first step, because stop is called on it here without a null
     * check.
     */
    @After
    public void tearDown() {
        mKiosk.stop();
    }

    private void submit(LoginActivity login, String password, int buttonId, String email) {
        ((EditText) login.findViewById(R.id.login_fragment_email_input)).setText(email);
        ((EditText) login.findViewById(R.id.login_fragment_password_input)).setText(password);
        login.findViewById(buttonId).performClick();
    }

    private String signingText() {
        return ((TextView) mKiosk.mActivity.findViewById(R.id.right_menu_signing_button)).getText().toString();
    }

    @Test
    public void aWrongPasswordIsRefusedAndTheRightOneLogsTheUserIn() throws Exception {
        mKiosk = new KioskMenu();
        // The token held before login is the device account's; the assertions below compare the
        // token against it after a failed login and after a successful one.
        String deviceToken = PreferencesHelper.getAuthToken();
        ActivityController<LoginActivity> controller = mKiosk.open(R.id.right_menu_signing_button, LoginActivity.class);
        final LoginActivity login = controller.get();

        submit(login, "wrong", R.id.login_fragment_login_button, "reader@example.com");
        final TextView error = (TextView) login.findViewById(R.id.login_fragment_error_text);
        TestApp.waitUntil(() -> error.getVisibility() == View.VISIBLE);
        // The visible error text is expected to include the HTTP status of the refusal.
        assertTrue(error.getText().toString().contains("401"));
        assertFalse(PreferencesHelper.isUserLoggedIn());
        assertEquals(deviceToken, PreferencesHelper.getAuthToken());

        submit(login, "secret123", R.id.login_fragment_login_button, "reader@example.com");
        TestApp.waitUntil(login::isFinishing);
        assertTrue(PreferencesHelper.isUserLoggedIn());
        assertEquals("reader@example.com", PreferencesHelper.getUserEmail());
        assertNotEquals(deviceToken, PreferencesHelper.getAuthToken());
        mKiosk.back(controller);
        assertEquals("Logout", signingText());
        // Analytics get no credential.
        List<ShadowLog.LogItem> analytics = ShadowLog.getLogsForTag("FlurryAgent");
        assertFalse(analytics.isEmpty());
        // Every log line under the analytics tag is checked against both the old device token and
        // the new user token.
        assertTrue(analytics.stream().noneMatch(log -> log.msg.contains(deviceToken)
                || log.msg.contains(PreferencesHelper.getAuthToken())));
    }

    @Test
    public void registrationLogsInAndLogoutDeletesEditionsAndBookmarksAndSyncsAgain() throws Exception {
        mKiosk = new KioskMenu();
        // A page folder of edition 101 and a blank bookmark are created directly, so logout has
        // files and rows to delete.
        assertTrue(new File(FileHelper.getPathToPage(1, 101)).mkdirs());
        DatabaseAdapter.getInstance().getBookmarksDao().create(new Bookmark());
        ActivityController<LoginActivity> controller = mKiosk.open(R.id.right_menu_signing_button, LoginActivity.class);
        final LoginActivity login = controller.get();
        submit(login, "pw", R.id.login_fragment_register_button, "new@example.com");
        TestApp.waitUntil(login::isFinishing);
        assertTrue(mKiosk.mServer.requests.contains("POST /users/register"));
        assertTrue(PreferencesHelper.isUserLoggedIn());
        mKiosk.back(controller);
        assertEquals("Logout", signingText());

        final List<String> requests = mKiosk.mServer.requests;
        // Clearing the shared list makes the index comparisons below refer only to traffic caused
        // by the logout.
        requests.clear();
        mKiosk.mActivity.findViewById(R.id.right_menu_signing_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // indexOf gives -1 until the logout request is recorded, so the contains check stops the
        // condition from passing early; a covers request after the logout proves a fresh sync.
        TestApp.waitUntil(() -> requests.lastIndexOf("GET /covers") > requests.indexOf("POST /users/logout")
                && requests.contains("POST /users/logout") && DatabaseHelper.getBookmarksCount() == 0);

        int logout = requests.indexOf("POST /users/logout");
        assertTrue(logout >= 0);
        assertTrue(requests.lastIndexOf("GET /profiles/1?token=profile-token") > logout);
        assertEquals(0, FileHelper.getAmountOfEditionsOnDisk());
        assertEquals(0, DatabaseHelper.getBookmarksCount());
        assertFalse(PreferencesHelper.isUserLoggedIn());
        assertEquals("Login / Register", signingText());
    }
}
