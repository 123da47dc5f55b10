// Stand-in for Amazon in-app purchasing's Receipt (amazon-appstore-sdk), not usable here.
package com.amazon.device.iap.model;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public final class Receipt {
    private final String receiptId, sku;

    public Receipt(String receiptId, String sku) {
        this.receiptId = receiptId;
        this.sku = sku;
    }

    public String getReceiptId() {
        return receiptId;
    }

    /**
     * Only receiptId and sku go in here; Amazon's receipt JSON also holds the item type and dates.
     */
    public JSONObject toJSON() {
        Map<String, String> m = new HashMap<>();
        m.put("receiptId", receiptId);
        m.put("sku", sku);
        return new JSONObject(m);
    }
}
