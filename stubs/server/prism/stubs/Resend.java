// Stand-in for the Resend email API (api.resend.com POST /emails): records each email it is asked
// to send (tests read them with StubServers.sentEmails()) and answers with an id, as Resend does.
package prism.stubs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import prism.stubs.StubServers.Req;
import prism.stubs.StubServers.Resp;

/**
 * Records each email the app posts to /emails in an in-memory list and answers with a fresh UUID
 * id; nothing is delivered.
 */
public final class Resend {
    /** One email as the app asked to send it. */
    public static final class Email {
        public final String id, from, subject, html, text, authorization;
        public final List<String> to;

        Email(String id, Map<String, Object> m, String authorization) {
            this.id = id;
            this.from = str(m.get("from"));
            this.subject = str(m.get("subject"));
            this.html = str(m.get("html"));
            this.text = str(m.get("text"));
            this.authorization = authorization;
            this.to = new ArrayList<>();
            Object t = m.get("to");
            if (t instanceof List) for (Object o : (List<?>) t) to.add(str(o)); else if (t != null) to.add(str(t));
        }

        private static String str(Object o) { return o == null ? "" : o.toString(); }

        @Override public String toString() { return "Email(to=" + to + ", subject=" + subject + ")"; }
    }

    private static final List<Email> sent = new CopyOnWriteArrayList<>();

    static void reset() { sent.clear(); }

    static List<Email> sent() { return new ArrayList<>(sent); }

    @SuppressWarnings("unchecked")
    static Resp serve(Req q) {
        if (!q.path.equals("/emails") || !q.method.equals("POST")) {
            return Resp.json(404, Json.obj("statusCode", 404L, "name", "not_found", "message", "The requested endpoint does not exist."));
        }
        // Any header that begins with "Bearer " is accepted here, unlike Resend, which rejects API
        // keys it does not know.
        if (!q.header("Authorization").startsWith("Bearer ")) {
            return Resp.json(401, Json.obj("statusCode", 401L, "name", "missing_api_key", "message", "Missing API key in the authorization header."));
        }
        Object body;
        try { body = Json.parse(q.body); } catch (RuntimeException e) { body = null; }
        if (!(body instanceof Map)) return Resp.json(422, Json.obj("statusCode", 422L, "name", "validation_error", "message", "Invalid JSON"));
        Map<String, Object> m = (Map<String, Object>) body;
        if (m.get("to") == null || m.get("from") == null || m.get("subject") == null) {
            return Resp.json(422, Json.obj("statusCode", 422L, "name", "missing_required_field", "message", "Missing `to`, `from` or `subject` field."));
        }
        String id = UUID.randomUUID().toString();
        sent.add(new Email(id, m, q.header("Authorization")));
        return Resp.json(200, Json.obj("id", id));
    }
}
