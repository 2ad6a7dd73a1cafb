// Stand-in for the Supabase-style backend the app names (project.supabase.example, auth-backend.example,
// prism-sync.example): the auth API /auth/v1/signup, /token?grant_type=password|refresh_token, /recover,
// /verify, /user, /logout, and the REST API /rest/v1/<table> (profiles, user_library, user_playlists,
// user_playlist_tracks). Plain stand-in: accounts, tokens, codes and tables are held in memory.
package prism.stubs;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import prism.stubs.StubServers.Req;
import prism.stubs.StubServers.Resp;

/**
 * Holds accounts, tokens, recovery codes and REST tables in memory, all guarded by the class lock.
 * serve splits each request between the auth handler and the REST handler. Each table row belongs
 * to the account whose id sits in that table's owner column.
 */
final class Supabase {
    private static final class Account {
        final String id = UUID.randomUUID().toString();
        final String email;
        String password;
        boolean confirmed;
        final Map<String, Object> metadata = new LinkedHashMap<>();
        final String createdAt = java.time.Instant.now().toString();

        Account(String email) { this.email = email; }
    }

    private static final Map<String, Account> accounts = new LinkedHashMap<>();   // by email
    private static final Map<String, Account> accessTokens = new LinkedHashMap<>();
    private static final Map<String, Account> refreshTokens = new LinkedHashMap<>();
    private static final Map<String, String> codes = new LinkedHashMap<>();        // email -> code
    private static final Map<String, List<Map<String, Object>>> tables = new LinkedHashMap<>();
    private static final SecureRandom random = new SecureRandom();
    static volatile boolean requireConfirmation = false;

    static synchronized void reset() {
        accounts.clear();
        accessTokens.clear();
        refreshTokens.clear();
        codes.clear();
        tables.clear();
        requireConfirmation = false;
    }

    static synchronized String recoveryCode(String email) { return codes.get(email.trim().toLowerCase()); }

    static synchronized void confirm(String email) {
        Account a = accounts.get(email.trim().toLowerCase());
        if (a != null) a.confirmed = true;
    }

    static synchronized String oauthFragment(String email, String fullName) {
        String key = email.trim().toLowerCase();
        Account a = accounts.computeIfAbsent(key, Account::new);
        a.confirmed = true;
        a.metadata.put("full_name", fullName);
        a.metadata.put("name", fullName);
        a.metadata.put("provider", "google");
        Map<String, Object> s = session(a);
        return "access_token=" + s.get("access_token") + "&expires_at=" + s.get("expires_at") + "&expires_in=3600"
            + "&provider_token=stub-google&refresh_token=" + s.get("refresh_token") + "&token_type=bearer";
    }

    static synchronized List<Map<String, Object>> rows(String table) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> r : tables.getOrDefault(table, List.of())) out.add(new LinkedHashMap<>(r));
        return out;
    }

    static Resp serve(Req q) {
        synchronized (Supabase.class) {
            if (q.path.startsWith("/auth/v1/")) return auth(q, q.path.substring(9));
            if (q.path.startsWith("/rest/v1/")) return rest(q, q.path.substring(9));
            return Resp.json(404, Json.obj("message", "no Route matched with those values"));
        }
    }

    // ---- auth ----

    private static Resp error(int status, String code, String msg) {
        return Resp.json(status, Json.obj("code", (long) status, "error_code", code, "msg", msg));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> body(Req q) {
        try {
            Object o = Json.parse(q.body.isBlank() ? "{}" : q.body);
            return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>();
        } catch (RuntimeException e) {
            return new LinkedHashMap<>();
        }
    }

    private static String str(Map<String, Object> m, String k) {
        Object v = m.get(k);
        return v == null ? "" : v.toString();
    }

    private static Map<String, Object> user(Account a) {
        return Json.obj("id", a.id, "aud", "authenticated", "role", "authenticated", "email", a.email,
            "email_confirmed_at", a.confirmed ? a.createdAt : null, "app_metadata",
            Json.obj("provider", a.metadata.getOrDefault("provider", "email")),
            "user_metadata", new LinkedHashMap<>(a.metadata), "created_at", a.createdAt);
    }

    private static String token(String prefix) {
        byte[] b = new byte[18];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder(prefix);
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    private static Map<String, Object> session(Account a) {
        // Tokens here are random hex strings looked up in maps, unlike Supabase, whose access
        // tokens are signed JWTs; the expiry fields are sent but this stub never checks them.
        String at = token("stub-at-"), rt = token("stub-rt-");
        accessTokens.put(at, a);
        refreshTokens.put(rt, a);
        return Json.obj("access_token", at, "token_type", "bearer", "expires_in", 3600L,
            "expires_at", System.currentTimeMillis() / 1000 + 3600, "refresh_token", rt, "user", user(a));
    }

    private static Account bearer(Req q) {
        String h = q.header("Authorization");
        return h.startsWith("Bearer ") ? accessTokens.get(h.substring(7).trim()) : null;
    }

    private static Resp auth(Req q, String op) {
        Map<String, Object> b = body(q);
        String email = str(b, "email").trim().toLowerCase();
        switch (op) {
            case "signup": {
                if (email.isEmpty() || !email.contains("@")) return error(400, "validation_failed", "Unable to validate email address: invalid format");
                if (str(b, "password").length() < 6) return error(422, "weak_password", "Password should be at least 6 characters.");
                if (accounts.containsKey(email)) return error(422, "user_already_exists", "User already registered");
                Account a = new Account(email);
                a.password = str(b, "password");
                a.confirmed = !requireConfirmation;
                if (b.get("data") instanceof Map) a.metadata.putAll(castMap(b.get("data")));
                accounts.put(email, a);
                table("profiles").add(Json.obj("id", a.id, "email", a.email, "display_name", a.metadata.get("display_name"), "avatar_url", null));
                return Resp.json(200, a.confirmed ? session(a) : user(a));
            }
            case "token": {
                String grant = q.q("grant_type");
                if (grant.equals("password")) {
                    Account a = accounts.get(email);
                    if (a == null || a.password == null || !a.password.equals(str(b, "password"))) {
                        return error(400, "invalid_credentials", "Invalid login credentials");
                    }
                    if (!a.confirmed) return error(400, "email_not_confirmed", "Email not confirmed");
                    return Resp.json(200, session(a));
                }
                if (grant.equals("refresh_token")) {
                    Account a = refreshTokens.remove(str(b, "refresh_token"));
                    if (a == null) return error(400, "refresh_token_not_found", "Invalid Refresh Token: Refresh Token Not Found");
                    return Resp.json(200, session(a));
                }
                return error(400, "unsupported_grant_type", "unsupported_grant_type");
            }
            case "recover": {
                Account a = accounts.get(email);
                // Supabase emails a recovery message, but this stub only stores the 6-digit code
                // for tests to read.
                if (a != null) codes.put(email, String.format("%06d", random.nextInt(1_000_000)));
                return Resp.json(200, Json.obj());
            }
            case "verify": {
                String code = codes.get(email);
                if (!"recovery".equals(str(b, "type")) || code == null || !code.equals(str(b, "token"))) {
                    return error(403, "otp_expired", "Token has expired or is invalid");
                }
                codes.remove(email);
                return Resp.json(200, session(accounts.get(email)));
            }
            case "user": {
                Account a = bearer(q);
                if (a == null) return error(401, "bad_jwt", "invalid JWT: unable to parse or verify signature");
                if (q.method.equals("PUT")) {
                    if (b.containsKey("password")) {
                        if (str(b, "password").length() < 6) return error(422, "weak_password", "Password should be at least 6 characters.");
                        a.password = str(b, "password");
                    }
                    if (b.get("data") instanceof Map) a.metadata.putAll(castMap(b.get("data")));
                }
                return Resp.json(200, user(a));
            }
            case "logout": {
                Account a = bearer(q);
                if (a == null) return error(401, "bad_jwt", "invalid JWT: unable to parse or verify signature");
                accessTokens.values().removeIf(x -> x == a);
                refreshTokens.values().removeIf(x -> x == a);
                return new Resp(204, "application/json", new byte[0]);
            }
            default:
                return error(404, "not_found", "Not Found");
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> castMap(Object o) { return (Map<String, Object>) o; }

    // ---- REST (PostgREST style) ----

    private static List<Map<String, Object>> table(String name) {
        return tables.computeIfAbsent(name, k -> new ArrayList<>());
    }

    private static String text(Object v) {
        if (v instanceof Double && (Double) v == Math.rint((Double) v)) return String.valueOf(((Double) v).longValue());
        return String.valueOf(v);
    }

    /** The column that names a row's owner: id for profiles, user_id elsewhere. */
    private static String owner(String table) { return table.equals("profiles") ? "id" : "user_id"; }

    private static boolean filtered(Req q, Map<String, Object> row) {
        for (Map.Entry<String, String> f : q.query.entrySet()) {
            String v = f.getValue();
            // Only eq. filters are applied; PostgREST's other operators, such as neq, gt or in,
            // are skipped here, so such a filter matches every row.
            if (!v.startsWith("eq.")) continue;
            if (!Objects.equals(text(row.get(f.getKey())), v.substring(3))) return false;
        }
        return true;
    }

    private static Resp rest(Req q, String name) {
        Account a = bearer(q);
        if (a == null) return Resp.json(401, Json.obj("code", "PGRST301", "message", "JWT expired or invalid"));
        List<Map<String, Object>> t = table(name);
        // Ownership is fixed to one column here, unlike Supabase, where row-level security comes
        // from each table's own policies.
        String own = owner(name);
        switch (q.method) {
            case "GET": {
                List<Object> out = new ArrayList<>();
                List<Map<String, Object>> rows = new ArrayList<>();
                for (Map<String, Object> r : t) if (a.id.equals(text(r.get(own))) && filtered(q, r)) rows.add(r);
                String order = q.q("order");
                if (!order.isEmpty()) {
                    // Only the first column and direction are read, so order=a.desc,b.asc gives
                    // ["a","desc,b","asc"] and sorts by a ascending, unlike PostgREST, which
                    // honours several comma-separated columns.
                    String[] p = order.split("\\.");
                    Comparator<Map<String, Object>> c = Comparator.comparing(r -> text(r.get(p[0])), Supabase::compareValues);
                    rows.sort(p.length > 1 && p[1].equals("desc") ? c.reversed() : c);
                }
                for (Map<String, Object> r : rows) out.add(select(q, r));
                return Resp.json(200, out);
            }
            case "POST": {
                Object parsed = Json.parse(q.body.isBlank() ? "[]" : q.body);
                List<Object> items = parsed instanceof List ? castList(parsed) : StubServers.list(parsed);
                List<String> conflict = q.q("on_conflict").isEmpty() ? List.of() : Arrays.asList(q.q("on_conflict").split(","));
                boolean merge = q.header("Prefer").contains("resolution=merge-duplicates");
                List<Object> written = new ArrayList<>();
                for (Object o : items) {
                    Map<String, Object> row = new LinkedHashMap<>(castMap(o));
                    if (!a.id.equals(text(row.get(own)))) {
                        return Resp.json(403, Json.obj("code", "42501", "message", "new row violates row-level security policy for table \"" + name + "\""));
                    }
                    Map<String, Object> existing = null;
                    if (!conflict.isEmpty()) {
                        for (Map<String, Object> r : t) {
                            boolean same = true;
                            for (String c : conflict) same &= Objects.equals(text(r.get(c)), text(row.get(c)));
                            if (same) { existing = r; break; }
                        }
                    }
                    if (existing != null && !merge) {
                        return Resp.json(409, Json.obj("code", "23505", "message", "duplicate key value violates unique constraint"));
                    }
                    if (existing != null) existing.putAll(row); else t.add(row);
                    written.add(existing != null ? existing : row);
                }
                return q.header("Prefer").contains("return=representation")
                    ? Resp.json(201, written) : new Resp(201, "application/json", new byte[0]);
            }
            case "PATCH": {
                Map<String, Object> change = body(q);
                for (Map<String, Object> r : t) if (a.id.equals(text(r.get(own))) && filtered(q, r)) r.putAll(change);
                return new Resp(204, "application/json", new byte[0]);
            }
            case "DELETE": {
                t.removeIf(r -> a.id.equals(text(r.get(own))) && filtered(q, r));
                return new Resp(204, "application/json", new byte[0]);
            }
            default:
                return Resp.json(405, Json.obj("message", "method not allowed"));
        }
    }

    private static Map<String, Object> select(Req q, Map<String, Object> r) {
        String sel = q.q("select");
        if (sel.isEmpty() || sel.equals("*")) return new LinkedHashMap<>(r);
        Map<String, Object> m = new LinkedHashMap<>();
        // Columns are copied by plain name only; PostgREST's embedded resources and column
        // renaming are not handled in this stub.
        for (String c : sel.split(",")) m.put(c.trim(), r.get(c.trim()));
        return m;
    }

    private static int compareValues(String x, String y) {
        try { return Double.compare(Double.parseDouble(x), Double.parseDouble(y)); } catch (NumberFormatException e) { return x.compareTo(y); }
    }

    @SuppressWarnings("unchecked")
    private static List<Object> castList(Object o) { return (List<Object>) o; }
}
