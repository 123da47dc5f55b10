/*
 * Fetches this device's offline-mode settings from the server on a background thread, stores them
 * in preferences, and downloads the offline video when one is needed. The request is a GET keyed
 * by the device GUID. The JSON reply must carry offlinePage, offlineVidSize, offlineVid,
 * offlineVidMod and msgs, and a missing or mistyped field aborts the run before anything is saved.
 * The HTTP status, or -1 on any failure, is the task's result, and onPostExecute only logs it.
 */
package com.brileno.splashtiles;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class OfflineFetchTask extends AsyncTask {

    /**
     * Used for the GUID lookup, for preferences and for file storage, and kept for the lifetime of
     * the task.
     */
    private Context context = null;

    public OfflineFetchTask(Context ctx) {
        this.context = ctx;
    }

    protected Object doInBackground(Object[] sparams) {
        JSONObject jObject;
        StringBuffer response;
        int returnCode = -1;
        URL url_conn = null;
        String uuid;


        try {

            uuid = DeviceUtils.getDeviceGuid(context);
            String url = "https://signage-server.example/console/server/fetchoffline.php" +
                    "?uuid=" + uuid;
            url_conn = new URL(url);

            // Open the connection
            HttpsURLConnection con = (HttpsURLConnection) url_conn.openConnection();
            con.setDoOutput(true);
            con.setDoInput(true);
            con.setUseCaches(false);
            con.setReadTimeout(5000);
            con.setConnectTimeout(10000);
            con.setRequestMethod("GET");
            // A failing status makes getInputStream throw below, which turns the result into -1.
            returnCode = con.getResponseCode();


            BufferedReader in = new BufferedReader(
                    new InputStreamReader(con.getInputStream()));
            String inputLine;
            response = new StringBuffer();

            // readLine drops line breaks, so the lines are joined without them before the JSON is
            // parsed.
            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
            in.close();

            // parse JSON
            jObject = new JSONObject(response.toString());
            int offlinePage = jObject.getInt("offlinePage");
            long offlineVidSize = jObject.getLong("offlineVidSize");
            String offlineVid = jObject.getString("offlineVid");
            String offlineVidMod = jObject.getString("offlineVidMod");
            String msgs = jObject.getString("msgs");

            Log.d("offlineFetch", "Offline page " + offlinePage +
                    " vid " + offlineVid + " mod " + offlineVidMod + " size " + offlineVidSize);

            PrefsStore prefs = new PrefsStore(context);

            // These are saved before the download check, so the settings persist even if the
            // download fails.
            prefs.putString("offlineMsg", msgs);
            prefs.putString("offlineVid", offlineVid);
            prefs.putInt("offlinePage", offlinePage);

            // Check if we should download the vid
            if (offlinePage > 1 && offlineVid.length() > 4) {
                Log.d("offlineFetch", "Checking file for download");
                // Check if file is current
                if (!FileDownloader.isFileCurrent("offline_default_vid.mp4", offlineVid, offlineVidMod,
                        offlineVidSize, context)) {
                    Log.d("offlineFetch", "File must be downloaded");
                    // This runs on the worker thread, so the task finishes only after the download
                    // does.
                    FileDownloader.downloadFile("offline_default_vid.mp4", offlineVid, context);
                }
            }

        } catch (Exception e) {
            // writing exception to log
            returnCode = -1;
            Log.d("offlineFetch", "Http error " + e);
        }
        return returnCode;
    }

    /**
     * Runs on the main thread after doInBackground, with the status code or -1 as the result.
     */
    protected void onPostExecute(Object result) {
        Log.d("offlineFetch", "Return code " + result);

    }


}
