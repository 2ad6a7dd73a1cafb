// Stand-in for every outside server the app calls (iTunes, Deezer, Google suggestions, lrclib, YouTube,
// Piped, the cover and preview hosts, the Supabase-style auth and REST APIs, Resend, the update feed).
// One in-process HTTP server (JDK com.sun.net.httpserver); the first path segment names the original host,
// so with the app's setting prism.outside.hosts = base(), https://HOST/path?q is served at base()/HOST/path?q.
package prism.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

public final class StubServers {
    /** The app's setting (OutsideHosts): a system property, else the environment variable PRISM_OUTSIDE_HOSTS. */
    public static final String SETTING = "prism.outside.hosts";

    private static HttpServer server;
    private static int port;
    private static final Map<String, Integer> failures = new ConcurrentHashMap<>();
    private static final List<String> requests = new CopyOnWriteArrayList<>();

    /** Starts the stand-ins on a free port (once; later calls return the same port). */
    public static int start() { return start(0); }

    public static synchronized int start(int wanted) {
        if (server != null) return port;
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), wanted), 0);
        } catch (IOException e) {
            throw new IllegalStateException("cannot start the stand-ins", e);
        }
        server.createContext("/", StubServers::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        port = server.getAddress().getPort();
        return port;
    }

    /** Starts the stand-ins and points the app at them (sets the system property prism.outside.hosts). */
    public static String point() {
        start();
        System.setProperty(SETTING, base());
        return base();
    }

    public static String base() { return "http://127.0.0.1:" + port; }

    public static int port() { return port; }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    /** Forgets accounts, tables, emails, codes, the update announcement, failures and the request log. */
    public static void reset() {
        failures.clear();
        requests.clear();
        Supabase.reset();
        Resend.reset();
        UpdateFeed.reset();
    }

    /** Every request to host answers HTTP 503 until clearFailures(). */
    public static void failHost(String host) { failHost(host, 503); }

    /** Every request to host answers this status; 200 answers an HTML page where JSON is awaited. */
    public static void failHost(String host, int status) { failures.put(host.toLowerCase(), status); }

    public static void clearFailures() { failures.clear(); }

    /** Requests received so far, each "METHOD host/path?query". */
    public static List<String> requests() { return new ArrayList<>(requests); }

    /** Requests received so far for one host. */
    public static List<String> requests(String host) {
        List<String> out = new ArrayList<>();
        for (String r : requests) if (r.substring(r.indexOf(' ') + 1).startsWith(host + "/")) out.add(r);
        return out;
    }

    // ---- knobs of the single stand-ins, gathered here for tests ----

    public static List<Resend.Email> sentEmails() { return Resend.sent(); }

    /** The last 6-digit code /auth/v1/recover issued for email and /auth/v1/verify has not used yet, or null. */
    public static String recoveryCode(String email) { return Supabase.recoveryCode(email); }

    /** When on, /auth/v1/signup returns the user without a session and sign-in is refused until confirmEmail. */
    public static void requireEmailConfirmation(boolean on) { Supabase.requireConfirmation = on; }

    public static void confirmEmail(String email) { Supabase.confirm(email); }

    /** Signs email in as Google would (account made if new) and returns the callback fragment "access_token=…&…". */
    public static String oauthFragment(String email, String fullName) { return Supabase.oauthFragment(email, fullName); }

    /** Rows of a REST table (user_library, user_playlists, user_playlist_tracks, profiles, …), copies. */
    public static List<Map<String, Object>> rows(String table) { return Supabase.rows(table); }

    /** The update feed announces this release; until called, the feed answers 404. */
    public static void announceUpdate(int versionCode, String versionName, String notes) {
        UpdateFeed.announce(versionCode, versionName, notes);
    }

    // ---- plumbing ----

    /** One request: the original host, its path and query, the body, and the base its media links point at. */
    public static final class Req {
        public final String method, host, path, rawQuery, body, base;
        public final Map<String, String> query;
        public final Map<String, String> headers;

        Req(String method, String host, String path, String rawQuery, String body, String base, Map<String, String> headers) {
            this.method = method;
            this.host = host;
            this.path = path;
            this.rawQuery = rawQuery == null ? "" : rawQuery;
            this.body = body;
            this.base = base;
            this.headers = headers;
            this.query = new LinkedHashMap<>();
            for (String kv : this.rawQuery.split("&")) {
                if (kv.isEmpty()) continue;
                int eq = kv.indexOf('=');
                String k = dec(eq < 0 ? kv : kv.substring(0, eq));
                query.putIfAbsent(k, eq < 0 ? "" : dec(kv.substring(eq + 1)));
            }
        }

        public String q(String k) { return query.getOrDefault(k, ""); }

        public int intQ(String k, int def) {
            try { return Integer.parseInt(q(k)); } catch (NumberFormatException e) { return def; }
        }

        /** A link to another stand-in host, through this server (so players and image loaders reach it too). */
        public String link(String hostAndPath) { return base + "/" + hostAndPath; }

        public String header(String name) { return headers.getOrDefault(name.toLowerCase(), ""); }
    }

    public static final class Resp {
        final int status;
        final String type;
        final byte[] body;

        public Resp(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        public static Resp json(int status, Object value) {
            return new Resp(status, "application/json; charset=utf-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
        }

        public static Resp text(int status, String type, String text) {
            return new Resp(status, type, text.getBytes(StandardCharsets.UTF_8));
        }
    }

    static String dec(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }

    private static void handle(HttpExchange ex) throws IOException {
        Resp resp;
        try {
            String raw = ex.getRequestURI().getRawPath();
            String rest = raw.startsWith("/") ? raw.substring(1) : raw;
            int slash = rest.indexOf('/');
            String host = (slash < 0 ? rest : rest.substring(0, slash)).toLowerCase();
            if (host.contains(":")) host = host.substring(0, host.indexOf(':'));
            String path = dec(slash < 0 ? "/" : rest.substring(slash));
            String rawQuery = ex.getRequestURI().getRawQuery();
            requests.add(ex.getRequestMethod() + " " + host + path + (rawQuery == null ? "" : "?" + rawQuery));
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> headers = new LinkedHashMap<>();
            ex.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(), v.isEmpty() ? "" : v.get(0)));
            String hostHeader = ex.getRequestHeaders().getFirst("Host");
            String base = "http://" + (hostHeader != null ? hostHeader : "127.0.0.1:" + port);
            Req q = new Req(ex.getRequestMethod(), host, path, rawQuery, body, base, headers);
            Integer failing = failures.get(host);
            resp = failing == null ? route(q)
                : failing == 200 ? Resp.text(200, "text/html", "<html>stand-in failure for " + host + "</html>")
                : Resp.json(failing, Json.obj("error", "stand-in failure for " + host));
        } catch (RuntimeException e) {
            resp = Resp.json(500, Json.obj("error", String.valueOf(e)));
        }
        ex.getResponseHeaders().set("Content-Type", resp.type);
        boolean empty = resp.body.length == 0;
        ex.sendResponseHeaders(resp.status, empty ? -1 : resp.body.length);
        if (!empty) {
            try (OutputStream out = ex.getResponseBody()) { out.write(resp.body); }
        }
        ex.close();
    }

    private static Resp route(Req q) {
        String h = q.host;
        switch (h) {
            case "itunes.apple.com": return Itunes.serve(q);
            case "api.deezer.com": return Deezer.serve(q);
            case "suggestqueries.google.com": return Suggest.serve(q);
            case "lrclib.net": return Lrclib.serve(q);
            case "www.youtube.com": case "youtube.com": case "m.youtube.com": return Youtube.serve(q);
            case "pipedapi.kavin.rocks": case "api.piped.private.coffee": case "pipedapi.leptons.xyz": case "inv.tux.pizza":
                return Youtube.piped(q);
            case "project.supabase.example": case "auth-backend.example": case "prism-sync.example": return Supabase.serve(q);
            case "api.resend.com": return Resend.serve(q);
            case UpdateFeed.HOST: return UpdateFeed.serve(q);
            default:
                if (h.endsWith("mzstatic.com") || h.endsWith("dzcdn.net") || h.equals("audio-ssl.itunes.apple.com")) return Media.serve(q);
                return Resp.json(404, Json.obj("error", "no stand-in for host " + h));
        }
    }

    /** java prism.stubs.StubServers [port]: runs the stand-ins until killed and prints the setting to use. */
    public static void main(String[] args) throws InterruptedException {
        int p = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        if (args.length > 1) announceUpdate(Integer.parseInt(args[1]), args.length > 2 ? args[2] : args[1], "");
        System.out.println("Stand-ins on " + base() + " (" + Catalog.songs().size() + " songs)");
        System.out.println("Point the app at them: -D" + SETTING + "=" + base() + "  or  PRISM_OUTSIDE_HOSTS=" + base());
        Thread.currentThread().join();
    }

    static List<Object> list(Object... items) {
        List<Object> l = new ArrayList<>();
        Collections.addAll(l, items);
        return l;
    }
}
