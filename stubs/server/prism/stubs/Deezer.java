// Stand-in for the Deezer API (api.deezer.com /search, /search/album, /search/artist, /album/ID),
// answering from the catalog; errors come as Deezer sends them (HTTP 200 with an "error" object).
package prism.stubs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import prism.stubs.Catalog.Song;
import prism.stubs.StubServers.Req;
import prism.stubs.StubServers.Resp;

final class Deezer {
    static Resp serve(Req q) {
        switch (q.path) {
            case "/search": return page(q, tracks(q));
            case "/search/album": return page(q, albums(q));
            case "/search/artist": return page(q, artists(q));
            default:
                if (q.path.startsWith("/album/")) return album(q, q.path.substring(7));
                return error("DataException", "no data", 800);
        }
    }

    private static Resp error(String type, String message, long code) {
        return Resp.json(200, Json.obj("error", Json.obj("type", type, "message", message, "code", code)));
    }

    /**
     * Results always start at the first match and no next link is added, whereas the Deezer API
     * takes an index offset and returns a next URL when more results remain. The total still
     * counts every match.
     */
    private static Resp page(Req q, List<Object> all) {
        if (q.q("q").isBlank()) return error("MissingParameterException", "Missing parameters: q", 501);
        int limit = Math.max(1, q.intQ("limit", 25));
        List<Object> data = new ArrayList<>(all.subList(0, Math.min(limit, all.size())));
        return Resp.json(200, Json.obj("data", data, "total", (long) all.size()));
    }

    private static Map<String, Object> covers(Req q, Map<String, Object> m, String kind, String key) {
        String root = "e-cdns-images.dzcdn.net/images/" + kind + "/" + key + "/";
        m.put("cover".equals(kind) ? "cover" : "picture", q.link(root + "120x120-000000-80-0-0.jpg"));
        String p = "cover".equals(kind) ? "cover_" : "picture_";
        m.put(p + "small", q.link(root + "56x56-000000-80-0-0.jpg"));
        m.put(p + "medium", q.link(root + "250x250-000000-80-0-0.jpg"));
        m.put(p + "big", q.link(root + "500x500-000000-80-0-0.jpg"));
        m.put(p + "xl", q.link(root + "1000x1000-000000-80-0-0.jpg"));
        return m;
    }

    static Map<String, Object> artist(Req q, Song s) {
        return covers(q, Json.obj("id", s.deezerArtistId(), "name", s.artist, "type", "artist"), "artist", "artist" + s.artistIndex);
    }

    static Map<String, Object> albumBrief(Req q, Song s) {
        return covers(q, Json.obj("id", s.deezerAlbumId(), "title", s.album, "type", "album"), "cover", "album" + s.albumIndex);
    }

    static Map<String, Object> track(Req q, Song s) {
        return Json.obj("id", s.deezerTrackId(), "readable", true, "title", s.title, "title_short", s.title,
            "duration", (long) s.durationSec, "explicit_lyrics", s.explicit,
            "preview", s.previewOnDeezer() ? q.link("cdnt-preview.dzcdn.net/api/1/1/song" + s.n + ".wav") : "",
            "artist", artist(q, s), "album", albumBrief(q, s), "type", "track");
    }

    private static List<Object> tracks(Req q) {
        List<Object> out = new ArrayList<>();
        for (Song s : Catalog.search(q.q("q"))) out.add(track(q, s));
        return out;
    }

    private static Map<String, Object> albumFull(Req q, Song s) {
        Map<String, Object> m = albumBrief(q, s);
        List<Song> songs = Catalog.albumSongs(s.albumIndex);
        m.put("genre_id", (long) s.genreId);
        m.put("nb_tracks", (long) songs.size());
        m.put("record_type", "album");
        m.put("explicit_lyrics", songs.stream().anyMatch(x -> x.explicit));
        // Every album is dated January 1 of the song's year, whereas Deezer gives the album's
        // actual release date.
        m.put("release_date", s.year + "-01-01");
        m.put("artist", artist(q, s));
        return m;
    }

    private static List<Object> albums(Req q) {
        List<Object> out = new ArrayList<>();
        for (Song s : Catalog.searchAlbums(q.q("q"))) out.add(albumFull(q, s));
        return out;
    }

    private static List<Object> artists(Req q) {
        List<Object> out = new ArrayList<>();
        List<Integer> seen = new ArrayList<>();
        for (Song s : Catalog.songs()) {
            if (!seen.contains(s.artistIndex) && Catalog.matches(q.q("q"), s.artist)) {
                seen.add(s.artistIndex);
                out.add(artist(q, s));
            }
        }
        return out;
    }

    private static Resp album(Req q, String id) {
        for (Song s : Catalog.songs()) {
            if (String.valueOf(s.deezerAlbumId()).equals(id)) {
                Map<String, Object> m = albumFull(q, s);
                List<Object> data = new ArrayList<>();
                for (Song t : Catalog.albumSongs(s.albumIndex)) data.add(track(q, t));
                m.put("tracks", Json.obj("data", data));
                return Resp.json(200, m);
            }
        }
        return error("DataException", "no data", 800);
    }
}
