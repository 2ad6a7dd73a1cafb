// Stand-in for the iTunes Search API (itunes.apple.com /search, /lookup) and the iTunes RSS charts
// (/us/rss/topsongs/limit=N[/genre=G]/json), answering from the catalog.
package prism.stubs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import prism.stubs.Catalog.Song;
import prism.stubs.StubServers.Req;
import prism.stubs.StubServers.Resp;

final class Itunes {
    static Resp serve(Req q) {
        if (q.path.equals("/search")) return search(q);
        if (q.path.equals("/lookup")) return lookup(q);
        if (q.path.contains("/rss/topsongs/") && q.path.endsWith("/json")) return chart(q);
        return Resp.json(404, Json.obj("errorMessage", "Invalid request"));
    }

    static String artwork(Req q, Song s, String size) {
        return q.link("is1-ssl.mzstatic.com/image/thumb/Music/stub/album" + s.albumIndex + "/" + size + ".jpg");
    }

    static String preview(Req q, Song s) {
        return q.link("audio-ssl.itunes.apple.com/itunes-assets/AudioPreview/song" + s.n + ".wav");
    }

    static Map<String, Object> track(Req q, Song s) {
        Map<String, Object> m = Json.obj(
            "wrapperType", "track", "kind", "song",
            "artistId", s.itunesArtistId(), "collectionId", s.itunesCollectionId(), "trackId", s.itunesTrackId(),
            "artistName", s.artist, "collectionName", s.album, "trackName", s.title,
            "artworkUrl60", artwork(q, s, "60x60bb"), "artworkUrl100", artwork(q, s, "100x100bb"));
        if (s.previewOnItunes()) m.put("previewUrl", preview(q, s));
        m.put("releaseDate", s.year + "-01-01T08:00:00Z");
        m.put("trackExplicitness", s.explicit ? "explicit" : "notExplicit");
        m.put("trackTimeMillis", s.durationSec * 1000L);
        m.put("country", "USA");
        m.put("primaryGenreName", s.genre);
        return m;
    }

    static Map<String, Object> collection(Req q, Song s) {
        List<Song> songs = Catalog.albumSongs(s.albumIndex);
        boolean explicit = songs.stream().anyMatch(x -> x.explicit);
        return Json.obj(
            "wrapperType", "collection", "collectionType", "Album",
            "artistId", s.itunesArtistId(), "collectionId", s.itunesCollectionId(),
            "artistName", s.artist, "collectionName", s.album,
            "artworkUrl60", artwork(q, s, "60x60bb"), "artworkUrl100", artwork(q, s, "100x100bb"),
            "collectionExplicitness", explicit ? "explicit" : "notExplicit",
            "trackCount", (long) songs.size(), "country", "USA",
            "releaseDate", s.year + "-01-01T08:00:00Z", "primaryGenreName", s.genre);
    }

    private static Resp results(List<Object> results) {
        return Resp.json(200, Json.obj("resultCount", (long) results.size(), "results", results));
    }

    /**
     * The country, media and lang parameters of the iTunes Search API are not read here. Each
     * result reports country USA and a release date of January 1 of the song's year.
     */
    private static Resp search(Req q) {
        int limit = Math.max(1, Math.min(200, q.intQ("limit", 50)));
        List<Object> out = new ArrayList<>();
        if (q.q("entity").equals("album")) {
            for (Song s : Catalog.searchAlbums(q.q("term"))) if (out.size() < limit) out.add(collection(q, s));
        } else {
            for (Song s : Catalog.search(q.q("term"))) if (out.size() < limit) out.add(track(q, s));
        }
        return results(out);
    }

    private static Resp lookup(Req q) {
        List<Object> out = new ArrayList<>();
        long id;
        // Only a single numeric id is read. A comma-separated id list, which the iTunes lookup
        // accepts, gets the 400 answer here.
        try { id = Long.parseLong(q.q("id")); } catch (NumberFormatException e) {
            return Resp.json(400, Json.obj("errorMessage", "Invalid value(s) for key(s): [id]"));
        }
        for (Song s : Catalog.songs()) {
            if (s.itunesCollectionId() == id) {
                out.add(collection(q, s));
                if (q.q("entity").equals("song")) for (Song t : Catalog.albumSongs(s.albumIndex)) out.add(track(q, t));
                break;
            }
            if (s.itunesTrackId() == id) {
                out.add(track(q, s));
                break;
            }
        }
        return results(out);
    }

    /**
     * The country segment of the path is not read, so every storefront gets the same entries. They
     * come in catalog order rather than by chart rank.
     */
    private static Resp chart(Req q) {
        int limit = 100;
        Integer genre = null;
        for (String seg : q.path.split("/")) {
            if (seg.startsWith("limit=")) limit = Integer.parseInt(seg.substring(6));
            if (seg.startsWith("genre=")) genre = Integer.parseInt(seg.substring(6));
        }
        List<Object> entries = new ArrayList<>();
        for (Song s : Catalog.songs()) {
            if (entries.size() >= limit || (genre != null && s.genreId != genre)) continue;
            List<Object> links = StubServers.list(Json.obj("attributes",
                Json.obj("rel", "alternate", "type", "text/html", "href", "https://music.apple.com/us/album/" + s.itunesCollectionId() + "?i=" + s.itunesTrackId())));
            if (s.previewOnItunes()) {
                links.add(Json.obj("im:duration", Json.obj("label", "30000"), "attributes",
                    Json.obj("title", "Preview", "rel", "enclosure", "type", "audio/x-m4a", "href", preview(q, s), "im:assetType", "preview")));
            }
            entries.add(Json.obj(
                "im:name", Json.obj("label", s.title),
                "im:image", StubServers.list(
                    Json.obj("label", artwork(q, s, "55x55bb").replace(".jpg", ".png"), "attributes", Json.obj("height", "55")),
                    Json.obj("label", artwork(q, s, "60x60bb").replace(".jpg", ".png"), "attributes", Json.obj("height", "60")),
                    Json.obj("label", artwork(q, s, "170x170bb").replace(".jpg", ".png"), "attributes", Json.obj("height", "170"))),
                "im:collection", Json.obj("im:name", Json.obj("label", s.album)),
                "title", Json.obj("label", s.title + " - " + s.artist),
                "link", links,
                "id", Json.obj("label", "https://music.apple.com/us/album/" + s.itunesCollectionId() + "?i=" + s.itunesTrackId(),
                    "attributes", Json.obj("im:id", String.valueOf(s.itunesTrackId()))),
                "im:artist", Json.obj("label", s.artist),
                "category", Json.obj("attributes", Json.obj("im:id", String.valueOf(s.genreId), "term", s.genre, "label", s.genre)),
                "im:releaseDate", Json.obj("label", s.year + "-01-01T00:00:00-07:00")));
        }
        String title = "iTunes Store: Top Songs" + (genre == null ? "" : " in genre " + genre);
        return Resp.json(200, Json.obj("feed", Json.obj("title", Json.obj("label", title), "entry", entries)));
    }
}
