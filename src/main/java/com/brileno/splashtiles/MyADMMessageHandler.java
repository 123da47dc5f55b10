/*
 * ADM message handler that forwards each received message, each new registration id and each
 * removed registration id to AdmMessageHandler, passing itself as the context. Registration errors
 * reach it, but nothing is done with them.
 */
package com.brileno.splashtiles;

import android.content.Intent;

import com.amazon.device.messaging.ADMMessageHandlerBase;

public class MyADMMessageHandler extends ADMMessageHandlerBase {
    public MyADMMessageHandler() {
        super(MyADMMessageHandler.class.getName());
    }

    @Override
    protected void onMessage(Intent intent) {
        AdmMessageHandler.dispatchMessage(intent, this);
    }

    @Override
    protected void onRegistered(String newRegistrationId) {
        AdmMessageHandler.register(newRegistrationId, this);
    }

    @Override
    protected void onRegistrationError(String error) {
    }

    @Override
    protected void onUnregistered(String oldRegistrationId) {
        AdmMessageHandler.unregister(oldRegistrationId, this);
    }
}
