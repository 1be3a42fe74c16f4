/*
 * Connects purchases to Amazon In-App Purchasing, which never returns answers directly and instead
 * calls one observer later. initInAppBilling registers that observer and requests item data for
 * every stored Amazon SKU. The observer fills mPrices, which is the only source for
 * getEditionPrice and getValidSubscriptionInfos. Each purchase stores its type under the request
 * ID, so the asynchronous response can send the receipt to the cover or subscription endpoint. A
 * restore requests all purchase updates and sends the answer to the server as one JSON document.
 */
package com.zaltafen.pmx_client.utils.inappbilling;

import android.app.Activity;
import android.text.TextUtils;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.enums.PurchaseType;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.models.profile.SubscriptionType;
import com.zaltafen.pmx_client.models.user.SubscriptionInfo;
import com.zaltafen.pmx_client.utils.GsonHelper;
import com.zaltafen.pmx_client.utils.Toaster;
import com.zaltafen.server.communication.ServerHelper;
import com.zaltafen.server.communication.exceptions.ApiNotInitializedException;
import com.zaltafen.server.communication.tools.RequestListener;

import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Amazon In-App Purchasing: answers arrive asynchronously at the observer, so prices are cached
 * from the item data of all known covers and subscription types.
 */
public class AmazonInAppBillingHelper extends InAppBillingHelper {

    /**
     * Price text keyed by Amazon SKU and written only by the observer. A SKU is absent until its
     * item data arrives, and a later answer overwrites the earlier price.
     */
    private final Map<String, String> mPrices = new HashMap<String, String>();
    /**
     * Maps each request ID returned by initiatePurchaseRequest to what was bought. The entry is
     * removed when the matching response arrives.
     */
    private final Map<String, PurchaseType> mPendingPurchaseTypes = new HashMap<String, PurchaseType>();

    private final BasePurchasingObserver mObserver = new BasePurchasingObserver(mContext) {
        @Override
        public void onItemDataResponse(ItemDataResponse itemDataResponse) {
            // Any status except FAILED, including a partial success, still carries data for the
            // SKUs the store knows, so those prices are kept.
            if (itemDataResponse.getItemDataRequestStatus() != ItemDataResponse.ItemDataRequestStatus.FAILED) {
                for (Item item : itemDataResponse.getItemData().values()) {
                    mPrices.put(item.getSku(), item.getPrice());
                }
            }
        }

        @Override
        public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
            handlePurchaseResponse(purchaseResponse);
        }

        @Override
        public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {
            handlePurchaseUpdatesResponse(purchaseUpdatesResponse);
        }
    };

    /* =============================================================== *
     *                         OBSERVER / PRICES
     * =============================================================== */
    /**
     * Also called again after a covers update, so the prices of new covers are requested.
     */
    @Override
    public void initInAppBilling() {
        // Registered before the item data request so that the answer reaches this observer.
        PurchasingManager.registerObserver(mObserver);
        // Uses a set so that a SKU shared by a cover and a subscription type is requested only
        // once.
        Set<String> skus = new HashSet<String>();
        for (Cover cover : DatabaseHelper.getCovers()) {
            addSku(skus, cover.mAmazonProductId);
        }
        for (SubscriptionType subscriptionType : DatabaseHelper.getSubscriptionTypes()) {
            addSku(skus, subscriptionType.mAmazonProductId);
        }
        // When no Amazon SKUs are stored, no request is sent.
        if (!skus.isEmpty()) {
            PurchasingManager.initiateItemDataRequest(skus);
        }
    }

    private void addSku(Set<String> skus, String sku) {
        if (!TextUtils.isEmpty(sku)) {
            skus.add(sku);
        }
    }

    @Override
    public void unbindServices() {
    }

    @Override
    public String getEditionPrice(String productId) throws Exception {
        // Reads only the cache and never asks the store. Before item data arrives, or after it
        // failed, every lookup misses and throws.
        String price = mPrices.get(productId);
        if (TextUtils.isEmpty(price)) {
            throw new IllegalArgumentException("No price for " + productId);
        }
        return price;
    }

    @Override
    public List<SubscriptionInfo> getValidSubscriptionInfos(List<SubscriptionType> subscriptionTypes) {
        List<SubscriptionInfo> infos = new ArrayList<SubscriptionInfo>();
        for (SubscriptionType subscriptionType : subscriptionTypes) {
            // Types without a cached price are left out, so before any item data arrives the
            // result is empty. Input order is kept.
            String price = mPrices.get(subscriptionType.mAmazonProductId);
            if (!TextUtils.isEmpty(price)) {
                infos.add(new SubscriptionInfo(subscriptionType.mAmazonProductId, price));
            }
        }
        return infos;
    }

    /* =============================================================== *
     *                             PURCHASE
     * =============================================================== */
    @Override
    protected String selectProductId(String googleProductId, String amazonProductId) {
        return amazonProductId;
    }

    @Override
    protected void purchase(String productId, PurchaseType type, Activity activity) {
        // The returned request ID is the key the later response carries.
        mPendingPurchaseTypes.put(PurchasingManager.initiatePurchaseRequest(productId), type);
    }

    private void handlePurchaseResponse(PurchaseResponse purchaseResponse) {
        // The entry is removed on success and on failure alike. An ID that was never recorded
        // gives null, and null is then treated as COVER.
        PurchaseType type = mPendingPurchaseTypes.remove(purchaseResponse.getRequestId());
        if (purchaseResponse.getPurchaseRequestStatus() == PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL) {
            trySendReceipt(GsonHelper.parseAmazonPurchaseResponseToJson(purchaseResponse),
                    type == null ? PurchaseType.COVER : type);
        } else {
            postPurchaseFailed();
        }
    }

    @Override
    protected void sendReceiptRequest(String receiptJson, PurchaseType type, RequestListener<Reader> listener)
            throws ApiNotInitializedException {
        if (type == PurchaseType.COVER) {
            ServerHelper.sendAmazonCoverPurchaseResponseToServer(receiptJson, listener);
        } else {
            ServerHelper.sendAmazonSubscriptionPurchaseResponseToServer(receiptJson, listener);
        }
    }

    /* =============================================================== *
     *                             RESTORE
     * =============================================================== */
    @Override
    public void handleRestorePurchases() {
        // Offset.BEGINNING asks for every purchase update from the start. The answer comes back
        // through onPurchaseUpdatesResponse.
        PurchasingManager.initiatePurchaseUpdatesRequest(Offset.BEGINNING);
    }

    private void handlePurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {
        // Only a fully successful answer reaches the server. Any other status just shows the
        // restore-failed toast.
        if (purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus()
                == PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL) {
            trySendRestore(GsonHelper.parseAmazonPurchaseUpdatesResponseToJson(purchaseUpdatesResponse));
        } else {
            Toaster.toastLong(R.string.toast_error_restore_failed, "");
        }
    }

    @Override
    protected void sendRestoreRequest(String restoreJson, RequestListener<Reader> listener)
            throws ApiNotInitializedException {
        ServerHelper.sendAmazonRestoreRequest(restoreJson, listener);
    }
}
