// Stand-in for the app's OTA update feed (a JSON document on a Cloudflare R2 bucket, here
// https://updates.gallavia.example/latest.json, as UpdateManager reads it) and the APK it links.
// The test or try chooses the release it announces: StubServers.announceUpdate(..), or a POST of the
// feed's JSON to /latest.json; until then the feed answers 404.
package prism.stubs;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import prism.stubs.StubServers.Req;
import prism.stubs.StubServers.Resp;

final class UpdateFeed {
    static final String HOST = "updates.gallavia.example";
    private static volatile Map<String, Object> feed;

    static void reset() { feed = null; }

    static void announce(int code, String name, String notes) {
        feed = Json.obj("versionCode", (long) code, "versionName", name, "notes", notes == null ? "" : notes,
            "downloadUrl", "https://" + HOST + "/prism-" + name + ".apk");
    }

    @SuppressWarnings("unchecked")
    static Resp serve(Req q) {
        Map<String, Object> f = feed;
        if (q.path.equals("/latest.json") && q.method.equals("POST")) {
            Map<String, Object> posted = (Map<String, Object>) Json.parse(q.body);
            announce(((Number) posted.get("versionCode")).intValue(), String.valueOf(posted.get("versionName")),
                (String) posted.get("notes"));
            return Resp.json(200, feed);
        }
        if (q.path.equals("/latest.json") && f != null) return Resp.json(200, f);
        if (q.path.startsWith("/prism-") && q.path.endsWith(".apk") && f != null) {
            return new Resp(200, "application/vnd.android.package-archive",
                ("PK stand-in APK " + f.get("versionName")).getBytes(StandardCharsets.UTF_8));
        }
        return Resp.text(404, "application/xml", "<Error><Code>NoSuchKey</Code></Error>");
    }
}
