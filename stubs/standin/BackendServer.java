// Stand-in for the app's backend server (the https hosts its URLs name), for tests and the local
// start: one JDK HttpsServer on port 443 of the address the hosts file gives the app's hosts
// (127.0.0.1) that answers the app's calls from a JSON data set (backend.json's shape) and
// changes that data as the calls ask.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Answers the app's HTTPS calls from one shared JSON document, which the registration, regid,
 * change-request and subscription calls change in place. start builds and starts the server only
 * when none is parked in the system properties, then swaps in the root handler and resets the
 * data. handle decodes the query, names the endpoint by the last path segment (any /media/ path is
 * "media"), and reads or changes the data under the class lock while logging the request for
 * requests(). Unknown endpoints give 404 and any exception inside the lock gives 500.
 */
public final class BackendServer {
    public static final String DATA_FILE = "stubs/standin/backend.json";
    private static JSONObject data;
    private static final List<String> requests = new ArrayList<>();

    /** Starts the server once per JVM (the socket is kept in the system properties so that every
     *  Robolectric sandbox's copy of this class reuses it) and serves the given data. It listens
     *  on port 443 of the address the hosts file gives the app's host names (127.0.0.1). */
    public static synchronized void start(String json) throws Exception {
        HttpServer server = (HttpServer) System.getProperties().get("standin.server");
        if (server == null) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            char[] pass = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
            try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
                ks.load(in, pass);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pass);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("app-server.example"), 443), 0);
            s.setHttpsConfigurator(new HttpsConfigurator(ssl));
            s.start();
            System.getProperties().put("standin.server", s);
            server = s;
        } else {
            server.removeContext("/");
        }
        server.createContext("/", BackendServer::handle);
        reset(json);
    }

    /** Starts it with the project's data file. */
    public static void start() throws Exception {
        start(Files.readString(Path.of(DATA_FILE)));
    }

    /** Replaces the data and forgets the requests seen. */
    public static synchronized void reset(String json) throws Exception {
        data = new JSONObject(json);
        requests.clear();
    }

    /** The live data (read it, or change it before the app calls). */
    public static synchronized JSONObject data() { return data; }

    /** Requests seen since the last reset, as "path?query". */
    public static synchronized List<String> requests() { return new ArrayList<>(requests); }

    /** The account that holds this device, or null. */
    public static synchronized JSONObject accountOf(String uuid) {
        JSONArray accounts = data.optJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject devices = accounts.optJSONObject(i).optJSONObject("devices");
            if (devices != null && devices.has(uuid)) return accounts.optJSONObject(i);
        }
        return null;
    }

    /** This device's record (name, dtype, regid), or null. */
    public static synchronized JSONObject device(String uuid) {
        JSONObject a = accountOf(uuid);
        return a == null ? null : a.optJSONObject("devices").optJSONObject(uuid);
    }

    private static JSONObject accountWhere(String key, String value) {
        JSONArray accounts = data.optJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++)
            if (value != null && value.length() > 0 && value.equals(accounts.optJSONObject(i).optString(key)))
                return accounts.optJSONObject(i);
        return null;
    }

    /** Moves the device to this account (a device belongs to one account). */
    private static void register(JSONObject account, Map<String, String> q) throws Exception {
        String uuid = q.get("uuid");
        JSONObject old = accountOf(uuid);
        JSONObject dev = old == null ? new JSONObject() : old.getJSONObject("devices").getJSONObject(uuid);
        if (old != null) old.getJSONObject("devices").remove(uuid);
        if (!account.has("devices")) account.put("devices", new JSONObject());
        account.getJSONObject("devices").put(uuid, dev.put("name", q.getOrDefault("dname", ""))
                .put("dtype", q.getOrDefault("dtype", "")).put("regid", dev.optString("regid")));
    }

    private static void handle(HttpExchange ex) throws java.io.IOException {
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery();
        Map<String, String> q = new HashMap<>();
        if (query != null)
            for (String p : query.split("&")) {
                int eq = p.indexOf('=');
                if (eq > 0) q.put(p.substring(0, eq), URLDecoder.decode(p.substring(eq + 1), StandardCharsets.UTF_8));
            }
        int code = 200;
        byte[] body = new byte[0];
        JSONObject out = null;
        try { synchronized (BackendServer.class) {
            requests.add(path + (query == null ? "" : "?" + query));
            String uuid = q.get("uuid");
            JSONObject acc = uuid == null ? null : accountOf(uuid);
            String name = path.substring(path.lastIndexOf('/') + 1);
            if (path.startsWith("/media/")) name = "media";
            switch (name) {
                case "checkregistration3.php": {
                    int limit = acc == null ? 0 : acc.optInt("limit", 1);
                    boolean over = acc != null && acc.getJSONObject("devices").length() > limit;
                    out = new JSONObject().put("id", acc == null ? "" : acc.getString("id"))
                            .put("uname", acc == null ? "" : acc.getString("uname"))
                            .put("sub", acc == null ? "" : acc.optString("sub"))
                            .put("ctype", acc == null ? "" : acc.optString("ctype"))
                            .put("over", over ? "yes" : "");
                    break;
                }
                case "dregister.php": {
                    JSONObject a = accountWhere("uname", q.get("uname"));
                    if (a == null || !a.optString("password").equals(q.get("psswd"))) code = 401;
                    else register(a, q);
                    break;
                }
                case "tokenReg.php": {
                    JSONObject a = accountWhere("browsertoken", q.get("token"));
                    if (a == null) code = 401;
                    else register(a, q);
                    break;
                }
                case "amzregister.php": {
                    JSONObject a = accountWhere("amztoken", q.get("token"));
                    if (a == null) {
                        if (q.getOrDefault("token", "").isEmpty()) { code = 401; break; }
                        JSONArray accounts = data.getJSONArray("accounts");
                        a = new JSONObject().put("id", "amz" + (accounts.length() + 1))
                                .put("uname", "amazon" + (accounts.length() + 1)).put("amztoken", q.get("token"))
                                .put("sub", "Free").put("ctype", "11").put("limit", 1).put("slides", new JSONArray());
                        accounts.put(a);
                        code = 201;
                    }
                    register(a, q);
                    break;
                }
                case "regid.php": {
                    JSONObject dev = uuid == null ? null : device(uuid);
                    if (dev == null) code = 404;
                    else dev.put("regid", "0".equals(q.get("regid")) ? "" : q.getOrDefault("regid", ""));
                    break;
                }
                case "fetchnames.php":
                    out = new JSONObject().put("slides", acc == null || !acc.has("slides") ? new JSONArray() : acc.optJSONArray("slides"))
                            .put("pip", acc != null && acc.optBoolean("pip") ? "1" : "0")
                            .put("basicauth", acc == null ? "" : acc.optString("basicauth"));
                    break;
                case "fetchschedule.php": {
                    JSONObject s = acc == null ? null : acc.optJSONObject("schedule");
                    out = new JSONObject().put("name", s == null ? "None" : s.getString("name"));
                    JSONArray days = s == null ? null : s.getJSONArray("days");
                    for (int i = 0; s != null && i < 7; i++)
                        out.put("dow" + (i + 1), days.length() > i ? days.getJSONArray(i).toString() : "[]");
                    break;
                }
                case "fetchoffline.php": {
                    JSONObject o = acc == null ? new JSONObject() : acc.optJSONObject("offline");
                    if (o == null) o = new JSONObject();
                    String vid = o.optString("video");
                    out = new JSONObject().put("offlinePage", o.optInt("page"))
                            .put("offlineVidSize", vid.getBytes(StandardCharsets.UTF_8).length)
                            .put("offlineVid", vid.isEmpty() ? "" : "https://signage-server.example/media/" + acc.getString("id") + "/offline.mp4")
                            .put("offlineVidMod", o.optString("mod")).put("msgs", o.optString("msgs"));
                    break;
                }
                case "media": {
                    String[] parts = path.split("/");
                    JSONObject a = parts.length == 4 && parts[3].equals("offline.mp4") ? accountWhere("id", parts[2]) : null;
                    JSONObject o = a == null ? null : a.optJSONObject("offline");
                    if (o == null || o.optString("video").isEmpty()) code = 404;
                    else body = o.getString("video").getBytes(StandardCharsets.UTF_8);
                    break;
                }
                case "changerequest.php": {
                    JSONObject a = accountWhere("id", q.get("id"));
                    if (a == null) code = 404;
                    else a.put("changerequest", true);
                    break;
                }
                case "amz_updatesub2.php": {
                    // The receipts Amazon would confirm: receipt id -> the subscription it buys.
                    JSONObject a = accountWhere("id", q.get("uid"));
                    JSONObject r = data.optJSONObject("receipts") == null ? null
                            : data.getJSONObject("receipts").optJSONObject(q.getOrDefault("receiptid", ""));
                    if (a == null || r == null) code = 400;
                    else a.put("sub", r.getString("sub")).put("ctype", r.getString("ctype")).put("aid", q.get("aid"))
                            .append("receipts", q.get("receiptid"));
                    break;
                }
                case "checknet.php":
                    break;
                default:
                    code = 404;
            }
        } } catch (Exception e) {
            code = 500;
            out = null;
        }
        if (out != null) {
            body = out.toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
        }
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }

    /** Local start: java ... standin.BackendServer [data file]. */
    public static void main(String[] args) throws Exception {
        start(Files.readString(Path.of(args.length > 0 ? args[0] : DATA_FILE)));
        System.out.println("Stand-in backend listening on https://" + InetAddress.getByName("app-server.example").getHostAddress()
                + ":443 for the app's hosts (app-server.example, ...)");
    }
}
