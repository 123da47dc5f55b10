/*
 * Routes the user to the right screen. Where the ADM class exists, it first starts registration if
 * no registration id is stored. It then opens EulaActivity until the license is accepted, or else
 * starts a ScheduleFetchTask and opens MainActivity with hints. A new intent sent to this activity
 * just starts MainActivity.
 */
package com.brileno.splashtiles;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.amazon.device.messaging.ADM;

public class MobileActivity extends Activity {
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent;

        if (EulaActivity.isAmazonDevice()) {
            ADM admNew = new ADM(getApplicationContext());
            final String pendingRegistration = admNew.getRegistrationId();

            if (pendingRegistration == null) {
                admNew.startRegister();
            }
        }

        if (!EulaActivity.isEulaAccepted(getApplicationContext())) {
            intent = new Intent(getApplicationContext(), EulaActivity.class);
        } else {
            new ScheduleFetchTask(getApplicationContext()).execute("");
            intent = new Intent(getApplicationContext(), MainActivity.class);
            intent.putExtra("showhints", true);
        }

        startActivity(intent);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Intent jumpStart = new Intent(getApplicationContext(), MainActivity.class);
        startActivity(jumpStart);
    }
}
