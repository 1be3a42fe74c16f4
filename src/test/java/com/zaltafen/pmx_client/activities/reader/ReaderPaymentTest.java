/*
 * Opens paid editions through KioskReader and checks the preview state first: three pager items,
 * the payment page last, and the payment buttons visible. Each unlock path must lead to a fresh
 * download with four items. A store purchase, a voucher typed on the payment page, and the
 * web-view login of an account that already owns the edition each count as an unlock. A login by
 * an account without the edition must leave the preview and the unpurchased cover as they were.
 * post talks to the test server directly over HTTP to give an account ownership before the reader
 * opens.
 */
package com.zaltafen.pmx_client.activities.reader;

import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.android.vending.billing.IInAppBillingService;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.PreferencesHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * R6: a paid edition opens as a preview with a payment page after its pages; it stays a preview
 * until the server unlocks it (store receipt, voucher, login of an owner), then downloads again.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderPaymentTest {

    private KioskReader mKiosk;

    @After
    public void tearDown() {
        mKiosk.stop();
    }

    /**
     * Counts pager items, which include the payment page while the edition is a preview.
     */
    private int pages() {
        return mKiosk.mPager.getAdapter().getCount();
    }

    private int visibility(int viewId) {
        return mKiosk.mReader.findViewById(viewId).getVisibility();
    }

    @Test
    public void aPreviewLeadsToItsPaymentPageAndStaysAPreviewUnpaid() throws Exception {
        // open(8) taps the category at index (8 - 1) % 3 + 1 = 2, then the cover of edition 8.
        mKiosk = new KioskReader().open(8);
        assertEquals(3, pages());
        assertEquals(View.VISIBLE, visibility(R.id.reader_jump_to_payment_page_button));
        assertEquals(View.VISIBLE, visibility(R.id.toolbar_button_payment));

        mKiosk.click(R.id.reader_jump_to_payment_page_button);
        // The jump lands on item 2, the last one, where the payment page sits, and the jump button
        // hides there.
        assertEquals(2, mKiosk.mPager.getCurrentItem());
        assertEquals(View.GONE, visibility(R.id.reader_jump_to_payment_page_button));
        // Nothing is marked bought in the billing stub yet, so the purchase is answered with the
        // invalid-product toast.
        mKiosk.click(R.id.purchase_fragment_purchase_button);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.toast_product_invalid),
                ShadowToast.getTextOfLatestToast());

        mKiosk.select(0);
        // Opens the sliding toolbar; its payment button must jump to the payment page and close
        // the menu again.
        mKiosk.click(R.id.slider_grip_button);
        mKiosk.click(R.id.toolbar_button_payment);
        assertEquals(2, mKiosk.mPager.getCurrentItem());
        assertFalse(mKiosk.mReader.getSlidingMenu().isMenuShowing());

        ((EditText) mKiosk.mReader.findViewById(R.id.login_fragment_email_input)).setText("reader@example.com");
        ((EditText) mKiosk.mReader.findViewById(R.id.login_fragment_password_input)).setText("secret123");
        // Marks the request count so that the login's requests can be checked on their own and in
        // order.
        int requests = mKiosk.mServer.requests.size();
        mKiosk.click(R.id.login_fragment_login_button);
        KioskReader.idle(1500);
        // The login triggers a new download of edition 8, but this account gains no access to it,
        // so it stays three items and its cover stays unpurchased.
        assertEquals("[POST /users/login, GET /editions/8/download]", mKiosk.requestsSince(requests));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.toast_login_success),
                ShadowToast.getTextOfLatestToast());
        assertTrue(PreferencesHelper.isUserLoggedIn());
        assertEquals(View.GONE, visibility(R.id.reader_payment_fragment_collapse_view_login_user));
        assertEquals(3, pages());
        assertFalse(DatabaseHelper.getCover(8).mIsPurchased);
    }

    @Test
    public void aPurchaseInTheStoreUnlocksTheWholeEdition() throws Exception {
        mKiosk = new KioskReader().open(8);
        mKiosk.click(R.id.reader_jump_to_payment_page_button);
        // Marked after the jump but before the click, so the store answers this product as paid
        // when the purchase button is pressed.
        IInAppBillingService.Stub.markBought("edition_8", "inapp");

        mKiosk.click(R.id.purchase_fragment_purchase_button);
        KioskReader.idle(2000);
        // After the unlock the pager holds four items, shows the first one, and both payment
        // buttons are hidden.
        assertEquals(4, pages());
        assertEquals(0, mKiosk.mPager.getCurrentItem());
        assertEquals(View.GONE, visibility(R.id.reader_jump_to_payment_page_button));
        assertEquals(View.GONE, visibility(R.id.toolbar_button_payment));
        assertTrue(DatabaseHelper.getCover(8).mIsPurchased);
    }

    @Test
    public void aVoucherUnlocksTheWholeEdition() throws Exception {
        // Edition 6 sits in the category at index (6 - 1) % 3 + 1 = 3 and opens as a preview of
        // three items.
        mKiosk = new KioskReader().open(6);
        assertEquals(3, pages());
        mKiosk.click(R.id.reader_jump_to_payment_page_button);

        ((EditText) mKiosk.mReader.findViewById(R.id.voucher_fragment_code_input)).setText("FREEMAG2015");
        // The code is redeemed in the payment page's own voucher field, not on the separate
        // voucher screen.
        mKiosk.click(R.id.voucher_fragment_redeem_button);
        KioskReader.idle(2000);
        assertEquals(4, pages());
        assertTrue(DatabaseHelper.getCover(6).mIsPurchased);
    }

    @Test
    public void theWebViewLoginOfAnOwnerUnlocksTheEdition() throws Exception {
        mKiosk = new KioskReader();
        // Both branding values are set before the reader opens, so the payment page offers the
        // web-view login pointed at this endpoint.
        Branding.setString("external_registration_enabled", "true");
        Branding.setString("external_registration_endpoint", "https://register.example.com/");
        // Logs in directly on the server and extracts the auth_token value from the JSON answer;
        // the (?s) flag lets the pattern match across line breaks.
        String token = post("users/login", null, "{\"email\":\"reader@example.com\",\"password\":\"secret123\"}")
                .replaceAll("(?s).*\"auth_token\"\\s*:\\s*\"([^\"]+)\".*", "$1");
        // Redeems the voucher for this account on the server, so the account owns edition 6 while
        // the app itself is still logged out.
        post("vouchers", token, "{\"code\":\"FREEMAG2015\"}");
        mKiosk.open(6);
        mKiosk.click(R.id.reader_jump_to_payment_page_button);

        assertEquals(View.VISIBLE, visibility(R.id.reader_payment_fragment_collapse_view_login_user_via_web_view));
        WebView webView = (WebView) mKiosk.mReader.findViewById(R.id.login_via_web_view);
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("https://register.example.com/"));
        // Calls the web view client as if the page navigated to its done URL carrying the token;
        // the reader must store that token and unlock the edition.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://register.example.com/done?auth_token=" + token);
        KioskReader.idle(2000);
        assertEquals(token, PreferencesHelper.getAuthToken());
        assertEquals(4, pages());
    }

    /**
     * Sends a UTF-8 POST body to the test server on localhost and returns the answer body. The
     * auth header is added only when a token is given. An answer with status 400 or above makes
     * getInputStream throw, which fails the test.
     */
    private String post(String path, String token, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + mKiosk.mServer.getPort() + "/" + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        if (token != null) {
            connection.setRequestProperty("X-Auth-Token", token);
        }
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
