/*
 * Drives Google Play In-app Billing version 3 through a bound IInAppBillingService. Every service
 * call goes through getService, which blocks until the main thread's connection callback stores
 * the binder. Because of that, price lookups must not be made from the main thread, and purchases
 * and restores move themselves onto background tasks. A purchase fetches a buy intent, starts it
 * on the UI thread and keeps its type in mPendingPurchaseType until the activity result comes
 * back. An already owned product skips the buy intent and its stored purchase data is sent
 * instead. A restore merges owned in-app and subscription purchases into one request.
 */
package com.zaltafen.pmx_client.utils.inappbilling;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.enums.PurchaseType;
import com.zaltafen.pmx_client.models.inappbilling.GoogleReceipt;
import com.zaltafen.pmx_client.models.profile.SubscriptionType;
import com.zaltafen.pmx_client.models.user.SubscriptionInfo;
import com.zaltafen.pmx_client.task.AutomaticInvokerTask;
import com.zaltafen.pmx_client.utils.GsonHelper;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.Toaster;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.server.communication.ServerHelper;
import com.zaltafen.server.communication.exceptions.ApiNotInitializedException;
import com.zaltafen.server.communication.tools.RequestListener;

import org.json.JSONObject;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Google Play In-app Billing v3: binds the billing service, reads prices, starts the buy intent
 * and takes its result back through handlePurchaseIntentIfNeeded.
 */
public class GoogleInAppBillingHelper extends InAppBillingHelper {

    private static final String LOG_TAG = GoogleInAppBillingHelper.class.getSimpleName();

    /**
     * Public so that the activity can recognize this code among its results.
     * handlePurchaseIntentIfNeeded ignores every other code.
     */
    public static final int REQUEST_CODE_PURCHASE = 10001;

    private static final int API_VERSION = 3;
    private static final int RESPONSE_OK = 0;
    private static final int RESPONSE_ITEM_ALREADY_OWNED = 7;
    private static final String TYPE_INAPP = "inapp";
    private static final String TYPE_SUBS = "subs";
    /**
     * The wait is checked in 50 ms steps, so this allows at most 100 sleeps.
     */
    private static final long CONNECTION_TIMEOUT_MILLIS = 5000;

    /**
     * Written on the main thread by the connection callbacks and polled by background threads in
     * getService. Declaring it volatile lets the waiting thread see the write.
     */
    private volatile IInAppBillingService mService;
    /**
     * True as soon as bindService accepts the request, before any connection exists, so getService
     * does not bind a second time while it waits.
     */
    private boolean mIsBound;
    /**
     * Holds the type of the purchase whose buy intent was last started. The activity result does
     * not carry the type, so it is read from here.
     */
    private PurchaseType mPendingPurchaseType = PurchaseType.COVER;

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = IInAppBillingService.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // mIsBound stays true, so getService does not rebind and instead waits up to the
            // timeout for a reconnect.
            mService = null;
        }
    };

    /* =============================================================== *
     *                            SERVICE
     * =============================================================== */
    @Override
    public void initInAppBilling() {
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Naming the package makes the intent explicit, because newer Android releases refuse
        // implicit service intents.
        intent.setPackage("com.android.vending");
        // The result only says whether binding started. The binder itself arrives later in
        // onServiceConnected.
        mIsBound = mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void unbindServices() {
        if (mIsBound) {
            mContext.unbindService(mServiceConnection);
            // Resetting both fields lets a later getService bind again from scratch.
            mIsBound = false;
            mService = null;
        }
    }

    /**
     * A helper whose service was released binds again. The caller runs in the background and waits
     * for the connection, which the main thread makes, for at most CONNECTION_TIMEOUT_MILLIS.
     */
    private IInAppBillingService getService() throws InterruptedException {
        if (mService == null && !mIsBound) {
            initInAppBilling();
        }
        // Example: if the binder arrives after 120 ms, the checks at 0, 50 and 100 ms fail, and
        // the check at 150 ms exits the loop.
        for (long waited = 0; mService == null && waited < CONNECTION_TIMEOUT_MILLIS; waited += 50) {
            Thread.sleep(50);
        }
        if (mService == null) {
            throw new IllegalStateException("Billing service not connected");
        }
        return mService;
    }

    /* =============================================================== *
     *                             PRICES
     * =============================================================== */
    @Override
    public String getEditionPrice(String productId) throws Exception {
        // Goes through getService, so this call may block while waiting for the connection.
        ArrayList<String> productIds = new ArrayList<String>();
        productIds.add(productId);
        List<SubscriptionInfo> infos = getSkuInfos(TYPE_INAPP, productIds);
        // An unknown product or a non-OK store answer produces an empty list, which becomes an
        // exception here.
        if (infos.isEmpty()) {
            throw new IllegalArgumentException("No price for " + productId);
        }
        return infos.get(0).mPriceText;
    }

    @Override
    public List<SubscriptionInfo> getValidSubscriptionInfos(List<SubscriptionType> subscriptionTypes) {
        ArrayList<String> productIds = new ArrayList<String>();
        for (SubscriptionType subscriptionType : subscriptionTypes) {
            if (!TextUtils.isEmpty(subscriptionType.mGoogleProductId)) {
                productIds.add(subscriptionType.mGoogleProductId);
            }
        }
        try {
            return getSkuInfos(TYPE_SUBS, productIds);
        } catch (Exception e) {
            Log.w(LOG_TAG, ":: getValidSubscriptionInfos ::" + e.getMessage());
            return new ArrayList<SubscriptionInfo>();
        }
    }

    private List<SubscriptionInfo> getSkuInfos(String type, ArrayList<String> productIds) throws Exception {
        Bundle query = new Bundle();
        query.putStringArrayList("ITEM_ID_LIST", productIds);
        Bundle skuDetails = getService().getSkuDetails(API_VERSION, mContext.getPackageName(), type, query);
        List<SubscriptionInfo> infos = new ArrayList<SubscriptionInfo>();
        ArrayList<String> detailsList = skuDetails.getStringArrayList("DETAILS_LIST");
        // A non-OK RESPONSE_CODE or a missing DETAILS_LIST gives an empty result, not an
        // exception. Products the store does not know are simply absent. SubscriptionInfo also
        // serves as the ID and price pair for in-app items.
        if (skuDetails.getInt("RESPONSE_CODE") == RESPONSE_OK && detailsList != null) {
            for (String details : detailsList) {
                JSONObject json = new JSONObject(details);
                infos.add(new SubscriptionInfo(json.getString("productId"), json.getString("price")));
            }
        }
        return infos;
    }

    /* =============================================================== *
     *                            PURCHASE
     * =============================================================== */
    @Override
    protected String selectProductId(String googleProductId, String amazonProductId) {
        return googleProductId;
    }

    /**
     * An already owned product (e.g. bought before a reinstall) is not bought again; its receipt
     * is sent instead. Any other refusal of the store fails the purchase.
     */
    @Override
    protected void purchase(final String productId, final PurchaseType type, final Activity activity) {
        Utils.executeBackgroundTask(new AutomaticInvokerTask<Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                tryPurchase(productId, type, activity);
                return null;
            }
        });
    }

    private void tryPurchase(String productId, PurchaseType type, final Activity activity) {
        try {
            // The public user ID goes along as the developer payload of the purchase.
            Bundle buyIntentBundle = getService().getBuyIntent(API_VERSION, mContext.getPackageName(), productId,
                    getItemType(type), PreferencesHelper.getPublicUserId());
            int responseCode = buyIntentBundle.getInt("RESPONSE_CODE");
            if (responseCode == RESPONSE_OK) {
                // Set before the buy intent starts, because its result arrives later in
                // handlePurchaseIntentIfNeeded.
                mPendingPurchaseType = type;
                final PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                // The buy intent is started from the activity on the UI thread, not from this
                // background task.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startBuyIntent(pendingIntent, activity);
                    }
                });
            } else if (responseCode == RESPONSE_ITEM_ALREADY_OWNED) {
                // Runs on the background thread, so its exceptions fall into the catch below and
                // fail the purchase.
                sendOwnedReceipt(productId, type);
            } else {
                postPurchaseFailed();
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: purchase ::", e);
            postPurchaseFailed();
        }
    }

    private void startBuyIntent(PendingIntent pendingIntent, Activity activity) {
        try {
            // The request code lets handlePurchaseIntentIfNeeded recognize the result. The empty
            // fill-in intent and zero flags leave the pending intent unchanged.
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), REQUEST_CODE_PURCHASE,
                    new Intent(), 0, 0, 0);
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: startBuyIntent ::", e);
            postPurchaseFailed();
        }
    }

    private String getItemType(PurchaseType type) {
        // Every type other than COVER is bought and looked up as a subscription.
        return type == PurchaseType.COVER ? TYPE_INAPP : TYPE_SUBS;
    }

    private void sendOwnedReceipt(String productId, PurchaseType type) throws InterruptedException {
        Bundle purchases = getService().getPurchases(API_VERSION, mContext.getPackageName(), getItemType(type), null);
        ArrayList<String> productIds = purchases.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
        // The item list and the data list are parallel. Example: for the item list [a, b] and
        // productId b, the index is 1, so the second data entry is sent. A missing list or product
        // fails the purchase.
        int index = productIds == null ? -1 : productIds.indexOf(productId);
        if (index < 0) {
            postPurchaseFailed();
        } else {
            trySendReceipt(purchases.getStringArrayList("INAPP_PURCHASE_DATA_LIST").get(index), type);
        }
    }

    /**
     * Only results of REQUEST_CODE_PURCHASE are billing results; the purchase data goes to the
     * server as the receipt.
     */
    public void handlePurchaseIntentIfNeeded(int requestCode, int resultCode, Intent data)
            throws ApiNotInitializedException {
        if (requestCode != REQUEST_CODE_PURCHASE) {
            return;
        }
        // A missing RESPONSE_CODE extra counts as OK through the default value. A cancelled flow
        // or a null intent fails the purchase.
        if (resultCode == Activity.RESULT_OK && data != null
                && data.getIntExtra("RESPONSE_CODE", RESPONSE_OK) == RESPONSE_OK) {
            sendReceipt(data.getStringExtra("INAPP_PURCHASE_DATA"), mPendingPurchaseType);
        } else {
            postPurchaseFailed();
        }
    }

    @Override
    protected void sendReceiptRequest(String receiptJson, PurchaseType type, RequestListener<Reader> listener)
            throws ApiNotInitializedException {
        // Any type other than COVER goes to the subscription endpoint.
        if (type == PurchaseType.COVER) {
            ServerHelper.sendGoogleCoverReceiptToServer(receiptJson, listener);
        } else {
            ServerHelper.sendGoogleSubscriptionReceiptToServer(receiptJson, listener);
        }
    }

    /* =============================================================== *
     *                            RESTORE
     * =============================================================== */
    @Override
    public void handleRestorePurchases() {
        Utils.executeBackgroundTask(new AutomaticInvokerTask<Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                tryRestorePurchases();
                return null;
            }
        });
    }

    private void tryRestorePurchases() {
        try {
            ArrayList<GoogleReceipt> receipts = getOwnedReceipts(TYPE_INAPP);
            // If either query throws, nothing is sent.
            receipts.addAll(getOwnedReceipts(TYPE_SUBS));
            trySendRestore(GsonHelper.parsePurchaseReceiptsToJson(receipts));
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: handleRestorePurchases ::", e);
            // The toast shows the exception message, for example the timeout message from
            // getService.
            Toaster.toastLong(R.string.toast_error_restore_failed, e.getMessage());
        }
    }

    private ArrayList<GoogleReceipt> getOwnedReceipts(String type) throws Exception {
        ArrayList<GoogleReceipt> receipts = new ArrayList<GoogleReceipt>();
        Bundle purchases = getService().getPurchases(API_VERSION, mContext.getPackageName(), type, null);
        ArrayList<String> purchaseDataList = purchases.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        // A missing list counts as no purchases rather than an error.
        if (purchaseDataList != null) {
            for (String purchaseData : purchaseDataList) {
                receipts.add(GsonHelper.parseGoogleReceiptFromJson(purchaseData));
            }
        }
        return receipts;
    }

    @Override
    protected void sendRestoreRequest(String restoreJson, RequestListener<Reader> listener)
            throws ApiNotInitializedException {
        ServerHelper.sendGoogleRestoreRequest(restoreJson, listener);
    }
}
