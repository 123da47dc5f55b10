// Stand-in for Amazon in-app purchasing's FulfillmentResult (amazon-appstore-sdk), not usable here.
package com.amazon.device.iap.model;

public enum FulfillmentResult {
    /**
     * Amazon's enum also has UNAVAILABLE.
     */
    FULFILLED
}
