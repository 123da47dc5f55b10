// Stand-in for Amazon in-app purchasing's PurchasingService (amazon-appstore-sdk): the served SDK
// lacks IS_SANDBOX_MODE and needs the Appstore app. This billing service leaves everything unpaid:
// purchases fail and there are no receipts, unless a test has set up the next purchase.
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class PurchasingService {
    /** No live store is behind this service. */
    public static final boolean IS_SANDBOX_MODE = true;

    private static PurchasingListener listener;
    private static String nextReceiptId, nextUserId;
    private static final Map<String, FulfillmentResult> fulfillments = new HashMap<>();

    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    public static RequestId purchase(String sku) {
        final RequestId id = new RequestId();
        final PurchaseResponse response = nextReceiptId == null
                ? new PurchaseResponse(id, new UserData(null, null), null, PurchaseResponse.RequestStatus.FAILED)
                : new PurchaseResponse(id, new UserData(nextUserId, null), new Receipt(nextReceiptId, sku),
                        PurchaseResponse.RequestStatus.SUCCESSFUL);
        // The setup serves a single purchase, whichever sku comes first.
        nextReceiptId = nextUserId = null;
        answer(() -> listener.onPurchaseResponse(response));
        return id;
    }

    public static RequestId getPurchaseUpdates(boolean reset) {
        final RequestId id = new RequestId();
        // The reset flag is ignored and every answer reports success with hasMore false.
        answer(() -> listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(id, new UserData(null, null),
                new ArrayList<>(), PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, false)));
        return id;
    }

    public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
        // Kept only for getFulfillmentForTest; no store is told.
        fulfillments.put(receiptId, result);
    }

    /** Test only: the next purchase succeeds with this receipt id for this Amazon user id. */
    public static void setNextPurchaseForTest(String receiptId, String userId) {
        nextReceiptId = receiptId;
        nextUserId = userId;
    }

    /** Test only: what notifyFulfillment was told for this receipt, or null. */
    public static FulfillmentResult getFulfillmentForTest(String receiptId) {
        return fulfillments.get(receiptId);
    }

    private static void answer(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
