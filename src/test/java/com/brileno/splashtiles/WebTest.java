/*
 * Exercises the app's web layer against BackendServer inside Robolectric. The helpers register the
 * device, accept the licence, sync, and build MainActivity or BrowserActivity, then tests call the
 * installed WebViewClient directly with hand-made requests and errors. The tests cover the offline
 * fallback pages, the offline settings fetch and video download, the localfile.net and
 * localproxy.net hosts answered from shouldInterceptRequest, HTTP auth answers, the hand-off to
 * SyncActivity, and pushed data reaching the page. Network hits are counted from
 * BackendServer.requests(), whose counts grow with each fetch within a test.
 */
package com.brileno.splashtiles;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import okio.ByteString;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class WebTest {
    /**
     * The video URL the backend's offline settings point at, which the fetch test expects saved as
     * offlineVid.
     */
    private static final String MEDIA = "https://signage-server.example/media/1001/offline.mp4";

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Where the offline video is expected on disk. After the first download its length is 18, the
     * byte count of "tiny offline video".
     */
    private static File vid() {
        return new File(app().getFilesDir(), "offline_default_vid.mp4");
    }

    private static JSONObject offline() throws Exception {
        // Tests change offline page, mod and video by mutating this object, and the next fetch
        // sees the new values.
        return BackendServer.data().getJSONArray("accounts").getJSONObject(0).getJSONObject("offline");
    }

    private static String register() throws Exception {
        BackendServer.start();
        String guid = DeviceUtils.getDeviceGuid(app());
        // Listing the device's guid under the first account registers it with the backend, and the
        // same guid is the token in the expected slide URL.
        BackendServer.data().getJSONArray("accounts").getJSONObject(0).getJSONObject("devices").put(guid, new JSONObject());
        return guid;
    }

    private static WebView web(Activity a) {
        return TestSupport.webIn(a.findViewById(R.id.webWin));
    }

    private static WebViewClient client(WebView w) {
        return shadowOf(w).getWebViewClient();
    }

    /** Syncs as the Account screen does, then shows slide "lobby" in MainActivity. */
    private static WebView slide() throws Exception {
        TestSupport.acceptLicence();
        // runsync=true starts a sync at once. Waiting for the 18-byte video makes sure the sync,
        // download included, has finished before MainActivity is built.
        Robolectric.buildActivity(SyncActivity.class, new Intent(app(), SyncActivity.class).putExtra("runsync", true)).setup();
        TestSupport.idleUntil(() -> vid().length() == 18);
        return web(Robolectric.buildActivity(MainActivity.class, new Intent(app(), MainActivity.class).putExtra("slide", "lobby")).setup().get());
    }

    private static WebView browser() {
        Intent i = new Intent(app(), BrowserActivity.class).putExtra("url", "https://signage-host.example/help");
        return web(Robolectric.buildActivity(BrowserActivity.class, i).setup().get());
    }

    /**
     * Every hand-made request is a main-frame GET with no headers and no gesture.
     */
    private static WebResourceRequest req(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    private static String body(WebResourceResponse r) throws IOException {
        return new String(r.getData().readAllBytes(), UTF_8);
    }

    private static void fetch() {
        OfflineFetchTask t = new OfflineFetchTask(app());
        t.execute("");
        // The task works off the main thread, so the loop idles the looper until its status is
        // FINISHED.
        TestSupport.idleUntil(() -> t.getStatus() == AsyncTask.Status.FINISHED);
    }

    private static long mediaRequests() {
        return BackendServer.requests().stream().filter(r -> r.startsWith("/media/")).count();
    }

    @Test
    public void failedSlideShowsOfflineContentAndReloadsWhenNetworkIsBack() throws Exception {
        String slide = "https://signage.example/app/display.php?slide=lobby&token=" + register();
        WebView w = slide();
        assertEquals(slide, shadowOf(w).getLastLoadedUrl());
        WebResourceError err = new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
        // A failed sub-resource, here the logo, must leave the slide loaded.
        client(w).onReceivedError(w, req("https://signage.example/logo.png"), err);
        assertEquals(slide, shadowOf(w).getLastLoadedUrl());
        // Only an error for the slide URL itself switches to the offline video page.
        client(w).onReceivedError(w, req(slide), err);
        assertEquals("file:///android_asset/play_offlinevid.htm", shadowOf(w).getLastLoadedUrl());

        // Advances the looper clock five minutes so the app's scheduled retry comes due. The
        // reload then waits on a network check against /checknet.php, hence idleUntil.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        TestSupport.idleUntil(() -> slide.equals(shadowOf(w).getLastLoadedUrl()));
        assertTrue(BackendServer.requests().contains("/checknet.php"));

        // With page 1 the offline page becomes the message page, and the two offlineMsg lines
        // arrive as msg0 and msg1 with spaces written as +.
        offline().put("page", 1);
        fetch();
        // An HTTP error status on the slide, 503 here, takes the same offline path as a network
        // error.
        client(w).onReceivedHttpError(w, req(slide), new WebResourceResponse("text/html", "utf-8", 503, "Unavailable", null, null));
        assertEquals("file:///android_asset/matrix_int.htm?msg0=Back+soon&msg1=Call+555-0100&", shadowOf(w).getLastLoadedUrl());
    }

    @Test
    public void offlineFetchStoresSettingsAndDownloadsVideoOnlyWhenNotCurrent() throws Exception {
        register();
        fetch();
        PrefsStore p = new PrefsStore(app());
        // The backend's first account offers page 2 and a two-line message, stored as offlinePage
        // and offlineMsg.
        assertEquals(2, p.getInt("offlinePage"));
        assertEquals("Back soon\nCall 555-0100", p.getString("offlineMsg"));
        assertEquals(MEDIA, p.getString("offlineVid"));
        assertEquals("tiny offline video", Files.readString(vid().toPath()));

        // Unchanged settings must not download again, so the media count stays at 1.
        fetch();
        assertEquals(1, mediaRequests());
        // A mod time far in the future is newer than the stored file, so the next fetch downloads
        // again.
        offline().put("mod", "2999-01-01T00:00:00Z");
        fetch();
        assertEquals(2, mediaRequests());
        // The mod is now in the past, yet a third download happens. What differs is the video
        // itself, 27 bytes against the stored 18.
        offline().put("mod", "2024-01-01T00:00:00Z").put("video", "a longer offline video clip");
        fetch();
        assertEquals(3, mediaRequests());
        assertEquals("a longer offline video clip", Files.readString(vid().toPath()));
    }

    @Test
    public void localFilesGiveStatusServeFilesAndCheckAndDownload() throws Exception {
        BackendServer.start();
        WebView w = browser();
        WebViewClient c = client(w);
        // localfile.net requests are answered in the app by shouldInterceptRequest. Before
        // anything is stored, status reports stat 0.
        assertEquals(0, new JSONObject(body(c.shouldInterceptRequest(w, req("https://localfile.net/status")))).getInt("stat"));
        WebResourceResponse missing = c.shouldInterceptRequest(w, req("https://localfile.net/serve?name=clip.mp4"));
        // A file not yet on disk gives 503 with Retry-After 300 rather than a missing-file status.
        assertEquals(503, missing.getStatusCode());
        assertEquals("300", missing.getResponseHeaders().get("Retry-After"));

        String check = "https://localfile.net/check?name=Clip.mp4&url=" + URLEncoder.encode(MEDIA, "UTF-8")
                + "&mod=2024-01-01T00:00:00Z&size=18&i=3";
        // The answer lower-cases the name (Clip.mp4 becomes clip.mp4) in the serve URL and echoes
        // i unchanged.
        JSONObject first = new JSONObject(body(c.shouldInterceptRequest(w, req(check))));
        assertEquals("https://localfile.net/serve?name=clip.mp4", first.getString("url"));
        assertEquals(3, first.getInt("i"));
        assertFalse(first.getBoolean("ready"));
        // The second identical check reports ready true, and the video was still fetched only
        // once.
        assertTrue(new JSONObject(body(c.shouldInterceptRequest(w, req(check)))).getBoolean("ready"));
        assertEquals(1, mediaRequests());
        assertEquals("tiny offline video", body(c.shouldInterceptRequest(w, req(first.getString("url")))));
    }

    /**
     * Sends the exact body length in the headers, writes the body and closes the exchange, which
     * completes the response.
     */
    private static void reply(HttpExchange ex, int code, String body) throws IOException {
        byte[] b = body.getBytes(UTF_8);
        ex.sendResponseHeaders(code, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }

    /**
     * Lower-case hex MD5 of the UTF-8 text, the form Digest authentication compares.
     */
    private static String md5(String s) {
        return ByteString.encodeUtf8(s).md5().hex();
    }

    @Test
    public void proxyFetchesWithBasicOrDigestStreamsMjpegAndKeepsLastGoodBody() throws Exception {
        // Port 0 lets the system choose a free port, read back through getAddress when the proxy
        // URL is built.
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Counts /basic.png hits: the first is answered 200 and every later one 500, so a repeat
        // request shows what the proxy does with a failed refetch.
        int[] hits = {0};
        s.createContext("/basic.png", ex -> reply(ex, hits[0]++ == 0 ? 200 : 500, "basic-ok"))
                .setAuthenticator(new BasicAuthenticator("r") {
                    public boolean checkCredentials(String u, String p) { return u.equals("u") && p.equals("p"); }
                });
        s.createContext("/digest.gif", ex -> {
            String a = ex.getRequestHeaders().getFirst("Authorization");
            Map<String, String> f = new HashMap<>();
            // Collects key="value" and key=value pairs from the Authorization header. With no
            // header the map stays empty and the check below fails.
            for (Matcher m = Pattern.compile("(\\w+)=\"?([^\",]*)").matcher(a == null ? "" : a); m.find(); )
                f.put(m.group(1), m.group(2));
            // Digest without qop: MD5(MD5("u:r:p") + ":n1:" + MD5("GET:" + uri)) must equal the
            // client's response field.
            boolean ok = md5(md5("u:r:p") + ":n1:" + md5("GET:" + f.get("uri"))).equals(f.get("response"));
            // The challenge goes out on every reply, so an unauthenticated first request gets 401
            // with realm r and nonce n1 and the proxy can retry with a digest.
            ex.getResponseHeaders().set("WWW-Authenticate", "Digest realm=\"r\", nonce=\"n1\"");
            reply(ex, ok ? 200 : 401, "digest-ok");
        });
        s.createContext("/cam", ex -> {
            ex.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace; boundary=f");
            ex.getResponseHeaders().set("X-Frame", "1");
            reply(ex, 200, "--f\r\n");
        });
        s.start();
        try {
            WebView w = browser();
            WebViewClient c = client(w);
            // stuser and stasswd carry the credentials and sturl the encoded target base. Each
            // call appends an encoded path, with %2F standing for /.
            String src = "https://localproxy.net/?stuser=u&stasswd=p&sturl=" + URLEncoder.encode("http://127.0.0.1:" + s.getAddress().getPort(), "UTF-8");
            WebResourceResponse basic = c.shouldInterceptRequest(w, req(src + "%2Fbasic.png"));
            // This path sets no Content-Type, yet the proxied response carries image/png.
            assertEquals("image/png", basic.getMimeType());
            assertEquals("basic-ok", body(basic));
            assertEquals("digest-ok", body(c.shouldInterceptRequest(w, req(src + "%2Fdigest.gif"))));
            // With stmjpeg=1 the multipart type and the server's own header pass through, the
            // header name arriving lower-cased.
            WebResourceResponse cam = c.shouldInterceptRequest(w, req(src + "%2Fcam&stmjpeg=1"));
            assertEquals("multipart/x-mixed-replace; boundary=f", cam.getMimeType());
            assertEquals("1", cam.getResponseHeaders().get("x-frame"));
            assertEquals("--f\r\n", body(cam));

            // The server answers this second basic request with 500, but the proxy still returns
            // the earlier body.
            WebResourceResponse stale = c.shouldInterceptRequest(w, req(src + "%2Fbasic.png"));
            assertEquals(2, hits[0]);
            assertEquals("basic-ok", body(stale));
        } finally {
            s.stop(0);
        }
    }

    @Test
    public void proxyStartsAndroidAppOnlyWithOverlayPermission() {
        WebView w = browser();
        String url = "https://localproxy.net/?sturl=" + Uri.encode("android-app://com.example.viewer");
        shadowOf(app()).clearNextStartedActivities();
        assertNull(client(w).shouldInterceptRequest(w, req(url)));
        assertNull(shadowOf(app()).getNextStartedActivity());
        ShadowSettings.setCanDrawOverlays(true);
        client(w).shouldInterceptRequest(w, req(url));
        assertEquals("com.example.viewer", shadowOf(app()).getNextStartedActivity().getPackage());
    }

    /**
     * Records the handler's outcome in got[0], either user:pass or cancel.
     */
    private static HttpAuthHandler auth(String[] got) {
        return new HttpAuthHandler() {
            public void proceed(String user, String pass) { got[0] = user + ":" + pass; }
            public void cancel() { got[0] = "cancel"; }
        };
    }

    @Test
    public void webViewAnswersAuthOpensAccountForVendorPagesAndPushesData() throws Exception {
        register();
        WebView w = slide();
        String[] got = {null};
        // On the slide's host the client proceeds with viewer:secret.
        client(w).onReceivedHttpAuthRequest(w, auth(got), "signage.example", "r");
        assertEquals("viewer:secret", got[0]);
        WebView b = browser();
        // On the browser's help host it cancels instead.
        client(b).onReceivedHttpAuthRequest(b, auth(got), "signage-host.example", "r");
        assertEquals("cancel", got[0]);

        shadowOf(app()).clearNextStartedActivities();
        // A vendor checkout page gets null from the client and SyncActivity is started.
        assertNull(client(w).shouldInterceptRequest(w, req("https://vendor-site.example/store/checkout.php")));
        assertEquals(SyncActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());

        // The PUSHD broadcast's pushd extra is handed to the page as a call to ui.pushDataUI.
        LocalBroadcastManager.getInstance(app()).sendBroadcast(new Intent("com.brileno.splashtiles.PUSHD").putExtra("pushd", "7"));
        // Local broadcasts are delivered through the main looper, so it must run before the
        // JavaScript can be checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ui.pushDataUI(7);", shadowOf(w).getLastEvaluatedJavascript());
    }
}
