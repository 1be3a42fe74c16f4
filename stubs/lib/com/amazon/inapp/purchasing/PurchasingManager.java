// Stand-in for Amazon's In-App Purchasing API v1 PurchasingManager; answers unpaid.
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

/**
 * Requests are answered on the main thread: no item has a price, every purchase fails and
 * nothing is owned or restored.
 */
public final class PurchasingManager {

    private static final String USER_ID = "stand-in-user";
    private static BasePurchasingObserver sObserver;
    private static int sRequestCount;

    private PurchasingManager() {
    }

    public static void registerObserver(BasePurchasingObserver observer) {
        sObserver = observer;
    }

    public static String initiateItemDataRequest(Set<String> skus) {
        final String requestId = nextRequestId();
        post(new Runnable() {
            @Override
            public void run() {
                // Here item data is always empty, whatever SKUs are requested.
                sObserver.onItemDataResponse(new ItemDataResponse());
            }
        });
        return requestId;
    }

    public static String initiatePurchaseRequest(final String sku) {
        final String requestId = nextRequestId();
        post(new Runnable() {
            @Override
            public void run() {
                // Here every purchase is answered FAILED with no receipt, while the real store can
                // complete a purchase.
                sObserver.onPurchaseResponse(
                        new PurchaseResponse(requestId, USER_ID, PurchaseResponse.PurchaseRequestStatus.FAILED, null));
            }
        });
        return requestId;
    }

    public static String initiatePurchaseUpdatesRequest(Offset offset) {
        final String requestId = nextRequestId();
        post(new Runnable() {
            @Override
            public void run() {
                sObserver.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(requestId, USER_ID, new HashSet<Receipt>()));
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
