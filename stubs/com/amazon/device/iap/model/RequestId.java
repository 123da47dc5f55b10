// Stand-in for Amazon in-app purchasing's RequestId (amazon-appstore-sdk), not usable here.
package com.amazon.device.iap.model;

import java.util.UUID;

public final class RequestId {
    private final String id = UUID.randomUUID().toString();

    @Override
    public String toString() {
        return id;
    }
}
