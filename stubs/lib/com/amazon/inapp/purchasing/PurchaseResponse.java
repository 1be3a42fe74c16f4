// Stand-in for Amazon's In-App Purchasing API v1 PurchaseResponse (its fields are what Gson sends to the server).
package com.amazon.inapp.purchasing;

public class PurchaseResponse {

    public enum PurchaseRequestStatus {
        SUCCESSFUL, FAILED, INVALID_SKU, ALREADY_ENTITLED
    }

    private final String requestId;
    private final String userId;
    private final PurchaseRequestStatus purchaseRequestStatus;
    /**
     * The real class also offers getUserId and getReceipt; here only Gson reads these fields.
     */
    private final Receipt receipt;

    PurchaseResponse(String requestId, String userId, PurchaseRequestStatus status, Receipt receipt) {
        this.requestId = requestId;
        this.userId = userId;
        this.purchaseRequestStatus = status;
        this.receipt = receipt;
    }

    public String getRequestId() {
        return requestId;
    }

    public PurchaseRequestStatus getPurchaseRequestStatus() {
        return purchaseRequestStatus;
    }
}
