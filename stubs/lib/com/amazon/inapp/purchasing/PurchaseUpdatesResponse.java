// Stand-in for Amazon's In-App Purchasing API v1 PurchaseUpdatesResponse (its fields are what Gson sends to the server).
package com.amazon.inapp.purchasing;

import java.util.Set;

public class PurchaseUpdatesResponse {

    public enum PurchaseUpdatesRequestStatus {
        SUCCESSFUL, FAILED
    }

    private final String requestId;
    private final String userId;
    private final PurchaseUpdatesRequestStatus purchaseUpdatesRequestStatus;
    private final Set<Receipt> receipts;

    PurchaseUpdatesResponse(String requestId, String userId, Set<Receipt> receipts) {
        this.requestId = requestId;
        this.userId = userId;
        // Always SUCCESSFUL here; the real response can report FAILED.
        this.purchaseUpdatesRequestStatus = PurchaseUpdatesRequestStatus.SUCCESSFUL;
        this.receipts = receipts;
    }

    public PurchaseUpdatesRequestStatus getPurchaseUpdatesRequestStatus() {
        return purchaseUpdatesRequestStatus;
    }
}
