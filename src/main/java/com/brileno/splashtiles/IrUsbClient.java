package com.brileno.splashtiles;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import java.net.URISyntaxException;

/** Client class to communicate with IRUSB app
 *
 */
public class IrUsbClient {
    /**
     * The singleton keeps the first context it was given. Later getInstance arguments are ignored.
     */
    private static IrUsbClient instance;
    private Context context = null;

    public IrUsbClient(Context context) {
        this.context = context;
    }

    /**
     * Get the singleton instance
     * @param context The context we are running in
     * @return The IrUsbClient object
     */
    public static IrUsbClient getInstance(Context context) {
        if(instance==null) {
            instance = new IrUsbClient(context);
        }
        return instance;
    }

    public boolean isPackageInstalled(String packagename) {
        try {
            context.getPackageManager().getApplicationInfo(packagename, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Send IR code to IRUSB service
     * @param hexOrPronto  The IR code (hex or Pronto)
     * @param repeats The number of times to repeat the code
     * @param deviceId  The device id to receive the signal (short ids are not sent)
     */
    public void sendIrCode(String hexOrPronto,int repeats,String deviceId) {
        boolean result;

        // Get service class in IR app
        String packageName = "com.brileno.irusb";
        // An intent URI naming the explicit component, parsed below with URI_ANDROID_APP_SCHEME.
        String intentUri = "android-app://" + packageName +
                "#Intent;component=" + packageName + "/.IRService;end";

        result=isPackageInstalled(packageName);
        if(!result) {
            Log.d("irusb","Irusb not installed");
            return;
        }

        // Send IR command string to the IR app so it can fire a command
        Intent robotIntent = null;
        String errMsg = null;
        try {
            robotIntent = Intent.parseUri(intentUri, Intent.URI_ANDROID_APP_SCHEME);
            robotIntent.putExtra("sendnir", true);
            robotIntent.putExtra("ncode", hexOrPronto);
            robotIntent.putExtra("repeat", repeats);
            // Ids of three characters or fewer leave out the "devid" extra.
            if(deviceId.length()>3)
                robotIntent.putExtra("devid", deviceId);

            Log.d("irusb", "Starting android intent " + robotIntent.toUri(Intent.URI_ANDROID_APP_SCHEME));
            context.startService(robotIntent);
        } catch(URISyntaxException e) {
            Log.e("irusb", "Could not parse URI " + intentUri);
            errMsg = e.getMessage() + " " + e.getReason();
            Log.e("irusb", errMsg);
        } catch(ActivityNotFoundException e) {
            Log.e("irusb", "Could not find activity " + intentUri);
            errMsg = e.getMessage();
            Log.e("irusb", errMsg);
        }
    }


}
