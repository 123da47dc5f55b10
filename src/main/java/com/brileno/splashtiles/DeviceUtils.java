/*
 * Derives a stable identifier for each device, plus a few related device facts. On Android 11 (API
 * 30) and above, the GUID is read from a private preferences file; if it is absent, it comes from
 * a system property on one model or else from a random UUID, and it is then stored so later calls
 * return the same value. Below that API level, the GUID is built on each call from the MAC address
 * of the active interface and written to the same preferences entry. getMacAddress and
 * getSystemProperty supply the raw values, getDeviceName builds on the GUID, and sumDigits is a
 * standalone helper.
 */
package com.brileno.splashtiles;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class DeviceUtils {
    /**
     * Path of the binary that getSystemProperty runs.
     */
    private static String GETPROP_PATH = "/system/bin/getprop";
    private static String TAG = "Utils";


    public static String getDeviceGuid(Context context) {
        String guid = "";
        String networkInterface;

        final int android_version = android.os.Build.VERSION.SDK_INT;

        if (android_version >= Build.VERSION_CODES.R) {
            // generate guid


            try {
                // From shared preferences
                SharedPreferences p = context.getSharedPreferences("STGUID", Context.MODE_PRIVATE);
                guid = p.getString("GUID", "");

                // A stored value shorter than 2 characters, including the empty default, counts as
                // missing.
                if(guid.length() <2) {
                    // For Lumi, pick the value from prop if exists
                    if (Build.MODEL.equalsIgnoreCase("lumi_tv")) {
                        Log.d("Sig","Getting Lumi guid");
                        // getSystemProperty returns an empty string when the property is unset or
                        // the command fails, and that falls through to UUID generation.
                        guid = getSystemProperty("persist.lumi.guid");
                    }

                    // Create one if not found
                    if (guid.length() < 2) {
                        Log.d("Sig","Generating new guid");
                        guid = UUID.randomUUID().toString();
                    }

                    // Store it
                    SharedPreferences.Editor e = p.edit();
                    // The value is stored lowercased and the return below also lowercases it, so
                    // callers get the same form whether the GUID was just created or read back.
                    e.putString("GUID", guid.toLowerCase());
                    e.apply();
                }
            } catch (Exception e) {
                // On an exception, guid keeps whatever it already held, possibly empty, and that
                // value is still returned.
                Log.d("Sig","Error generating guid!!");
            }
            Log.d("Sig","Our GUID is: " + guid);
            return guid.toLowerCase();
        } else {
            if (context != null) {
                // derive from mac
                ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

                // get connection type
                NetworkInfo networkInfo;
                // Ethernet maps to eth0, and anything else, including no active network or no
                // ConnectivityManager, falls back to wlan0.
                if (manager != null && (networkInfo = manager.getActiveNetworkInfo()) != null
                        && networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET)
                    networkInterface = "eth0";
                else
                    networkInterface = "wlan0";


                String macAddress = getMacAddress(networkInterface);
                Log.d("Sig","Our MAC is: " + macAddress);

                // cache it in case we lose network
                guid = "Acme-Signage-" + macAddress.replaceAll(":", "");
                // Only a real address is cached; with no address, the returned GUID is just the
                // lowercased prefix and nothing is stored.
                if(macAddress.length()>2) {
                    SharedPreferences p = context.getSharedPreferences("STGUID", Context.MODE_PRIVATE);
                    SharedPreferences.Editor e = p.edit();
                    e.putString("GUID", guid.toLowerCase());
                    e.apply();
                }
                return guid.toLowerCase();
            }
            // A null context on older releases yields an empty string.
            return "";
        }

    }

    /**
     * Builds the name as MODEL, an underscore and the last 12 characters of the GUID: for a
     * MAC-based GUID these are the hex MAC, and for a UUID they are its final group, so a GUID
     * ending -0123456789ab gives MODEL_0123456789ab.
     */
    public static String getDeviceName(Context context) {
        if (context != null) {
            // grab the last 12 characters of the guid
            String guid = getDeviceGuid(context);
            guid = guid.substring(guid.length() - 12);
            String deviceName = Build.MODEL + "_" + guid;
            return deviceName;
        } else {
            return "";
        }
    }

    /**
     * Takes the first interface whose name matches interfaceName (ignoring case), or simply the
     * first interface when interfaceName is null, and returns its address as two uppercase hex
     * digits per byte with no separators. An interface with no hardware address, no match at all,
     * or any exception gives an empty string.
     */
    public static String getMacAddress(String interfaceName) {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                if (interfaceName != null) {
                    if (!intf.getName().equalsIgnoreCase(interfaceName)) continue;
                }
                byte[] mac = intf.getHardwareAddress();
                if (mac==null) return "";
                StringBuilder buf = new StringBuilder();
                for (int idx=0; idx<mac.length; idx++)
                    buf.append(String.format("%02X", mac[idx]));
                return buf.toString();
            }
        } catch (Exception ex) { }
        return "";
    }

    /**
     * Runs getprop with the property name and returns the first line of its output, or an empty
     * string when there is no output or the process cannot be started or read. stderr is merged
     * into stdout, so any error text getprop prints would also come back as the value.
     */
    public static String getSystemProperty(String propName) {
        String line;
        BufferedReader input = null;
        Process p = null;
        try {
            p = new ProcessBuilder()
                    .command(GETPROP_PATH, propName)
                    .redirectErrorStream(true)
                    .start();

            input = new BufferedReader(new InputStreamReader(p.getInputStream()));
            line = input.readLine();
            if (line == null) line = "";
            Log.i(TAG, "read System Property: " + propName + "=" + line);

        } catch (Exception ex) {
            Log.e(TAG, "Failed to read System Property " + propName, ex);
            return "";
        } finally {
            // Both cleanup steps run on every path, so neither the pipe nor the child process is
            // left behind.
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                }
            }
            if (p != null) {
                p.destroy();
            }
        }

        return line;
    }

    /** Return sum of all digits in a string
     *
     * @param digitStr String of digits
     * @return  sum of digits.
     */
    public static int sumDigits(String digitStr) {
        // Non-digit characters are skipped, so "a1b23" gives 1+2+3 = 6, and an empty string gives
        // 0.
        int result = 0;

        for (int i = 0; i < digitStr.length(); i++) {
            if(Character.isDigit(digitStr.charAt(i)))
                result += Character.getNumericValue(digitStr.charAt(i));
        }
        return result;

    }


    //-------------------  Class ends
}
