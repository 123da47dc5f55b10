/*
 * Turns an incoming push message's intent extras into a local action on the device, and reports
 * this device's push registration id to the server. dispatchMessage reads the message type, the
 * message time and three parameter values from the extras, using keys taken from string resources.
 * It then switches on the type, ignoring case: some types start an activity, others start the
 * overlay service, drive MacroRunner or IrUsbClient, or send a local broadcast, and unknown types
 * are dropped. register and unregister each make one blocking HTTPS GET that carries the device
 * GUID from DeviceUtils, and both ignore the response.
 */
package com.brileno.splashtiles;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

public class AdmMessageHandler {
    static private String TAG = "MyADMMessagingService";

    //------------------ Processing received message:
    public static void dispatchMessage(Intent intent, Context context) {
        Log.i(TAG, "ADMMessageHandler:onMessage");

        // The extra keys come from string resources so they can match the field names used in the
        // server's JSON payload.
        String msgTypeKey = context.getString(R.string.json_data_msg_key);   // The custom key in the JSON object with the message type
        String param1Key = context.getString(R.string.json_data_param1_key); // The custom key in the JSON object with message data
        String param2Key = context.getString(R.string.json_data_param2_key);
        String param3Key = context.getString(R.string.json_data_param3_key);
        String msgTimeKey = context.getString(R.string.json_data_time_key);
        String intentMsgAction = context.getString(R.string.intent_msg_action);

        Bundle extras = intent.getExtras();
        // The three parameters are reused per type: param1 is the slide id, macro id, IR code or
        // push payload, param2 is a duration or repeat count, and param3 is an interactive flag or
        // IR device id.
        String msgType = extras.getString(msgTypeKey);
        String msgTime = extras.getString(msgTimeKey);
        String slideId = extras.getString(param1Key);
        String duration = extras.getString(param2Key);
        String interactive = extras.getString(param3Key);

        // A missing time only triggers this warning because msgTime is not read again, so only a
        // missing type stops processing.
        if (msgType == null || msgTime == null) {
            Log.w(TAG, "ADMMessageHandler:onMessage Unable to extract message data." +
                    "Make sure that msgKey and timeKey values match data elements of your JSON message");
        }
        if (msgType == null) return;  // no type, nothing to act on

        Intent startAdmDisplayIntent;

        // Starting a different activity based on the message type that came from the server
        String category = context.getString(R.string.intent_msg_category);


        // FULL stops any running macro before showing the slide in MainActivity, and NEW_TASK is
        // needed because context may not be an Activity.
        if (msgType.equalsIgnoreCase("FULL")) {
            MacroRunner.getInstance(context).stopMacro();
            startAdmDisplayIntent = new Intent(context, MainActivity.class);
            startAdmDisplayIntent.putExtra("slide", slideId);
            startAdmDisplayIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else if (msgType.equalsIgnoreCase("PIP")) {
            // PIP is honoured only when the allowpip preference is true, and PrefsStore reads an
            // unset key as false, so PIP is off until it is enabled.
            PrefsStore store = new PrefsStore(context.getApplicationContext());
            boolean canUsePip = store.getBoolean("allowpip");
            if (!canUsePip) {
                Log.d(TAG, "Ignored PIP message since not allowed");
                return;
            }
            startAdmDisplayIntent = new Intent(context, APIPActivity.class);
            startAdmDisplayIntent.putExtra("slide", slideId);
            // An absent or empty duration leaves dur unset, while a non-numeric one makes
            // Integer.parseInt throw NumberFormatException.
            if (duration != null && duration.length()>0) {
                startAdmDisplayIntent.putExtra("dur", Integer.parseInt(duration));
            }
            startAdmDisplayIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Together with NEW_TASK, CLEAR_TASK finishes any activities already in the target
            // task, so a new PIP message replaces the one on screen instead of stacking on it.
            startAdmDisplayIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        } else if (msgType.equalsIgnoreCase("OVERL")) {
            // OVERL starts no activity: the overlay runs as a started service, and only when
            // OverlayService reports the permission as granted, otherwise the message is logged
            // and dropped.
            boolean permitted = OverlayService.checkOverlayPermission(context);
            if (permitted) {
                Intent serviceIntent = new Intent(context, OverlayService.class);
                serviceIntent.putExtra("slide", slideId);
                if (duration != null && duration.length() > 0) {
                    serviceIntent.putExtra("dur", Integer.parseInt(duration));
                }
                if (interactive != null && interactive.length() > 0) {
                    serviceIntent.putExtra("interactive", Integer.parseInt(interactive));
                }
                context.startService(serviceIntent);
            } else {
                Log.d(TAG, "Permission check failed!");
            }
            return;  // no activity to run
        }else if(msgType.equalsIgnoreCase("MACRO")) {
            // Any running macro is stopped before the new one is started with slideId as its
            // identifier.
            MacroRunner.getInstance(context).stopMacro();
            MacroRunner.getInstance(context).startMacro(slideId);
            return;  // no activity to run
        }else if(msgType.equalsIgnoreCase("IRCODE") || msgType.equalsIgnoreCase("IRHEX")) {
            // IRCODE and IRHEX share one path: param1 is the code string, param2 is parsed as the
            // repeat count and param3 is passed as the device id, so a missing or non-numeric
            // param2 throws NumberFormatException.
            IrUsbClient.getInstance(context).sendIrCode(slideId,Integer.parseInt(duration),interactive);
            return;  // no activity to run
        }else if(msgType.equalsIgnoreCase("RESYNC")){
            startAdmDisplayIntent = new Intent(context, SyncActivity.class);
            startAdmDisplayIntent.putExtra("runsync",true);
            startAdmDisplayIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }else if(msgType.equalsIgnoreCase("PUSHD")) {
            // PUSHD stays inside the process: the payload goes out as a local broadcast, so only
            // receivers registered with LocalBroadcastManager in this app receive it.
            LocalBroadcastManager broadcastManager=LocalBroadcastManager.getInstance(context.getApplicationContext());
            Intent it=new Intent("com.brileno.splashtiles.PUSHD");
            it.putExtra("pushd",slideId);
            broadcastManager.sendBroadcast(it);
            return;
        } else {
            return;  // no activity to run
        }
        // Only FULL, PIP and RESYNC reach this line, because they are the branches that assign
        // startAdmDisplayIntent and every other branch returns first.
        context.startActivity(startAdmDisplayIntent);


    }

    /**
     * Sends regId to the server, keyed by the device GUID, with regId URL-encoded and the GUID
     * appended as it is. Any failure, including a network error, is logged and swallowed, so the
     * caller gets no signal.
     */
    public static void register(String regId,final Context context)
    {
        Log.d(TAG, "Registering " + regId);

        try {
            String uuid= DeviceUtils.getDeviceGuid(context);
            String url="https://signage-server.example/console/server/regid.php"+
                    "?uuid="+uuid+"&regid="+ URLEncoder.encode(regId,"utf-8");
            URL url_conn=new URL(url);
            HttpsURLConnection con = (HttpsURLConnection) url_conn.openConnection();
            con.setDoOutput(true);
            con.setDoInput(true);
            con.setUseCaches(false);
            con.setReadTimeout( 5000 );
            con.setConnectTimeout( 10000 );
            con.setRequestMethod( "GET" );
            // getResponseCode is the call that actually sends the request, and the status and body
            // are then discarded.
            con.getResponseCode();
            con.disconnect();
        } catch (Exception e) {
            // writing exception to log
            Log.d("ADM","Http error "+e);
        }
    }

    /**
     * Sends regid=0 for this device's GUID, with the same connection setup and error handling as
     * register.
     */
    public static void unregister(String regId,final Context context)
    {
        Log.d(TAG, "Unregistering");
        try {
            String uuid= DeviceUtils.getDeviceGuid(context);
            String url="https://signage-server.example/console/server/regid.php"+
                    "?uuid="+uuid+"&regid=0";
            URL url_conn=new URL(url);
            HttpsURLConnection con = (HttpsURLConnection) url_conn.openConnection();
            con.setDoOutput(true);
            con.setDoInput(true);
            con.setUseCaches(false);
            con.setReadTimeout( 5000 );
            con.setConnectTimeout( 10000 );
            con.setRequestMethod( "GET" );
            con.getResponseCode();
            con.disconnect();
        } catch (Exception e) {
            // writing exception to log
            Log.d("ADM","Http error "+e);
        }
    }

    //-------------------  Class ends
}
