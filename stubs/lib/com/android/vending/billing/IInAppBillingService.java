// Stand-in for Google Play's In-app Billing v3 service interface (IInAppBillingService.aidl); answers unpaid.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public interface IInAppBillingService extends IInterface {

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle);

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload);

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken);

    /**
     * The store itself: no product has a price, a purchase of an unowned product fails
     * (ITEM_UNAVAILABLE), and only products a test marked as bought are owned.
     */
    class Stub extends Binder implements IInAppBillingService {

        private static final Stub STORE = new Stub();
        private static final Map<String, String> sBought = new LinkedHashMap<String, String>();

        /** Any binder, even none, connects to this stand-in store. */
        public static IInAppBillingService asInterface(IBinder binder) {
            return STORE;
        }

        /** For tests only: the product of this type ("inapp" or "subs") counts as bought from now on. */
        public static synchronized void markBought(String sku, String type) {
            sBought.put(sku, type);
        }

        /** For tests only: nothing counts as bought any more. */
        public static synchronized void reset() {
            sBought.clear();
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /** Only a bought product is known to the store, and without a price. */
        @Override
        public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            ArrayList<String> details = new ArrayList<String>();
            for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                if (type.equals(sBought.get(sku))) {
                    details.add("{\"productId\":\"" + sku + "\",\"price\":\"\"}");
                }
            }
            Bundle bundle = new Bundle();
            bundle.putInt("RESPONSE_CODE", 0);
            bundle.putStringArrayList("DETAILS_LIST", details);
            return bundle;
        }

        @Override
        public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle bundle = new Bundle();
            // Never a BUY_INTENT: 7 (already owned) if bought, else 4 (unavailable); Google Play
            // returns 0 with a purchase intent.
            bundle.putInt("RESPONSE_CODE", sBought.containsKey(sku) ? 7 : 4);
            return bundle;
        }

        @Override
        public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            ArrayList<String> skus = new ArrayList<String>();
            ArrayList<String> data = new ArrayList<String>();
            ArrayList<String> signatures = new ArrayList<String>();
            for (Map.Entry<String, String> bought : sBought.entrySet()) {
                if (!bought.getValue().equals(type)) {
                    continue;
                }
                String sku = bought.getKey();
                skus.add(sku);
                data.add("{\"packageName\":\"" + packageName + "\",\"productId\":\"" + sku
                        + "\",\"purchaseState\":0,\"purchaseToken\":\"token-" + sku + "\"}");
                // Empty signatures, where Google Play signs each purchase.
                signatures.add("");
            }
            Bundle bundle = new Bundle();
            bundle.putInt("RESPONSE_CODE", 0);
            bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
            bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return bundle;
        }
    }
}
