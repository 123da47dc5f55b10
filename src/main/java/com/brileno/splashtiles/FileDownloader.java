/*
 * Decides whether a file in the app's private storage still matches the server's copy and, if it
 * does not, fetches it over HTTPS into that storage. isFileCurrent compares the local file's
 * modification time and length with the modification instant and size that the server reported.
 * downloadFile streams the response body into the file. activeDownloads is a public static counter
 * that downloadFile increments on entry and decrements on exit.
 */
package com.brileno.splashtiles;

import android.content.Context;
import android.util.Log;

import java.time.Instant;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/** Utility class to check if a file is updated and to update it
 *
 */
public class FileDownloader {
    public static int activeDownloads;

    /**
     * Returns true only when the file exists, mod parses as an instant no later than the file's
     * last-modified time, and the file's length is within 10% of filesize; for example, filesize
     * 1000 accepts local lengths from 900 to 1100. A missing file or an unparseable mod returns
     * false.
     */
    public static boolean isFileCurrent(String filename,String url, String mod, Long filesize,Context context) {

        // check current files
        String[] flist = context.fileList();
        for (int i = 0; i < flist.length; i++) {
            if (filename.equals(flist[i])) {
                File myFile = new File(context.getFilesDir(), flist[i]);
                Long fileModDate = myFile.lastModified();
                // check last modified date
                try {
                    Instant instant = Instant.parse(mod);
                    Long serverModDate = instant.toEpochMilli();
                    // When the server copy is not newer than the local file, size alone decides,
                    // which catches truncated or partial earlier downloads.
                    if (serverModDate <= fileModDate) {
                        if (Math.abs(filesize - myFile.length()) > filesize * 0.1) {
                            Log.d("DOWNL", "File " + filename + " is old, updating");
                            return false;
                        }
                        Log.d("DOWNL", "File " + filename + " is current");
                        return true;
                    } else {
                        Log.d("DOWNL", "File " + filename + " is old, updating");
                        return false;
                    }
                } catch (Exception e) {
                    Log.d("DOWNL", "Could not parse file date");
                }
                // File names in the list are unique, so scanning stops at the first match, and
                // reaching this line means the date could not be parsed.
                break;
            }
        }
        return false;
    }

    /**
     * Replaces filename in private storage with the body of a GET to address. The output file is
     * opened, and so truncated, before the connection is made, so after a failure a shorter file
     * remains, and isFileCurrent's size check then reports it as not current unless it is within
     * 10%.
     */
    public  static void downloadFile(String filename,String address,Context context) {
        ++activeDownloads;
        try {
            FileOutputStream fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
            URL urlObj = new URL(address);
            HttpsURLConnection con = (HttpsURLConnection) urlObj.openConnection();
            con.setRequestProperty("Referer","https://signage-server.example/");
            con.setRequestProperty("User-Agent","Mozilla/5.0 (compatible)");
            con.setRequestProperty("Accept","*/*");
            con.setDoOutput(false);
            con.setDoInput(true);
            con.setUseCaches(false);
            con.setReadTimeout(5000);
            con.setConnectTimeout(10000);
            con.setRequestMethod("GET");
            // The status is only logged, because an error status makes getInputStream throw and
            // the failure lands in the catch.
            int code = con.getResponseCode();
            Log.d("DOWNL","Return code "+code);
            code = con.getContentLength();
            InputStream in = con.getInputStream();
            BufferedInputStream bufferedInputStream= new BufferedInputStream(in);
            byte[] buf = new byte[1024];
            int bytesRead;
            // Copies the body in chunks of 1 KB until the end of the stream.
            while((bytesRead = bufferedInputStream.read(buf))!=-1){
                fos.write(buf, 0, bytesRead);
            }
            fos.close();
            bufferedInputStream.close();
            in.close();
            Log.d("DOWNL","Finished download of "+filename);
        } catch (Exception e) {
            Log.d("DOWNL","Failed to download file "+filename+" reason "+e.toString());
        }
        // The decrement runs after success and after failure, and the clamp keeps the counter from
        // going below zero.
        --activeDownloads;
        if(activeDownloads<0)
            activeDownloads=0;
    }
}
