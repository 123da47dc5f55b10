package com.brileno.splashtiles;

import com.amazon.device.messaging.ADMMessageReceiver;

/**
 * ADM receiver. The class name is probed at runtime so that ADM libraries without the job-based
 * base fall back to the service-based handler.
 */
public class MyADBReceiver extends ADMMessageReceiver {
    public MyADBReceiver() {
        super(MyADMMessageHandler.class);

        // Register the job-based handler only when the ADM library provides it.
        try {
            Class.forName("com.amazon.device.messaging.ADMMessageHandlerJobBase");
            registerJobServiceClass(MyADMMessageJobHandler.class, 8675309);
        }
        catch (ClassNotFoundException e) {
            // Job-based handling is not available.
        }
    }
}
