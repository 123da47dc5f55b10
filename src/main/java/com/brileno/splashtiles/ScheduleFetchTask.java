/*
 * Fetches this device's weekly schedule from the server on a background thread, saves it to
 * preferences, and then restarts ScheduleRunner. The JSON reply must contain a name; unless that
 * name is "None", it must also contain dow1 to dow7, which are stored in order as a seven-entry
 * list. The HTTP status, or -1 on any failure, is the task's result.
 */
package com.brileno.splashtiles;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class ScheduleFetchTask extends AsyncTask {

    private Context context = null;

    public ScheduleFetchTask(Context ctx) {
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
            String url = "https://signage-server.example/console/server/fetchschedule.php" +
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

            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
            in.close();

            // parse JSON
            jObject = new JSONObject(response.toString());

            // Seven slots, with index 0 for dow1 through index 6 for dow7, prefilled with empty
            // strings so that set() has a slot to overwrite.
            ArrayList<String> dow = new ArrayList<String>(7);

            for (int i = 0; i < 7; i++) {
                dow.add("");
            }
            String name = jObject.getString("name");

            // For "None", all seven entries stay empty, so a cleared schedule still overwrites the
            // old day values.
            if (!name.equals("None")) {
                dow.set(0, jObject.getString("dow1"));
                dow.set(1, jObject.getString("dow2"));
                dow.set(2, jObject.getString("dow3"));
                dow.set(3, jObject.getString("dow4"));
                dow.set(4, jObject.getString("dow5"));
                dow.set(5, jObject.getString("dow6"));
                dow.set(6, jObject.getString("dow7"));
            }
            Log.d("ScheduleFetch", "Schedule " + name);

            PrefsStore prefs = new PrefsStore(context);
            // Both values are written only after every JSON field has been read, so a malformed
            // reply leaves the stored schedule unchanged.
            prefs.putStringList("dow", dow);
            prefs.putString("schedule", name);

        } catch (Exception e) {
            // writing exception to log
            returnCode = -1;
            Log.d("ScheduleFetch", "Http error " + e);
        }
        return returnCode;
    }


    /**
     * Stops and restarts the runner after every run, including one that returned -1, so it always
     * starts again from whatever schedule is stored.
     */
    protected void onPostExecute(Object result) {
        Log.d("ScheduleFetch", "Return code " + result);
        ScheduleRunner.getInstance(context).stopSchedule();
        ScheduleRunner.getInstance(context).startSchedule();
    }


}
