/*
 * Hosts one WebView inside a supplied FrameLayout, configures it from values set through the
 * setters, loads a URL and keeps it refreshed with countdown timers. Callers set the URL and
 * options and then call startLoading, which installs TileWebViewClient. That client sends requests
 * for two special hosts to handleProxyRequest, which fetches a remote URL through a per-URL OkHttp
 * client with a cached fallback, or to handleLocalRequest, which serves local files and download
 * status. When the main URL fails, a bundled offline page is shown and a timer runs NetworkChecker
 * until a 200 reply triggers a reload. reset clears timers and settings, and destroy tears the
 * WebView down.
 */
package com.brileno.splashtiles;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import kotlin.Pair;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class SplashWebController {

    private Context context;

    private FrameLayout container;
    private WebView webView;

    /**
     * Seconds between automatic reloads; 0 disables them, because startLoading only builds
     * reloadTimer when this is positive.
     */
    private int reloadSeconds = 0;
    private String url = "";
    private boolean focusOnLoad = false;
    /**
     * Scale percent passed to WebView.setInitialScale before each load; 0 means no fixed scale,
     * and startLoading then turns on overview mode.
     */
    private int initialScale = 0;
    /**
     * Only tested for being positive to decide whether the scrolling chrome client is installed;
     * the scroll distance itself comes from scrollPercent.
     */
    private int scrollPixels = 0;
    private int scrollPercent = 0;
    /**
     * Expected as "user:password" and split at the first colon when the WebView receives an HTTP
     * auth challenge.
     */
    private String credentials= "";
    private float elevation;
    private boolean transparentBackground = false;
    private boolean useWideViewport = true;
    private boolean desktopUserAgent = false;

    /**
     * All three timers restart themselves in onFinish, so they only stop when reset cancels and
     * nulls them.
     */
    private CountDownTimer reloadTimer = null;
    private CountDownTimer keepAliveTimer = null;
    private CountDownTimer offlineTimer = null;

    //Auth clients, keyed on url
    private Map<String, AuthHttpClient> digesters;

    /**
     * Both maps are keyed on the trimmed proxied base URL and hold the content encoding and bytes
     * of the last successful non-MJPEG fetch, which are replayed when a later fetch of that URL
     * fails.
     */
    private Map<String, String> encodings;
    private Map<String, byte[]> cachedBodies;

    /**
     * The WebView is attached at once, but the container stays hidden until startLoading calls
     * showView.
     */
    public SplashWebController(Context context, FrameLayout content, float elevation, boolean hwaccel){

        this.context = context;
        container = content;
        this.elevation = elevation;

        webView = new WebView(context);
        ViewGroup.LayoutParams lpView = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(lpView);
        webView.setElevation(elevation);
        Log.d("VSWEB", "Elevation is "+webView.getElevation());
        container.addView(webView);
        // Hides the whole container, not just the WebView, so nothing shows before the first load.
        hideView();
        // Proxied requests come in on several web view threads at once.
        digesters = new ConcurrentHashMap<>();
        encodings = new ConcurrentHashMap<>();
        cachedBodies = new ConcurrentHashMap<>();
    }

    /**
     * Scrolls to a percentage of the page height after a 300 ms delay. The target is contentHeight
     * × scaleY × scrollPercent / 100, so a content height of 2000 with scale 1 and scrollPercent
     * 25 scrolls to y = 500.
     */
    private void scrollAfterLoad(){
        if (webView != null) {
            webView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    int pixels = (int) (webView.getContentHeight() * webView.getScaleY() * scrollPercent / 100.0F);
                    webView.scrollTo(0, pixels);
                    Log.d("VSWEB", "Scroll to  0,"+Integer.toString(pixels));
                }
            }, 300);
        }
    }

    /**
     * The host match ignores case, and a URI with no host never matches.
     */
    public static boolean isLocalFileUri(Uri uri) {
        return uri.getHost() != null && uri.getHost().equalsIgnoreCase("localfile.net");
    }
    public static boolean isLocalProxyUri(Uri uri) {
        return uri.getHost() != null && uri.getHost().equalsIgnoreCase("localproxy.net");
    }


    /**
     * Installed by startLoading; it reapplies transparency after each page load, starts
     * SyncActivity for two fixed paths, and routes load failures to loadOfflinePage.
     */
    private class TileWebViewClient extends WebViewClient {
        private String pageUrl;
        public boolean transparent = false;

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // The background is made transparent again after every finished page, not only when
            // the client is installed.
            if (transparent) {
                view.setBackgroundColor(Color.TRANSPARENT);
                view.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
                Log.d("MBT", "Setting background transparent");
            }
            if (focusOnLoad) {
                if (!webView.requestFocus())
                    Log.d("MBT","Could not request focus!");
            }
        }

        /**
         * Runs on WebView worker threads, not the UI thread, which is why the handlers below can
         * make blocking network calls. Proxy hosts are checked first, then local-file hosts, then
         * the two fixed paths.
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request){
            if (isLocalProxyUri(request.getUrl())){
                return handleProxyRequest(request);
            }
            if (isLocalFileUri(request.getUrl())){
                Log.d("MBT","Local file url "+request.getUrl());
                return handleLocalRequest(request);
            }
            // When the fixed host is requested at either the checkout or the login path,
            // SyncActivity is started. The method still returns null, so the WebView also loads
            // that page normally.
            if (request.getUrl().getHost() != null && request.getUrl().getPath() != null && request.getUrl().getHost().equalsIgnoreCase("vendor-site.example")) {
                if (request.getUrl().getPath().equalsIgnoreCase("/store/checkout.php") ||
                        request.getUrl().getPath().equalsIgnoreCase("/login/index.php")) {
                    Log.d("MBT", "Loading sync activity because of URL " + request.getUrl());
                    Intent syncIntent = new Intent(context, SyncActivity.class);
                    syncIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(syncIntent);
                    return null;
                }
            }
            return super.shouldInterceptRequest(view,request);
        }

        /**
         * Every navigation is loaded in this same WebView; returning true keeps the system from
         * handing the link to another app.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view,
                                                WebResourceRequest request) {
            view.loadUrl(request.getUrl().toString());
            return true;
        }
        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host,
                                              String realm) {
            Log.d("MBT","Received Auth request");
            // Needs more than three characters and a colon. The split limit of 2 keeps later
            // colons in the password, so "bob:a:b" gives the user "bob" and the password "a:b";
            // otherwise the challenge is cancelled.
            if (credentials.length() > 3 && credentials.contains(":")){
                Log.d("MBT", "Send credentials");
                String [] authFields = credentials.split(":", 2);
                handler.proceed(authFields[0], authFields[1]);
            } else {
                handler.cancel();
            }
        }

        /**
         * Fires for any failing resource, including images and scripts; loadOfflinePage only acts
         * when the failing URL matches the main URL.
         */
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse){
            super.onReceivedHttpError(view,request,errorResponse);
            loadOfflinePage(request);

        }

        @Override
        public void onReceivedError(WebView view,
                                    WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            loadOfflinePage(request);
        }


    }

    public boolean isWebViewFocused(){
        if (webView != null)
            return webView.isFocused();
        return false;
    }




    /**
     * Performs a GET on a fixed check endpoint off the UI thread and returns the HTTP status, or
     * -1 on any exception such as a timeout.
     */
    class NetworkChecker extends AsyncTask<String, Void, Integer> {

        @Override
        protected Integer doInBackground(String... params) {
            int respCode = -1;
            try {
                Log.d("VSWEB","Checking for network return");
                URL url = new URL("https://vendor-site.example/checknet.php");
                HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
                urlConnection.setDoOutput(false);
                urlConnection.setUseCaches(false);
                // Read timeout 5 s, connect timeout 10 s, so one check takes at most about 15 s.
                urlConnection.setReadTimeout(5000);
                urlConnection.setConnectTimeout(10000);
                urlConnection.setRequestMethod("GET");
                respCode = urlConnection.getResponseCode();
                urlConnection.disconnect();
            }catch (Exception e){
                Log.d("VSWEB","Http error "+e);
            }
            return respCode;
        }

        @Override
        protected void onPostExecute(Integer result) {

            //Only a 200 counts as the network being back, other codes such as redirects do not.
            Log.d("VSWEB","Return code "+result);
            // A -1 or any non-200 code does nothing, so the offline timer keeps firing and checks
            // again later.
            if (result == 200) {
                if (offlineTimer != null){
                    offlineTimer.cancel();
                    offlineTimer = null;
                }
                Log.d("VSWEB","Success, reloading "+url);
                if (initialScale > 0) {
                    webView.setInitialScale(initialScale);
                    Log.d("VSWEB", "Using scale of " + initialScale);
                }
                String deviceId = DeviceUtils.getDeviceGuid(context);
                // Replaces the token value with the device GUID, stopping at "&" or whitespace:
                // "…?token=abc&x=1" becomes "…?token=<guid>&x=1".
                String loc = url.replaceAll("token=[^&\\s]+","token="+deviceId);
                webView.loadUrl(loc);
            }
        }
    }


    /**
     * Shows an offline page and starts network polling, but only when the failed request is the
     * main URL once token parameters are ignored.
     */
    public void loadOfflinePage(WebResourceRequest request){
        String urlstripped =url.replaceAll("token=\\S+","");
        String urlcurrent = request.getUrl().toString();
        urlcurrent = urlcurrent.replaceAll("token=\\S+","");

        if (urlcurrent.equals(urlstripped)) {
            Log.d("VSWEB", "Failed to load our url " + url);

            //Need to get offline pages here
            PrefsStore pstore = new PrefsStore(context);
            // offlinePage selects the page: below 1 the default message page with no parameters, 1
            // the message page filled from offlineMsg, and 2 or more the offline video page.
            int pageToShow = pstore.getInt("offlinePage");
            String offlineUrl = "file:///android_asset/matrix_int.htm";
            if (pageToShow >= 1) {
                try {
                    if (pageToShow == 1) {
                        String msg = pstore.getString("offlineMsg");
                        String[] lines = msg.split("\\r?\\n");
                        Log.d("VSWEB", "MSG has " + lines.length + " lines");
                        StringBuilder paramStr = new StringBuilder();
                        for (int x = 0; x < lines.length; x++) {
                            // Each line becomes a numbered parameter: "Closed\nBack soon" gives
                            // "msg0=Closed&msg1=Back+soon&", trailing "&" included.
                            paramStr.append("msg" + Integer.toString(x) + "=" + URLEncoder.encode(lines[x], "UTF-8") + '&');
                        }
                        offlineUrl = "file:///android_asset/matrix_int.htm?" + paramStr;
                    } else {
                        pstore.getString("offlineVid");
                        offlineUrl = "file:///android_asset/play_offlinevid.htm";
                    }
                } catch (Exception e) {
                }
            }
            Log.d("VSWEB", "Loading offline content " + offlineUrl);
            if (initialScale > 0) {
                webView.setInitialScale(initialScale);
                Log.d("VSWEB", "Using scale of " + initialScale);
            }
            webView.loadUrl(offlineUrl);
            //Add a timer to check the network again, hope to auto detect network recovery
            if (offlineTimer != null){
                offlineTimer.cancel();
                offlineTimer = null;
            }
            // Lasts 300000 ms with 60000 ms ticks that only log. onFinish runs NetworkChecker and
            // restarts the timer, so the network is checked every five minutes until a 200 reply
            // or reset cancels it.
            offlineTimer = new CountDownTimer(300000, 60000) {
                public void onTick(long millisUntilFinished) {
                    Log.d("VSWEB","Offline timer tick");
                }
                public void onFinish() {
                    Log.d("VSWEB","Offline timer finish");
                    new NetworkChecker().execute();
                    offlineTimer.start();
                }
            };
            offlineTimer.start();
        }
    }

    public void hideView(){
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    public void showView(){
        if (container != null) {
            container.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The flag only decides whether the WebView is destroyed and rebuilt; timers are always
     * stopped and per-load settings cleared. transparentBackground, useWideViewport and
     * desktopUserAgent keep their values.
     */
    public void reset(boolean reset){
        if (reloadTimer != null) {
            reloadTimer.cancel();
            reloadTimer = null;
        }
        if (keepAliveTimer != null) {
            keepAliveTimer.cancel();
            keepAliveTimer = null;
        }
        if (offlineTimer != null) {
            offlineTimer.cancel();
            offlineTimer = null;
        }

        if (webView != null && reset){
            recreateWebView();
        }

        reloadSeconds = 0;
        url = "";
        focusOnLoad = false;
        initialScale = 0;
        scrollPixels = 0;
        scrollPercent = 0;
        credentials = "";
        hideView();
    }

    /**
     * The old WebView is removed from the container before destroy is called. The new one has no
     * client or settings until startLoading runs again.
     */
    public void recreateWebView(){

        if (webView != null){
            if(container != null) {
                container.removeView(webView);
            }
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }
        webView = new WebView(context);
        ViewGroup.LayoutParams lpView = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(lpView);
        webView.setElevation(elevation);
        Log.d("VSWEB", "Elevation is "+webView.getElevation());

        container.addView(webView);

    }

    /**
     * Launches the app named by an "android-app:" URI. On API 23 and later nothing is launched
     * unless the app may draw overlays, and a failing permission check also returns quietly.
     */
    public void launchIntent(String uri){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                if (!Settings.canDrawOverlays(context)) {
                    Log.d("VSWEB", "No overlay permissions!");
                    return;
                }
            } catch (Exception e) {
                Log.d("VSWEB", "No overlay permissions! " + e.getMessage());
                return;
            }
        }
        try{

            Intent intent = Intent.parseUri(uri, Intent.URI_ANDROID_APP_SCHEME);
            intent.setComponent(null);  // the page names the app, not one of its components
            intent.setSelector(null);
            // Starting an activity from a context that is not an Activity needs a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            Log.d("VSWEB","Starting android intent "+intent.toUri(Intent.URI_ANDROID_APP_SCHEME));
            context.startActivity(intent);
        }
        catch (Exception e) {
            Log.e("VSWEB","Could not find activity "+uri);
            Log.e("VSWEB","Msg "+e.getMessage());
        }

    }

    public boolean canGoBack(){
        if (webView != null){
            return webView.canGoBack();
        }
        return false;
    }

    public void goBack(){
        if (webView != null){
            webView.goBack();
        }

    }



    /**
     * Expects the setters to have been called first. Installs the client and settings, shows the
     * container, loads url, then starts the reload and keep-alive timers.
     */
    public void startLoading(){
        TileWebViewClient wc = new TileWebViewClient();
        if (transparentBackground){
            wc.transparent = true;
            webView.setWebViewClient(wc);
            webView.setBackgroundResource(android.R.color.transparent);
            webView.setBackgroundColor(Color.TRANSPARENT);
            webView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
            Log.d("VSWEB","Setting background resource transparent");
        } else {
            webView.setWebViewClient(wc);
            webView.setBackgroundColor(ContextCompat.getColor(context,android.R.color.black));
            webView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
        }

        Log.d("VSWEB","Hardware accel: "+webView.isHardwareAccelerated());
        WebSettings webSettings = webView.getSettings();
        Log.d("VSWEB","webview version "+webSettings.getUserAgentString());
        // Compatibility mode lets some insecure subresources load on secure pages instead of
        // blocking all of them.
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        // Media can autoplay without a tap.
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        webSettings.setUseWideViewPort(useWideViewport);
        if (desktopUserAgent){
            webSettings.setUserAgentString("Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/64.0.3282.137 Safari/537.36");
        }

        // A fixed scale takes priority; with no scale, overview mode zooms out so the page width
        // fits the view.
        if (initialScale > 0) {
            webView.setInitialScale(initialScale);
            Log.d("VSWEB","Using scale of "+initialScale);
        } else {
            webSettings.setLoadWithOverviewMode(true);
        }
        //For touch screens, also for resizing overlay view
        webSettings.setSupportZoom(true);
        webSettings.setDisplayZoomControls(false);

        // Scrolling is hooked to progress reaching 100, so scrollAfterLoad runs after each load,
        // reloads included.
        if (scrollPixels > 0 || scrollPercent > 0) {
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    if(view.getProgress() == 100) {
                        scrollAfterLoad();
                    }
                }

            });
        } else {
            webView.setWebChromeClient(new WebChromeClient());
        }
        showView();
        wc.pageUrl = url;
        webView.loadUrl(url);
        if (focusOnLoad) {
            if (!webView.requestFocus())
                Log.d("VSWEB","Could not request focus!");
        }

        if (reloadSeconds > 0) {
            // Runs for reloadSeconds × 1000 ms, so 60 gives a reload every 60000 ms. onFinish
            // reapplies the scale, reloads url and restarts the timer.
            reloadTimer = new CountDownTimer(1000 * reloadSeconds, 1000) {
                public void onTick(long millisUntilFinished) {
                }
                public void onFinish() {
                    if (initialScale > 0) {
                        webView.setInitialScale(initialScale);
                        Log.d("VSWEB","Using scale of "+initialScale);
                    }
                    webView.loadUrl(url);
                    Log.d("VSWEB","Reloading page");
                    reloadTimer.start();
                }
            };
            reloadTimer.start();
        }

        //Add timer to make sure app is kept alive
        keepAliveTimer = new CountDownTimer(500000, 5000) {
            public void onTick(long millisUntilFinished) {
            }
            public void onFinish() {
                if (keepAliveTimer != null) {
                    keepAliveTimer.start();
                }
            }
        };
        keepAliveTimer.start();
    }

    public void pushData(String data){
        // Parsed outside the try, so non-numeric data throws NumberFormatException to the caller.
        // Only an integer is ever placed in the script, for example "ui.pushDataUI(42);".
        int dataval = Integer.parseInt(data);
        try {
            String code = "ui.pushDataUI(" + dataval + ");";
            webView.evaluateJavascript(code, null);
            Log.d("VSWEB","Pushd call success");
        } catch (Exception e){
            Log.d("VSWEB","Pushd call failed");
        }
    }

    /**
     * Makes the WebView focusable at once, so the WebView must exist when this is called.
     */
    public void setFocusOnLoad(boolean focus){
        focusOnLoad = focus;
        webView.setFocusable(true);
    }
    public void setInitialScale(int scale){
        initialScale = scale;
    }
    public void setTransparentBackground(boolean trans){
        transparentBackground = trans;
    }

    public void setUrl(String mURL){
        url = mURL;
    }

    public void setCredentials(String creds){
        credentials = creds;
    }

    public void setUseWideViewport(boolean wide){
        useWideViewport = wide;
    }

    /**
     * reset(false) stops the timers and clears settings without building a new WebView; the
     * existing one is then detached and destroyed.
     */
    public void destroy(){
        reset(false);
        if (webView != null) {
            if (container != null) {
                container.removeView(webView);
            }
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }
    }

    /**
     * Answers local-file requests from the query parameters url, mod, i, name and size. A path
     * containing "status" returns the download state, a name without i streams a stored file, and
     * i with url checks or starts a download and returns JSON. Anything else returns null.
     */
    public WebResourceResponse handleLocalRequest(WebResourceRequest request){
        String name = "";
        long size = -1;
        String path = "";
        String mtime = "";
        int downloadPort = -1;

        try {
            Set<String> params = request.getUrl().getQueryParameterNames();
            for (String param : params) {
                String value = request.getUrl().getQueryParameter(param);
                if (param.equalsIgnoreCase("url")) {
                    path = value;
                } else if (param.equalsIgnoreCase("mod")) {
                    mtime = value;
                } else if (param.equalsIgnoreCase("i")) {
                    try {
                        downloadPort = Integer.parseInt(value);
                    } catch (Exception e) {
                        downloadPort = -1;
                    }
                } else if (param.equalsIgnoreCase("name")) {
                    // The name is lowercased, so page requests that differ only in case open the
                    // same stored file.
                    name = value.toLowerCase();
                } else if (param.equalsIgnoreCase("size")) {
                    try {
                        size = Long.parseLong(value);
                    } catch (Exception e) {
                        size = -1; //Best value we can do
                    }
                }
            }
            // Example reply: {"stat": <FileDownloader.activeDownloads>} with an open CORS header
            // so page scripts can read it.
            if (request.getUrl().getPath().contains("status")) {
                Log.d("VSWEB","Stat request: "+FileDownloader.activeDownloads);
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-type", "application/json");
                headers.put("Access-Control-Allow-Origin", "*");
                JSONObject body = new JSONObject();
                body.put("stat", FileDownloader.activeDownloads);
                String bodyString = body.toString();
                InputStream data = new ByteArrayInputStream(bodyString.getBytes());
                return new WebResourceResponse("application/json", "utf-8", HttpURLConnection.HTTP_OK, "OK", headers, data);
            } else if (downloadPort < 0 && name.length() > 1){
                Log.d("VSWEB","Serving local file");
                //Serve from internal storage
                try {
                    FileInputStream stream = context.openFileInput(name);
                    return new WebResourceResponse("video/mp4", null, stream);
                } catch (Exception e){
                    Log.d("VSWEB","Failed to open file "+name);
                    Log.d("VSWEB","Error: "+e.getMessage());
                    Map<String, String> headers = new HashMap<String, String>();
                    headers.put("Retry-After", "300");
                    return new WebResourceResponse("video/mp4", null, 503, "Service Unavailable", headers, null);
                }
            } else if (downloadPort >=0 && path.length() > 3){
                Log.d("VSWEB","Checking file "+name);
                boolean onDisk = FileDownloader.isFileCurrent(name, path, mtime,size, context);
                if (!onDisk){
                    //download file to device
                    FileDownloader.downloadFile(name,path,context);
                }
                //Always return the device based url
                String url = "https://localfile.net/serve?name="+ URLEncoder.encode(name,"utf-8");

                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-type", "application/json");
                headers.put("Access-Control-Allow-Origin", "*");

                JSONObject body = new JSONObject();
                body.put("i", downloadPort);
                body.put("name", name);
                body.put("url", url);
                body.put("ready", onDisk);
                String bodyString = body.toString();

                InputStream data = new ByteArrayInputStream(bodyString.getBytes());
                return new WebResourceResponse("application/json", "utf-8", HttpURLConnection.HTTP_OK, "OK", headers, data);
            }
        } catch(Exception e) {
            Log.d("Proxy", "Exception "+e.toString() );
            return null;
        }
        // Returning null lets the WebView handle the request itself.
        return null;
    }

    /**
     * Fetches sturl, optionally with the stuser and stasswd credentials, and forwards every other
     * query parameter. The mere presence of stmjpeg, whatever its value, switches to streaming.
     */
    public WebResourceResponse handleProxyRequest(WebResourceRequest request){

        String baseURL = "";
        String username ="";
        String password = "";
        String mjpeg = "";
        StringBuilder qs = new StringBuilder();

        try {
            Set<String> params = request.getUrl().getQueryParameterNames();
            for (String param : params) {
                String value = request.getUrl().getQueryParameter(param);
                if (param.equalsIgnoreCase("sturl")) {
                    baseURL = value;
                } else if (param.equalsIgnoreCase("stuser")) {
                    username = value;
                } else if (param.equalsIgnoreCase("stmjpeg")) {
                    mjpeg = "1";
                } else if (param.equalsIgnoreCase("stasswd")) {
                    password = value;
                } else {
                    qs.append("&");
                    qs.append(param);
                    qs.append("=");
                    qs.append(URLEncoder.encode(value, "utf-8"));
                }
            }
            if (qs.length() > 0){
                // The leading "&" becomes "?": parameters a=1 and b="x y" give "?a=1&b=x+y".
                qs.replace(0,1,"?");
            }

            String credentials = username+":"+password;
            // An "android-app" target launches an app instead of fetching, and null is returned.
            if (baseURL.length() >0 && baseURL.startsWith("android-app")){
                launchIntent(baseURL);
            } else if (baseURL.length() >0 ) {

                // One AuthHttpClient per trimmed base URL, built with the credentials of the first
                // request; later requests reuse it even if they carry other credentials.
                if (!digesters.containsKey(baseURL.trim())) {
                    Log.d("proxy", "New digester for " + baseURL);
                    AuthHttpClient authClient = new AuthHttpClient(username, password);
                    digesters.put(baseURL.trim(), authClient);
                }
                OkHttpClient client = digesters.get(baseURL.trim()).httpClient;

                Log.d("Proxy", "Proxy for url " + baseURL + qs);
                Request.Builder builder = new Request.Builder();
                builder.url(baseURL.trim() + qs);
                Request req = builder.build();
                Log.d("Proxy", req.toString());
                Long ts = System.currentTimeMillis();
                // A synchronous call, made on the WebView's intercept thread.
                Response resp = client.newCall(req).execute();
                Log.d("Proxy", "Request complete " + (System.currentTimeMillis() - ts) + " ms size:" + resp.body().contentLength() + " " + resp.message());
                // The MJPEG body is passed on as a live stream with lowercased headers and is not
                // closed here, since the WebView keeps reading it.
                if (mjpeg.length() == 1) {
                    if (resp.isSuccessful()) {
                        Map<String, String> headers = new HashMap<String, String>();
                        for (Pair<? extends String, ? extends String> header : resp.headers()) {
                            headers.put(header.getFirst().toLowerCase(), header.getSecond());
                            Log.d("VSWEB", "Proxy header " + header.getFirst() + " " + header.getSecond());
                        }

                        Log.d("VSWEB", "Mime is: " + headers.get("content-type"));
                        return new WebResourceResponse(headers.get("content-type"), null, resp.code(), resp.message(), headers, resp.body().byteStream());
                    }
                    Log.d("Proxy", "MJPEG Failed");
                    //Clean up
                    resp.close();
                    // Evicting pooled connections makes the next attempt open a fresh connection.
                    client.connectionPool().evictAll();
                    return null;
                } else {
                    if (resp.isSuccessful()) {
                        // Defaults to "utf-8" when the response has no content-encoding header;
                        // the value is passed as the response encoding.
                        String encoding = resp.header("content-encoding", "utf-8");
                        byte[] body = resp.body().bytes();
                        encodings.put(baseURL.trim(), encoding);
                        cachedBodies.put(baseURL.trim(), body);
                        InputStream formattedBody = new ByteArrayInputStream(body);
                        resp.close();
                        return new WebResourceResponse(guessMimeType(baseURL), encoding, formattedBody);
                    } else {
                        Log.d("Proxy", "Failed");
                        //Clean up
                        resp.close();
                        client.connectionPool().evictAll();
                        // When the fetch fails, the last good body for the same URL is served;
                        // with none cached, the WebView gets null.
                        if (encodings.containsKey(baseURL.trim())) {
                            InputStream formattedBody = new ByteArrayInputStream(cachedBodies.get(baseURL.trim()));
                            return new WebResourceResponse(guessMimeType(baseURL), encodings.get(baseURL.trim()), formattedBody);
                        } else {
                            return null;
                        }
                    }
                }
            }
        } catch(Exception e) {
            Log.d("Proxy", "Exception "+e.toString() );
            return null;
        }
        return null;
    }

    public static String guessMimeType(String url) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            switch(extension){
                case "apng":
                    return "image/apng";
                case "png":
                    return "image/png";
                case "gif":
                    return "image/gif";
                case "svg":
                    return "image/svg+xml";
                case"webp":
                    return "image/webp";
                case "avif":
                    return "image/avif";
                default:
                    return "image/jpeg";
            }
        }
        return "image/jpeg";
    }


}
