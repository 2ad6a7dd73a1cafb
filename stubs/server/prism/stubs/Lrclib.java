// Stand-in for lrclib (lrclib.net /api/get and /api/search), serving the catalog's lyrics:
// synced LRC with its plain text, plain text only, or an instrumental mark.
package prism.stubs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import prism.stubs.Catalog.Song;
import prism.stubs.StubServers.Req;
import prism.stubs.StubServers.Resp;

final class Lrclib {
    static Resp serve(Req q) {
        if (q.path.equals("/api/get")) return get(q);
        if (q.path.equals("/api/search")) return search(q);
        return Resp.json(404, Json.obj("code", 404L, "name", "NotFound", "message", "Not found"));
    }

    private static boolean hasLyrics(Song s) { return !s.lyricsKind.equals("none"); }

    static Map<String, Object> record(Song s) {
        boolean instrumental = s.lyricsKind.equals("instrumental");
        boolean synced = s.lyricsKind.equals("synced");
        return Json.obj("id", (long) s.n, "name", s.title, "trackName", s.title, "artistName", s.artist,
            "albumName", s.album, "duration", (double) s.durationSec, "instrumental", instrumental,
            "plainLyrics", instrumental ? null : s.plainLyrics(),
            "syncedLyrics", synced ? s.lyrics : null);
    }

    /** Title and artist equal (ignoring case and accents); album and duration (within 2 s) when given. */
    private static Resp get(Req q) {
        String title = Catalog.norm(q.q("track_name")), artist = Catalog.norm(q.q("artist_name"));
        String album = Catalog.norm(q.q("album_name"));
        int duration = q.intQ("duration", 0);
        if (title.isEmpty() || artist.isEmpty()) {
            return Resp.json(400, Json.obj("code", 400L, "name", "QueryParamsError", "message", "track_name and artist_name are required"));
        }
        for (Song s : Catalog.songs()) {
            if (!hasLyrics(s) || !Catalog.norm(s.title).equals(title) || !Catalog.norm(s.artist).equals(artist)) continue;
            if (!album.isEmpty() && !Catalog.norm(s.album).equals(album)) continue;
            if (duration > 0 && Math.abs(duration - s.durationSec) > 2) continue;
            return Resp.json(200, record(s));
        }
        return Resp.json(404, Json.obj("code", 404L, "name", "TrackNotFound", "message", "Failed to find specified track"));
    }

    private static Resp search(Req q) {
        // album_name is not read here, although lrclib's search also accepts it. With q blank, the
        // track and artist names are joined into one word query.
        String text = q.q("q").isBlank() ? q.q("track_name") + " " + q.q("artist_name") : q.q("q");
        List<Object> out = new ArrayList<>();
        for (Song s : Catalog.search(text)) if (hasLyrics(s)) out.add(record(s));
        return Resp.json(200, out);
    }
}
