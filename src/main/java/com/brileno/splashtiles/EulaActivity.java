/*
 * Gates use of the app behind a license screen and reports what kind of device it runs on.
 * onCreate picks a device description, and showDeviceStatus shows it with the license text and
 * wires up the sign button. acceptEula records acceptance in the default shared preferences, then
 * opens SyncActivity. isEulaAccepted reads those same preference keys back, and MainActivity and
 * MobileActivity also call the static checks here.
 */
package com.brileno.splashtiles;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.security.SecureRandom;
import java.util.Date;

public class EulaActivity extends Activity {
    /**
     * Returns true when the ADM class can be loaded by name, so no ADM object is created for the
     * check; a ClassNotFoundException means false.
     */
    public static boolean isAmazonDevice() {
        try {
            Class.forName("com.amazon.device.messaging.ADM");
        } catch (ClassNotFoundException e) {
            return false;
        }

        return true;
    }

    public static boolean isGooglePlayAvailable(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    /**
     * Acceptance needs eulaSigned above zero and a stored kibitz equal to DeviceUtils.sumDigits of
     * the current eth0 MAC address, which is the value acceptEula saved. If that computed value
     * changes later, this check returns false again and the license screen comes back.
     */
    public static boolean isEulaAccepted(Context context) {

        // A device whose model is lumi_tv counts as accepted without any preference being read.
        if (android.os.Build.MODEL.equalsIgnoreCase("lumi_tv")) {
            return true;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int signed = prefs.getInt("eulaSigned", 0);
        String mac1 = DeviceUtils.getMacAddress("eth0");
        int kibitz = prefs.getInt("kibitz", 0);
        int kobitz = DeviceUtils.sumDigits(mac1);

        return signed > 0 && kibitz == kobitz;
    }

    private void showDeviceStatus(String devStr) {
        TextView t = findViewById(R.id.compat);
        TextView eula = findViewById(R.id.terms);
        Button signBtn = findViewById(R.id.sign);

        eula.setText(R.string.eula);
        t.setText("Device is " + devStr);

        signBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                    acceptEula();
            }
        });

        signBtn.setEnabled(true);
    }

    private void acceptEula() {
        // Milliseconds since the epoch, stored as eulaDate; wrapping the value in a Date and
        // calling getTime returns the same number.
        long today = (new Date(System.currentTimeMillis())).getTime();
        String mac = DeviceUtils.getMacAddress("eth0");
        int kobitz = DeviceUtils.sumDigits(mac);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();

        editor.putLong("eulaDate", today);
        editor.putInt("eulaSigned", 1);
        // kibitz must be computed the same way isEulaAccepted computes kobitz, or a fresh
        // acceptance would never match.
        editor.putInt("kibitz", kobitz);
        // apply writes to disk in the background but updates the in-memory preferences at once, so
        // the next activity already sees the accepted state.
        editor.apply();

        Intent intent = new Intent(getApplicationContext(), SyncActivity.class);
        intent.putExtra("showhints", true);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean amznDev = false;
        boolean playAvailable;
        setContentView(R.layout.eulaactivity);
        TextView t = findViewById(R.id.compat);
        TextView eula = findViewById(R.id.terms);
        Button signBtn = findViewById(R.id.sign);
        String devStr = "Google play services not available.  Device supports scheduling, but not remote control.";
        SecureRandom choo =  new SecureRandom();

        eula.setMovementMethod(new ScrollingMovementMethod());
        amznDev = EulaActivity.isAmazonDevice();
        playAvailable = EulaActivity.isGooglePlayAvailable(getApplicationContext());

        // Priority order is Amazon device, then Google Play, then a lumi_tv model, and otherwise
        // the default message already in devStr. For example, a device with both the ADM class and
        // Play services is reported as an Amazon device.
        devStr = amznDev ? "Amazon device" :
                                    (playAvailable ? "Google Play device" :
                                        (android.os.Build.MODEL.equalsIgnoreCase("lumi_tv") ?
                                            "Lumi TV:  Enable MQTT in Lumi profile for remote control of SplashTiles" : devStr));

        showDeviceStatus(devStr);
    }
}
