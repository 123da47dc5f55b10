// Stand-in for Amazon in-app purchasing's ProductDataResponse (amazon-appstore-sdk), not usable here.
package com.amazon.device.iap.model;

import java.util.Set;

/**
 * Holds a product request's status and the SKUs reported unavailable.
 */
public final class ProductDataResponse {
    public enum RequestStatus { SUCCESSFUL, FAILED, NOT_SUPPORTED }

    private final Set<String> unavailableSkus;
    private final RequestStatus status;

    public ProductDataResponse(Set<String> unavailableSkus, RequestStatus status) {
        this.unavailableSkus = unavailableSkus;
        this.status = status;
    }

    public Set<String> getUnavailableSkus() {
        return unavailableSkus;
    }

    public RequestStatus getRequestStatus() {
        return status;
    }
}
