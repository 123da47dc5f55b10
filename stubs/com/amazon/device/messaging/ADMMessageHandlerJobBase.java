// Stand-in for Amazon Device Messaging's ADMMessageHandlerJobBase, which is not served.
package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;

/** Job-based ADM handler: ADMMessageReceiver makes one per intent and calls it directly. */
public abstract class ADMMessageHandlerJobBase {
    final void handle(Context context, Intent intent) {
        if (!ADM.ACTION_REGISTRATION.equals(intent.getAction())) {
            onMessage(context, intent);
        } else if (intent.hasExtra(ADM.EXTRA_ERROR)) {
            onRegistrationError(context, intent.getStringExtra(ADM.EXTRA_ERROR));
        } else if (intent.hasExtra(ADM.EXTRA_UNREGISTERED)) {
            onUnregistered(context, intent.getStringExtra(ADM.EXTRA_UNREGISTERED));
        } else {
            onRegistered(context, intent.getStringExtra(ADM.EXTRA_REGISTRATION_ID));
        }
    }

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onRegistrationError(Context context, String error);

    protected abstract void onUnregistered(Context context, String registrationId);
}
