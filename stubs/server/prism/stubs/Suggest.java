// Stand-in for Google's search suggestions (suggestqueries.google.com /complete/search?client=firefox&ds=yt&q=),
// suggesting the catalog's songs whose title, artist or album match the typed words.
package prism.stubs;

import java.util.ArrayList;
import java.util.List;
import prism.stubs.Catalog.Song;
import prism.stubs.StubServers.Req;
import prism.stubs.StubServers.Resp;

final class Suggest {
    static Resp serve(Req q) {
        if (!q.path.equals("/complete/search")) return Resp.text(404, "text/html", "Not Found");
        List<Object> out = new ArrayList<>();
        for (Song s : Catalog.search(q.q("q"))) {
            String text = (s.title + " " + s.artist).toLowerCase();
            if (!out.contains(text) && out.size() < 10) out.add(text);
        }
        return Resp.json(200, StubServers.list(q.q("q"), out));
    }
}
