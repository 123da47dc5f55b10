// Stand-in for Amazon in-app purchasing's PurchaseUpdatesResponse (amazon-appstore-sdk), not usable here.
package com.amazon.device.iap.model;

import java.util.List;

/**
 * Holds one batch of receipts with its request id, user, status and the hasMore flag.
 */
public final class PurchaseUpdatesResponse {
    public enum RequestStatus { SUCCESSFUL, FAILED, NOT_SUPPORTED }

    private final RequestId requestId;
    private final UserData userData;
    private final List<Receipt> receipts;
    private final RequestStatus status;
    private final boolean hasMore;

    public PurchaseUpdatesResponse(RequestId requestId, UserData userData, List<Receipt> receipts,
                                   RequestStatus status, boolean hasMore) {
        this.requestId = requestId;
        this.userData = userData;
        this.receipts = receipts;
        this.status = status;
        this.hasMore = hasMore;
    }

    public RequestId getRequestId() {
        return requestId;
    }

    public UserData getUserData() {
        return userData;
    }

    public List<Receipt> getReceipts() {
        return receipts;
    }

    public RequestStatus getRequestStatus() {
        return status;
    }

    public boolean hasMore() {
        return hasMore;
    }
}
