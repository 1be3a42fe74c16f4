/*
 * Redeems two codes on the voucher screen opened from the kiosk's right menu and checks the
 * screen, the server's ownership and the local cover record. The first code must be refused with
 * an error mentioning 404 while the screen stays open. The second must finish the screen and
 * unlock only edition 6.
 */
package com.zaltafen.pmx_client.activities;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.TestApp;
import com.zaltafen.pmx_client.database.DatabaseHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * K10: voucher code from the right menu; edition 6 is the one the stand-in's code unlocks.
 */
@RunWith(RobolectricTestRunner.class)
public class VoucherActivityTest {

    private KioskMenu mKiosk;

    @After
    public void tearDown() {
        mKiosk.stop();
    }

    @Test
    public void aWrongCodeIsRefusedAndAGoodOneUnlocksItsEditionForTheAccount() throws Exception {
        mKiosk = new KioskMenu();
        final VoucherActivity voucher = mKiosk.open(R.id.right_menu_voucher_button, VoucherActivity.class).get();
        EditText code = (EditText) voucher.findViewById(R.id.voucher_fragment_code_input);

        code.setText("FREEMAG2014");
        voucher.findViewById(R.id.voucher_fragment_redeem_button).performClick();
        final TextView error = (TextView) voucher.findViewById(R.id.voucher_fragment_error_text);
        // The error view becomes visible only after the server answers, so the test polls for it
        // rather than checking right after the click.
        TestApp.waitUntil(() -> error.getVisibility() == View.VISIBLE);
        assertTrue(error.getText().toString().contains("404"));
        assertFalse(voucher.isFinishing());
        assertFalse(mKiosk.ownsOnServer(6));

        // The same field is reused: the second attempt replaces the text and clicks redeem again.
        code.setText("freemag2015");
        voucher.findViewById(R.id.voucher_fragment_redeem_button).performClick();
        TestApp.waitUntil(voucher::isFinishing);
        assertTrue(voucher.isFinishing());
        assertTrue(mKiosk.ownsOnServer(6));
        // The unlock must also reach the local cover record, not only the server.
        assertTrue(DatabaseHelper.getCover(6).mIsPurchased);
        // Edition 3 stays unowned, so the code unlocks its own edition and nothing else.
        assertFalse(mKiosk.ownsOnServer(3));
    }
}
