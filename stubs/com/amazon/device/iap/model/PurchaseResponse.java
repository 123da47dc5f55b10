// Stand-in for Amazon in-app purchasing's PurchaseResponse (amazon-appstore-sdk), not usable here.
package com.amazon.device.iap.model;

/**
 * Holds one purchase's outcome: request id, user, receipt and status, all set once.
 */
public final class PurchaseResponse {
    public enum RequestStatus { SUCCESSFUL, FAILED, INVALID_SKU, ALREADY_PURCHASED, NOT_SUPPORTED }

    private final RequestId requestId;
    private final UserData userData;
    private final Receipt receipt;
    private final RequestStatus status;

    public PurchaseResponse(RequestId requestId, UserData userData, Receipt receipt, RequestStatus status) {
        this.requestId = requestId;
        this.userData = userData;
        this.receipt = receipt;
        this.status = status;
    }

    public RequestId getRequestId() {
        return requestId;
    }

    public UserData getUserData() {
        return userData;
    }

    public Receipt getReceipt() {
        return receipt;
    }

    public RequestStatus getRequestStatus() {
        return status;
    }
}
