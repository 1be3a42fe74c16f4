/*
 * Fills two fragment containers based on branding flags. The first holds PurchaseFragment for
 * buying a subscription; the second holds UserSubscriptionsFragment listing the user's
 * subscriptions. A disabled part has its container hidden. Because the store's purchase screen is
 * started from this activity, its result comes back here and is passed to the Google billing
 * helper. That helper's outcome arrives as bus events: success toasts and closes the dialog,
 * failure toasts and leaves it open.
 */
package com.zaltafen.pmx_client.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.squareup.otto.Subscribe;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.activities.base.BaseDialogActivity;
import com.zaltafen.pmx_client.fragments.payment.PurchaseFragment;
import com.zaltafen.pmx_client.fragments.payment.UserSubscriptionsFragment;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.Toaster;
import com.zaltafen.pmx_client.utils.inappbilling.GoogleInAppBillingHelper;
import com.zaltafen.pmx_client.utils.inappbilling.InAppBillingHelper;
import com.zaltafen.pmx_client.utils.inappbilling.PurchaseFailedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.PurchaseSuccessEvent;
import com.zaltafen.server.communication.exceptions.ApiNotInitializedException;

/**
 * Kiosk subscriptions dialog: the subscriptions on offer and the user's own ones, each part
 * only when branding enables it.
 */
public class SubscriptionActivity extends BaseDialogActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setDialogContentView(R.layout.subscription_activity_layout);
        if (Branding.getBoolean("iap_subscription_purchase_enabled")) {
            // The fragment object is built on every call, but addFragmentIfNew adds it only on a
            // first start; after recreation the restored fragment stays.
            addFragmentIfNew(savedInstanceState, R.id.subscription_purchase_container, PurchaseFragment.instantiateForKiosk(this));
        } else {
            // GONE rather than INVISIBLE, so the hidden part takes no space and the other part
            // moves up.
            findViewById(R.id.subscription_purchase_container).setVisibility(View.GONE);
        }
        if (Branding.getBoolean("active_subscription_view_enabled")) {
            addFragmentIfNew(savedInstanceState, R.id.subscription_user_container, UserSubscriptionsFragment.instantiateDefault(this));
        } else {
            findViewById(R.id.subscription_user_container).setVisibility(View.GONE);
        }
    }

    /**
     * The store's buy screen was started from here, so its result arrives here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the Google helper handles activity results here; with any other helper type the
        // result is ignored.
        InAppBillingHelper inAppBillingHelper = InAppBillingHelper.getInstance();
        if (inAppBillingHelper instanceof GoogleInAppBillingHelper) {
            try {
                ((GoogleInAppBillingHelper) inAppBillingHelper).handlePurchaseIntentIfNeeded(requestCode, resultCode, data);
            } catch (ApiNotInitializedException e) {
                // The exception's message is shown to the user, and the purchase result is not
                // processed.
                Toaster.toastLong(e.getMessage());
            }
        }
    }

    @Subscribe
    public void onPurchaseSuccess(PurchaseSuccessEvent event) {
        Toaster.toastLong(R.string.toast_subscription_purchased);
        finish();
    }

    @Subscribe
    public void onPurchaseFailed(PurchaseFailedEvent event) {
        // The dialog stays open after a failed purchase.
        Toaster.toastLong(R.string.toast_subscription_purchase_failed);
    }
}
