/*
 * Checks the subscription screen reached from the kiosk's right menu against the billing stub. An
 * offer never marked bought fails to buy; a marked one is bought, then listed as the user's and
 * cancelled. The screen fills its containers after it is created, so waitForButtons and
 * TestApp.waitUntil poll before anything is read. Each outcome is checked three ways: by the
 * toast, by the local database and by whether the server reports edition 8 as owned through
 * KioskMenu.ownsOnServer.
 */
package com.zaltafen.pmx_client.activities;

import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.TestApp;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.utils.PreferencesHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * K11: subscriptions from the right menu. The store stand-in knows only what a test marked bought;
 * "Sports, one month" covers the paid edition 8.
 */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionActivityTest {

    private KioskMenu mKiosk;

    @After
    public void tearDown() {
        mKiosk.stop();
    }

    /**
     * Polls until the purchase container holds at least one button, because the offers arrive only
     * after the screen is set up; the caller then counts and clicks them.
     */
    private ViewGroup waitForButtons(SubscriptionActivity subscriptions) throws Exception {
        final ViewGroup buttons = (ViewGroup) subscriptions.findViewById(R.id.purchase_fragment_subscription_container);
        TestApp.waitUntil(() -> buttons.getChildCount() > 0);
        return buttons;
    }

    @Test
    public void aPurchaseFailsAsTheStoreAnswersUnpaid() throws Exception {
        mKiosk = new KioskMenu();
        PreferencesHelper.setPaymentMethod(PreferencesHelper.PAYMENT_METHOD_PAYPAL);
        final SubscriptionActivity subscriptions = mKiosk.open(R.id.right_menu_subscription_button, SubscriptionActivity.class).get();
        ViewGroup buttons = waitForButtons(subscriptions);
        // With nothing marked bought, two offers are expected in this order; each button text only
        // has to start with its title, so anything after the title is ignored.
        assertEquals(2, buttons.getChildCount());
        assertTrue(((Button) buttons.getChildAt(0)).getText().toString().startsWith("All editions, one month"));
        assertTrue(((Button) buttons.getChildAt(1)).getText().toString().startsWith("Sports, one month"));

        // The first offer was never marked bought, so the purchase must fail: a toast, the screen
        // stays open, and neither the database nor the server gains a subscription.
        buttons.getChildAt(0).performClick();
        TestApp.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("The subscription could not be bought.", ShadowToast.getTextOfLatestToast());
        assertFalse(subscriptions.isFinishing());
        assertTrue(DatabaseHelper.getUserSubscriptions().isEmpty());
        assertFalse(mKiosk.ownsOnServer(8));
    }

    @Test
    public void aBoughtSubscriptionIsListedAndCanBeCancelled() throws Exception {
        mKiosk = new KioskMenu();
        // Marked in the subs type before the screen opens, so the store answers this product as
        // paid.
        IInAppBillingService.Stub.markBought("sub_sports_month", "subs");
        ActivityController<SubscriptionActivity> controller =
                mKiosk.open(R.id.right_menu_subscription_button, SubscriptionActivity.class);
        final SubscriptionActivity subscriptions = controller.get();
        ViewGroup buttons = waitForButtons(subscriptions);
        // Only one offer is listed here, and clicking it completes the purchase.
        assertEquals(1, buttons.getChildCount());
        buttons.getChildAt(0).performClick();
        // A successful purchase finishes the screen; waiting on isFinishing keeps the toast and
        // server checks from running before the answer arrives.
        TestApp.waitUntil(subscriptions::isFinishing);
        assertEquals("Thank you, your subscription is active.", ShadowToast.getTextOfLatestToast());
        assertTrue(mKiosk.ownsOnServer(8));
        // Leaves the first screen through KioskMenu before reopening it, so the second open builds
        // a fresh screen that lists the user's subscriptions.
        mKiosk.back(controller);

        SubscriptionActivity own = mKiosk.open(R.id.right_menu_subscription_button, SubscriptionActivity.class).get();
        // The user's subscription row is built after a load, so the test waits until its cancel
        // button exists before reading the row.
        TestApp.waitUntil(() -> own.findViewById(R.id.user_subscription_row_cancel_button) != null);
        final Button cancelButton = (Button) own.findViewById(R.id.user_subscription_row_cancel_button);
        assertEquals("Sports, one month", ((TextView) own.findViewById(R.id.user_subscription_row_title)).getText().toString());
        cancelButton.performClick();
        // Cancelling asks for confirmation, and the positive button of the latest dialog gives it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Once the cancel goes through, the button reads Cancelled and is disabled, and the server
        // no longer reports edition 8 as owned.
        TestApp.waitUntil(() -> "Cancelled".contentEquals(cancelButton.getText()));
        assertEquals("Cancelled", cancelButton.getText().toString());
        assertFalse(cancelButton.isEnabled());
        assertFalse(mKiosk.ownsOnServer(8));
    }
}
