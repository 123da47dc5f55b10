// Stand-in for Amazon in-app purchasing's UserDataResponse (amazon-appstore-sdk), not usable here.
package com.amazon.device.iap.model;

/**
 * Holds a user-data request's id, user and status.
 */
public final class UserDataResponse {
    public enum RequestStatus { SUCCESSFUL, FAILED, NOT_SUPPORTED }

    private final RequestId requestId;
    private final UserData userData;
    private final RequestStatus status;

    public UserDataResponse(RequestId requestId, UserData userData, RequestStatus status) {
        this.requestId = requestId;
        this.userData = userData;
        this.status = status;
    }

    public RequestId getRequestId() {
        return requestId;
    }

    public UserData getUserData() {
        return userData;
    }

    public RequestStatus getRequestStatus() {
        return status;
    }
}
