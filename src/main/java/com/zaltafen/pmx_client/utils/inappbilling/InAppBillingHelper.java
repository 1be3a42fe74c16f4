/*
 * Routes every purchase through a network check and a product-id check before handing it to a
 * store-specific subclass, and later turns the store's receipt or restore data into server
 * requests. One shared helper exists at a time; branding picks the subclass on first use, and
 * re-initialising releases the old helper's store connection before building the new one.
 * Subclasses supply the store connection, the product-id choice, the purchase flow and the two
 * request calls. The server's reply to a receipt is stored as the user before PurchaseSuccessEvent
 * is posted; every failure path along a purchase posts PurchaseFailedEvent, while restores only
 * show toasts.
 */
package com.zaltafen.pmx_client.utils.inappbilling;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.callables.persistence.PersistUserCallable;
import com.zaltafen.pmx_client.enums.PurchaseType;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.models.profile.SubscriptionType;
import com.zaltafen.pmx_client.models.user.SubscriptionInfo;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.GsonHelper;
import com.zaltafen.pmx_client.utils.NetworkHelper;
import com.zaltafen.pmx_client.utils.Toaster;
import com.zaltafen.pmx_client.utils.ottoevents.PurchaseSuccessEvent;
import com.zaltafen.server.communication.exceptions.ApiNotInitializedException;
import com.zaltafen.server.communication.tools.RequestListener;

import java.io.Reader;
import java.util.List;

/**
 * Store-independent part of in-app billing: picks the store helper by branding, checks the
 * network before a purchase, sends receipts and restores to the server and posts
 * PurchaseSuccessEvent or PurchaseFailedEvent. The server decides what a receipt unlocks.
 */
public abstract class InAppBillingHelper {

    private static final String LOG_TAG = InAppBillingHelper.class.getSimpleName();

    /**
     * Only assigned inside the synchronized static methods, which lock on the class.
     */
    private static InAppBillingHelper sInstance;

    /**
     * The application object, captured when the helper is constructed, so subclasses never hold on
     * to an Activity through it.
     */
    protected final Context mContext = PMXApplication.getInstance();

    /* =============================================================== *
     *                            INSTANCE
     * =============================================================== */
    /**
     * Replaces the current helper (its store connection is released) by one for the branded store.
     */
    public static synchronized void initInAppBillingHelper() {
        if (sInstance != null) {
            // The replaced helper gives up its store binding before it is dropped.
            sInstance.unbindServices();
        }
        sInstance = Branding.isAmazonAppStore() ? new AmazonInAppBillingHelper() : new GoogleInAppBillingHelper();
        // Runs once right after construction, so every helper returned by getInstance has already
        // been initialised.
        sInstance.initInAppBilling();
    }

    public static synchronized InAppBillingHelper getInstance() {
        if (sInstance == null) {
            // Re-entering the synchronized initialiser is allowed because both methods hold the
            // same class lock.
            initInAppBillingHelper();
        }
        return sInstance;
    }

    /* =============================================================== *
     *                          STORE SPECIFIC
     * =============================================================== */
    public abstract void initInAppBilling();

    public abstract void unbindServices();

    /**
     * Blocking; throws when the store has no price for the product.
     */
    public abstract String getEditionPrice(String productId) throws Exception;

    /**
     * Blocking; the store's offers for the given types, empty when the store has none.
     */
    public abstract List<SubscriptionInfo> getValidSubscriptionInfos(List<SubscriptionType> subscriptionTypes);

    public abstract void handleRestorePurchases();

    /**
     * Gets both ids of a cover or subscription type and returns the one for this store; a null or
     * empty result ends the purchase with PurchaseFailedEvent.
     */
    protected abstract String selectProductId(String googleProductId, String amazonProductId);

    protected abstract void purchase(String productId, PurchaseType type, Activity activity);

    protected abstract void sendReceiptRequest(String receiptJson, PurchaseType type, RequestListener<Reader> listener)
            throws ApiNotInitializedException;

    protected abstract void sendRestoreRequest(String restoreJson, RequestListener<Reader> listener)
            throws ApiNotInitializedException;

    /* =============================================================== *
     *                             PURCHASE
     * =============================================================== */
    public void purchaseCoverIfNetwork(Cover cover, Activity activity) {
        purchaseIfNetwork(selectProductId(cover.mGoogleProductId, cover.mAmazonProductId), PurchaseType.COVER, activity);
    }

    public void purchaseSubscriptionIfNetwork(SubscriptionType subscriptionType, Activity activity) {
        purchaseIfNetwork(selectProductId(subscriptionType.mGoogleProductId, subscriptionType.mAmazonProductId),
                PurchaseType.SUBSCRIPTION, activity);
    }

    private void purchaseIfNetwork(String productId, PurchaseType type, Activity activity) {
        // The network check comes first, so an offline user only gets a toast and no failure
        // event. Online with a cover that has no id for this store, the empty-id branch posts
        // PurchaseFailedEvent without contacting the store.
        if (!NetworkHelper.isNetworkAvailable()) {
            Toaster.toastLong(R.string.toast_no_internet_connection);
        } else if (TextUtils.isEmpty(productId)) {
            postPurchaseFailed();
        } else {
            purchase(productId, type, activity);
        }
    }

    /**
     * Protected so subclasses report store refusals through the same event.
     */
    protected void postPurchaseFailed() {
        EventBusProvider.getInstance().post(new PurchaseFailedEvent());
    }

    /* =============================================================== *
     *                         SERVER REQUESTS
     * =============================================================== */
    protected void trySendReceipt(String receiptJson, PurchaseType type) {
        try {
            sendReceipt(receiptJson, type);
        } catch (ApiNotInitializedException e) {
            Toaster.toastLong(e.getMessage());
            postPurchaseFailed();
        }
    }

    protected void sendReceipt(final String receiptJson, final PurchaseType type) throws ApiNotInitializedException {
        sendReceiptRequest(receiptJson, type, new RequestListener<Reader>() {
            @Override
            public void onResponse(Reader responseReader, int statusCode) {
                // Storing the user comes before the success event, so subscribers that read the
                // stored user see the new subscriptions. A parse or storage error is only logged,
                // and the success event is posted regardless.
                tryPersistUser(responseReader);
                EventBusProvider.getInstance().post(new PurchaseSuccessEvent(receiptJson, type));
            }

            @Override
            public void onResponseFailed(Exception e) {
                // The exception message is passed as a format argument of the string resource.
                Toaster.toastLong(R.string.toast_error_receipt_not_sent, e.getMessage());
                postPurchaseFailed();
            }
        });
    }

    /**
     * Unlike receipts, restore outcomes post no events; the user only sees a toast for success, a
     * failed request or an uninitialised API.
     */
    protected void trySendRestore(String restoreJson) {
        try {
            sendRestoreRequest(restoreJson, new RequestListener<Reader>() {
                @Override
                public void onResponse(Reader responseReader, int statusCode) {
                    tryPersistUser(responseReader);
                    Toaster.toastLong(R.string.toast_restore_success);
                }

                @Override
                public void onResponseFailed(Exception e) {
                    Toaster.toastLong(R.string.toast_error_restore_failed, e.getMessage());
                }
            });
        } catch (ApiNotInitializedException e) {
            Toaster.toastLong(e.getMessage());
        }
    }

    /**
     * The server answers receipts and restores with the account, whose subscriptions are stored.
     */
    private void tryPersistUser(Reader responseReader) {
        try {
            // The callable is invoked directly on the thread that delivers the response.
            new PersistUserCallable(GsonHelper.parseUserFromReader(responseReader)).call();
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: tryPersistUser ::", e);
        }
    }
}
