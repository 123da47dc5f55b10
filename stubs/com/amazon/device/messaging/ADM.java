// Stand-in for Amazon Device Messaging's ADM (com.amazon.device.messaging.ADM), which is not served.
// There is no ADM service here: this device's registration id is made and kept on the device.
package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;

import java.util.UUID;

public class ADM {
    static final String ACTION_REGISTRATION = "com.amazon.device.messaging.intent.REGISTRATION";
    // Extras of a registration intent: exactly one of them is set.
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_ERROR = "error";
    static final String EXTRA_UNREGISTERED = "unregistered";

    private final Context context;
    private final SharedPreferences prefs;

    public ADM(Context context) {
        this.context = context.getApplicationContext();
        prefs = this.context.getSharedPreferences("com.amazon.device.messaging", Context.MODE_PRIVATE);
    }

    /** This device's registration id, or null when it has none yet. */
    public String getRegistrationId() {
        return prefs.getString(EXTRA_REGISTRATION_ID, null);
    }

    /** Makes a new registration id, keeps it and sends it to the app's ADM receivers. */
    public void startRegister() {
        // Every call replaces the kept id with a fresh one and tells only this app's receivers of
        // the registration action; nothing here ever sends an error or unregistration.
        String id = UUID.randomUUID().toString();
        prefs.edit().putString(EXTRA_REGISTRATION_ID, id).apply();
        Intent intent = new Intent(ACTION_REGISTRATION).setPackage(context.getPackageName());
        for (ResolveInfo r : context.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            context.sendBroadcast(new Intent(intent)
                    .setClassName(r.activityInfo.packageName, r.activityInfo.name)
                    .putExtra(EXTRA_REGISTRATION_ID, id));
        }
    }
}
