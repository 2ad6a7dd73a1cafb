// Stand-in support: the song catalog (stubs/server/catalog.tsv) that the music stand-ins
// (iTunes, Deezer, YouTube, Piped, lrclib, Google suggestions) search and serve.
package prism.stubs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The songs of catalog.tsv, with the ids each provider gives them and a word match. */
public final class Catalog {

    /** One song; provider ids are derived from its row number and its album's and artist's order. */
    public static final class Song {
        public final int n;
        public final String title, artist, album, genre, previewOn, lyricsKind, lyrics;
        public final int year, genreId, durationSec, albumIndex, artistIndex;
        public final boolean explicit;

        Song(String[] f, int albumIndex, int artistIndex) {
            n = Integer.parseInt(f[0]);
            title = f[1];
            artist = f[2];
            album = f[3];
            year = Integer.parseInt(f[4]);
            genreId = Integer.parseInt(f[5]);
            genre = f[6];
            durationSec = Integer.parseInt(f[7]);
            explicit = "yes".equals(f[8]);
            previewOn = f[9];
            lyricsKind = f[10];
            lyrics = f.length > 11 ? f[11].replace("\\n", "\n") : "";
            this.albumIndex = albumIndex;
            this.artistIndex = artistIndex;
        }

        public long itunesTrackId() { return 100000L + n; }
        public long itunesCollectionId() { return 900000L + albumIndex; }
        public long itunesArtistId() { return 440000L + artistIndex; }
        public long deezerTrackId() { return 3100000L + n; }
        public long deezerAlbumId() { return 7200000L + albumIndex; }
        public long deezerArtistId() { return 5400L + artistIndex; }
        /** YouTube id of the song's "Official Audio" upload (11 characters). */
        public String audioVideoId() { return String.format("stA%08d", n); }
        /** YouTube id of the song's music video (11 characters). */
        public String musicVideoId() { return String.format("stV%08d", n); }
        public boolean previewOnItunes() { return previewOn.equals("both") || previewOn.equals("itunes"); }
        public boolean previewOnDeezer() { return previewOn.equals("both") || previewOn.equals("deezer"); }

        /** LRC text without stamps and tags, as lrclib's plainLyrics. */
        public String plainLyrics() {
            if (lyricsKind.equals("plain")) return lyrics;
            StringBuilder b = new StringBuilder();
            for (String line : lyrics.split("\n")) {
                String text = line.replaceAll("\\[[^\\]]*\\]", "").trim();
                if (line.matches("^\\[\\d+:\\d+(\\.\\d+)?\\].*")) {
                    if (b.length() > 0) b.append('\n');
                    b.append(text);
                }
            }
            return b.toString();
        }
    }

    private static volatile List<Song> songs;

    public static List<Song> songs() {
        if (songs == null) {
            synchronized (Catalog.class) {
                if (songs == null) songs = load();
            }
        }
        return songs;
    }

    private static List<Song> load() {
        try {
            List<String> lines = Files.readAllLines(locate(), StandardCharsets.UTF_8);
            List<Song> out = new ArrayList<>();
            Map<String, Integer> albums = new LinkedHashMap<>();
            Map<String, Integer> artists = new LinkedHashMap<>();
            for (String line : lines) {
                if (line.isBlank() || line.startsWith("#") || line.startsWith("n\t")) continue;
                String[] f = line.split("\t", -1);
                int a = albums.computeIfAbsent(f[3] + "\u0000" + f[2], k -> albums.size() + 1);
                int r = artists.computeIfAbsent(f[2], k -> artists.size() + 1);
                out.add(new Song(f, a, r));
            }
            return Collections.unmodifiableList(out);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read the stand-in catalog", e);
        }
    }

    /** System property prism.stubs.catalog, else stubs/server/catalog.tsv in the working directory or above it. */
    private static Path locate() {
        String p = System.getProperty("prism.stubs.catalog");
        if (p != null) return Paths.get(p);
        Path dir = Paths.get("").toAbsolutePath();
        while (dir != null) {
            Path c = dir.resolve("stubs/server/catalog.tsv");
            if (Files.exists(c)) return c;
            dir = dir.getParent();
        }
        throw new IllegalStateException("stubs/server/catalog.tsv not found (set -Dprism.stubs.catalog)");
    }

    /** Lowercase, accents dropped, anything but letters and digits turned into spaces. */
    public static String norm(String s) {
        String d = Normalizer.normalize(s == null ? "" : s, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        return d.toLowerCase().replaceAll("[^a-z0-9]+", " ").trim();
    }

    /** True when every word of the query occurs in the given fields (as a whole word or a word's start). */
    public static boolean matches(String query, String... fields) {
        String q = norm(query);
        if (q.isEmpty()) return false;
        String hay = " " + norm(String.join(" ", fields)) + " ";
        for (String w : q.split(" ")) {
            if (!hay.contains(" " + w)) return false;
        }
        return true;
    }

    /** Songs whose title, artist or album hold every word of the query, in catalog order. */
    public static List<Song> search(String query) {
        List<Song> out = new ArrayList<>();
        for (Song s : songs()) if (matches(query, s.title, s.artist, s.album)) out.add(s);
        return out;
    }

    /** First song of each album whose title or artist hold every word of the query. */
    public static List<Song> searchAlbums(String query) {
        List<Song> out = new ArrayList<>();
        List<Integer> seen = new ArrayList<>();
        for (Song s : songs()) {
            if (!seen.contains(s.albumIndex) && matches(query, s.album, s.artist)) {
                seen.add(s.albumIndex);
                out.add(s);
            }
        }
        return out;
    }

    public static List<Song> albumSongs(int albumIndex) {
        List<Song> out = new ArrayList<>();
        for (Song s : songs()) if (s.albumIndex == albumIndex) out.add(s);
        return out;
    }

    public static Song byNumber(int n) {
        for (Song s : songs()) if (s.n == n) return s;
        return null;
    }

    public static Song byVideoId(String id) {
        for (Song s : songs()) if (s.audioVideoId().equals(id) || s.musicVideoId().equals(id)) return s;
        return null;
    }

    /** The number in a media path ("song12.wav" gives 12), or -1. */
    public static int numberIn(String path, String prefix) {
        int at = path.lastIndexOf(prefix);
        if (at < 0) return -1;
        int st = at + prefix.length(), e = st;
        while (e < path.length() && Character.isDigit(path.charAt(e))) e++;
        return e > st ? Integer.parseInt(path.substring(st, e)) : -1;
    }
}
