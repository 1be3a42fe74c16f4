// Stand-in for Amazon's In-App Purchasing API v1 PurchasingManager; answers unpaid.
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Requests are answered on the main thread: no item has a price, a purchase of an unowned SKU
 * fails, and only SKUs a test marked as bought are owned and restored.
 */
public final class PurchasingManager {

    private static final String USER_ID = "stand-in-user";
    private static final Set<String> sBought = new LinkedHashSet<String>();
    private static BasePurchasingObserver sObserver;
    private static int sRequestCount;

    private PurchasingManager() {
    }

    /** For tests only: the SKU counts as bought from now on. */
    public static synchronized void markBought(String sku) {
        sBought.add(sku);
    }

    public static void registerObserver(BasePurchasingObserver observer) {
        sObserver = observer;
    }

    public static String initiateItemDataRequest(final Set<String> skus) {
        final String requestId = nextRequestId();
        post(new Runnable() {
            @Override
            public void run() {
                sObserver.onItemDataResponse(new ItemDataResponse(requestId, new HashSet<String>(skus)));
            }
        });
        return requestId;
    }

    public static String initiatePurchaseRequest(final String sku) {
        final String requestId = nextRequestId();
        final boolean isBought;
        synchronized (PurchasingManager.class) {
            isBought = sBought.contains(sku);
        }
        post(new Runnable() {
            @Override
            public void run() {
                sObserver.onPurchaseResponse(isBought
                        ? new PurchaseResponse(requestId, USER_ID, PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL, new Receipt(sku))
                        : new PurchaseResponse(requestId, USER_ID, PurchaseResponse.PurchaseRequestStatus.FAILED, null));
            }
        });
        return requestId;
    }

    public static String initiatePurchaseUpdatesRequest(Offset offset) {
        final String requestId = nextRequestId();
        final Set<Receipt> receipts = new HashSet<Receipt>();
        synchronized (PurchasingManager.class) {
            for (String sku : sBought) {
                receipts.add(new Receipt(sku));
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                sObserver.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(requestId, USER_ID, receipts));
            }
        });
        return requestId;
    }

    private static synchronized String nextRequestId() {
        return "request-" + (++sRequestCount);
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
