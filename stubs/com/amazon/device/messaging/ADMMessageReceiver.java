// Stand-in for Amazon Device Messaging's ADMMessageReceiver, which is not served.
package com.amazon.device.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands each ADM registration or message intent to the registered job handler, which runs at once
 * on the receiving thread, or else starts the service handler with the intent.
 */
public class ADMMessageReceiver extends BroadcastReceiver {
    private final Class<?> serviceHandler;
    private Class<? extends ADMMessageHandlerJobBase> jobHandler;

    public ADMMessageReceiver(Class<?> serviceHandler) {
        this.serviceHandler = serviceHandler;
    }

    /**
     * jobId is ignored: the handler is called directly instead of being enqueued as a job under
     * that id.
     */
    public void registerJobServiceClass(Class<? extends ADMMessageHandlerJobBase> jobHandler, int jobId) {
        this.jobHandler = jobHandler;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (jobHandler == null) {
            context.startService(new Intent(intent).setClass(context, serviceHandler));
            return;
        }
        try {
            jobHandler.getDeclaredConstructor().newInstance().handle(context.getApplicationContext(), intent);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
