/*
 * Receives Firebase Cloud Messaging pushes, turns their data payload into device actions, and
 * reports refreshed registration tokens to a server. The payload keys come from string resources.
 * The type value, matched ignoring case, selects a full-screen slide, a picture-in-picture slide,
 * the overlay service, a macro, an IR code, a resync or a pushed-data local broadcast. Types
 * outside these are ignored. Token refreshes go through sendRegistrationToServer as a GET query.
 */
package com.brileno.splashtiles;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Set to the service itself in the constructor, so every intent and singleton lookup below
     * uses this service as its context.
     */
    private Context mctx;

    public MyFirebaseMessagingService() {
        mctx = this;
    }

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d("FCMService", "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d("FCMService", "Message data payload: " + remoteMessage.getData());
            String json_key = getString(R.string.json_data_msg_key);
            String json_param1 = getString(R.string.json_data_param1_key);
            String json_param2 = getString(R.string.json_data_param2_key);
            String json_param3 = getString(R.string.json_data_param3_key);
            String json_time = getString(R.string.json_data_time_key);
            // Any of these values is null when its key is missing from the payload.
            String msgType = remoteMessage.getData().get(json_key);
            String msgTime = remoteMessage.getData().get(json_time);
            String msgParam1 = remoteMessage.getData().get(json_param1);
            String msgParam2 = remoteMessage.getData().get(json_param2);
            String msgParam3 = remoteMessage.getData().get(json_param3);
            if (msgType == null) return;  // no type, nothing to act on
            Intent intent;
            if (msgType.equalsIgnoreCase("FULL")) {
                MacroRunner.getInstance(mctx).stopMacro();
                intent = new Intent(mctx, MainActivity.class);
                intent.putExtra("slide",msgParam1);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mctx.startActivity(intent);
            } else if (msgType.equalsIgnoreCase("PIP")) {
                // Param2, when non-empty, is parsed as an integer duration. CLEAR_TASK together
                // with NEW_TASK clears any existing task for the activity before it starts, so a
                // new PIP replaces the old one.
                intent = new Intent(mctx, APIPActivity.class);
                intent.putExtra("slide",msgParam1);
                if (msgParam2 != null && msgParam2.length()>0) {
                    intent.putExtra("dur", Integer.parseInt(msgParam2));
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                mctx.startActivity(intent);
            } else if (msgType.equalsIgnoreCase("OVERL")) {
                // The overlay service starts only when the permission check returns true.
                // Otherwise the check itself may have opened the settings screen or a help page,
                // and nothing is shown. Param3 is read by the service as interactive when it is
                // above zero.
                if (OverlayService.checkOverlayPermission(mctx)) {
                    Intent i = new Intent(mctx, OverlayService.class);
                    i.putExtra("slide", msgParam1);
                    if (msgParam2 != null && msgParam2.length() > 0) {
                        i.putExtra("dur", Integer.parseInt(msgParam2));
                    }
                    if (msgParam3 != null && msgParam3.length() > 0) {
                        i.putExtra("interactive", Integer.parseInt(msgParam3));
                    }
                    mctx.startService(i);
                } else {
                    Log.d("FCMService", "Permission check failed!");
                }
            } else if (msgType.equalsIgnoreCase("MACRO")) {
                // Param1 names the macro to start; the running one is stopped first.
                MacroRunner.getInstance(mctx).stopMacro();
                MacroRunner.getInstance(mctx).startMacro(msgParam1);
            } else if (msgType.equalsIgnoreCase("IRCODE") || msgType.equalsIgnoreCase("IRHEX")) {
                // Both IR types take the same path: param1 and param3 are passed through, and
                // param2 is always parsed as an integer.
                IrUsbClient.getInstance(this).sendIrCode(msgParam1, Integer.parseInt(msgParam2), msgParam3);
            } else if (msgType.equalsIgnoreCase("RESYNC")) {
                intent = new Intent(mctx, SyncActivity.class);
                intent.putExtra("runsync",true);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mctx.startActivity(intent);
            } else if (msgType.equalsIgnoreCase("PUSHD")) {
                LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getApplicationContext());
                // OverlayService registers for this action and forwards param1 to its open web
                // view.
                Intent i = new Intent("com.brileno.splashtiles.PUSHD");
                i.putExtra("pushd", msgParam1);
                lbm.sendBroadcast(i);
            }
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d("FCMService", "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    @Override
    public void onNewToken(String token) {
        Log.d("FCMService", "Refreshed token");

        sendRegistrationToServer(token);
    }

    public void sendRegistrationToServer(String token) {
        try {
            String url = "https://signage-host.example/console/server/regid.php?uuid="+DeviceUtils.getDeviceGuid(mctx);
            url += "&regid=" + URLEncoder.encode(token, "utf-8");
            URL obj = new URL(url);
            HttpsURLConnection connection = (HttpsURLConnection) obj.openConnection();
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setUseCaches(false);
            connection.setReadTimeout(5000);
            connection.setConnectTimeout(10000);
            connection.setRequestMethod("GET");
            // Reading the response code is what sends the request; the body is never read. Any
            // failure, including a 10 s connect or 5 s read timeout, is only logged and not
            // retried here.
            connection.getResponseCode();
            connection.disconnect();
        } catch (Exception e) {
            Log.d("FCM","Http error "+e);
        }
    }

}
