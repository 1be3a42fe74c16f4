// Stand-in for Amazon's In-App Purchasing API v1 ItemDataResponse: every requested SKU is unavailable.
package com.amazon.inapp.purchasing;

import java.util.HashMap;
import java.util.Map;

public class ItemDataResponse {

    public enum ItemDataRequestStatus {
        SUCCESSFUL, SUCCESSFUL_WITH_UNAVAILABLE_SKUS, FAILED
    }

    /**
     * Fixed status and an empty item map whatever was asked; the real response reflects the store.
     */
    public ItemDataRequestStatus getItemDataRequestStatus() {
        return ItemDataRequestStatus.SUCCESSFUL_WITH_UNAVAILABLE_SKUS;
    }

    public Map<String, Item> getItemData() {
        return new HashMap<String, Item>();
    }
}
