/*
 * Job-based ADM handler that does the same forwarding as MyADMMessageHandler. Here each callback
 * gets the application context as a parameter and passes that on to AdmMessageHandler. A
 * registration error likewise does nothing.
 */
package com.brileno.splashtiles;

import android.content.Context;
import android.content.Intent;

import com.amazon.device.messaging.ADMMessageHandlerJobBase;

public class MyADMMessageJobHandler extends ADMMessageHandlerJobBase {
    @Override
    protected void onMessage(Context appContext, Intent data) {
        AdmMessageHandler.dispatchMessage(data, appContext);
    }

    @Override
    protected void onRegistered(Context appContext, String newRegistrationId) {
        AdmMessageHandler.register(newRegistrationId, appContext);
    }

    @Override
    protected void onRegistrationError(Context appContext, String error) {
    }

    @Override
    protected void onUnregistered(Context appContext, String oldRegistrationId) {
        AdmMessageHandler.unregister(oldRegistrationId, appContext);
    }
}
