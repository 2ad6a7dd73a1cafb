/*
 * Shows a full-screen "see more" view for a `SeeMoreData`. It has a header with a back button, a
 * title and an optional subtitle, above a two-column grid of either playlists or albums. Each tile
 * looks up its cover in `CoverMemoryCache` first and falls back to the item's own URL. It then
 * draws the image with a play badge and two text lines. Going back is left to the caller through
 * `onBack`, while tapping a tile opens a detail screen directly through `NavManager.openDetail`.
 * The screen keeps no state of its own: what it draws depends only on `data` and on what the cache
 * holds when each tile is composed.
 */
package com.gallavia.nativeapp.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.gallavia.nativeapp.data.catalog.CoverMemoryCache
import com.gallavia.nativeapp.ui.navigation.DetailScreenData
import com.gallavia.nativeapp.ui.navigation.NavManager
import com.gallavia.nativeapp.ui.navigation.SeeMoreData
import com.gallavia.nativeapp.ui.navigation.SeeMoreType
import com.gallavia.nativeapp.ui.theme.AccentSpotify
import com.gallavia.nativeapp.ui.theme.BorderSubtle
import com.gallavia.nativeapp.ui.theme.PureOled
import com.gallavia.nativeapp.ui.theme.TextDim
import com.gallavia.nativeapp.ui.theme.TextMain
import com.gallavia.nativeapp.ui.theme.TextMuted

/**
 * `data.type` decides the grid content, and only the matching list (`data.playlists` or
 * `data.albums`) is read. The caller's `modifier` comes first in the outer column's chain, ahead
 * of the screen's own fill, background and padding.
 */
@Composable
fun SeeMoreScreen(
    data: SeeMoreData,
    onBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The horizontal padding sits on the outer column, so the header and the grid share the same
    // 16dp inset on both sides.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(PureOled)
            .padding(horizontal = 16.dp)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 16.dp, bottom = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The button only calls `onBack`; the screen does not pop any navigation itself.
            IconButton(onClick = onBack) {
                Icon(Icons.Default.ArrowBack, contentDescription = "Volver", tint = TextMain)
            }
            Spacer(Modifier.width(8.dp))
            Column {
                Text(
                    text = data.title,
                    color = TextMain,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // A subtitle that is empty or only whitespace drops the second line, and the title
                // then sits alone, centred against the back button by the row's vertical
                // alignment.
                if (data.subtitle.isNotBlank()) {
                    Text(
                        text = data.subtitle,
                        color = TextDim,
                        fontSize = 12.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }

        // With two fixed columns, each tile gets half of the width left after the 14dp gap. The
        // content padding scrolls with the items, so the last row can be pushed up to 120dp above
        // the bottom edge.
        LazyVerticalGrid(
            columns = GridCells.Fixed(2),
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(bottom = 120.dp, top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp)
        ) {
            // Both branches build tiles of the same shape: a cover with a badge, a bold title and
            // a muted second line. They differ in keys, cover lookup, badge colour and the detail
            // data they send.
            when (data.type) {
                SeeMoreType.PLAYLISTS -> {
                    // Keys must be unique within the grid, and Compose throws when two items share
                    // one. The position goes into the key, so two playlists with the same title
                    // keep apart.
                    itemsIndexed(
                        items = data.playlists,
                        key = { index, playlist -> "$index ${playlist.title}" }
                    ) { _, playlist ->
                        // Prefer a cached cover over the playlist's own URL
                        val localCover = CoverMemoryCache.get(playlist.title) ?: playlist.coverUrl
                        // `localCover` is computed once per item composition and captured by the
                        // click lambda, so the detail screen gets the same cover the tile draws. A
                        // cover added to the cache later reaches the tile only if the item
                        // recomposes.
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // The detail id is built only from the title, so playlists
                                    // sharing a title open the same id.
                                    NavManager.openDetail(
                                        DetailScreenData(
                                            id = "pl-curated-${playlist.title}",
                                            title = playlist.title,
                                            subtitle = playlist.subtitle.ifBlank { "Playlist recomendada" },
                                            coverUrl = localCover
                                        )
                                    )
                                }
                        ) {
                            // Clipping this box also rounds the image's corners. Its
                            // `BorderSubtle` background shows until the image draws, or stays
                            // visible if the image never loads.
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clip(RoundedCornerShape(14.dp))
                                    .background(BorderSubtle)
                            ) {
                                // `Crop` fills the fixed 160dp height whatever the cover's shape.
                                // For example, a 500×500 cover in a tile 170dp wide scales by the
                                // larger factor, 170/500, to 170×170dp, and 5dp is trimmed from
                                // its top and bottom.
                                AsyncImage(
                                    model = localCover,
                                    contentDescription = playlist.title,
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .height(160.dp),
                                    contentScale = ContentScale.Crop
                                )
                                // The badge has no click handler of its own, so a tap on it falls
                                // through to the tile's `clickable` and opens the detail screen
                                // like any other tap on the tile.
                                Box(
                                    modifier = Modifier
                                        .align(Alignment.BottomStart)
                                        .padding(8.dp)
                                        .size(34.dp)
                                        .clip(CircleShape)
                                        .background(Color.White),
                                    contentAlignment = Alignment.Center
                                ) {
                                    Icon(
                                        Icons.Default.PlayArrow,
                                        contentDescription = "Reproducir",
                                        modifier = Modifier.size(20.dp),
                                        tint = PureOled
                                    )
                                }
                            }
                            // Titles and subtitles are cut to one line with an ellipsis, so every
                            // tile keeps the same height.
                            Text(
                                text = playlist.title,
                                modifier = Modifier.padding(top = 8.dp),
                                color = TextMain,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Bold,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                            // The grid shows the raw subtitle, so a blank one leaves an empty line
                            // here. Only the detail screen gets the "Playlist recomendada"
                            // fallback.
                            Text(
                                text = playlist.subtitle,
                                color = TextMuted,
                                fontSize = 12.sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                    }
                }
                SeeMoreType.ALBUMS -> {
                    // The key joins the title and artist with no separator. Since grid keys must
                    // be unique, `data.albums` must not hold two entries whose title and artist
                    // join to the same string.
                    items(
                        items = data.albums,
                        key = { it.title + it.artist }
                    ) { album ->
                        val localCover = CoverMemoryCache.get(album.title)
                            ?: CoverMemoryCache.get("${album.title} ${album.artist}")
                            ?: album.coverUrl
                        // The cover is tried under the bare title first, then under "title
                        // artist", then from `album.coverUrl`. For an album with title "X" and
                        // artist "Y", a cache hit on "X" wins even if "X Y" is also cached.
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // As with playlists, the id comes from the title alone, so two
                                    // albums with the same title by different artists open the
                                    // same id. `isAlbum` is set only on this path, and the
                                    // subtitle always appends "• Álbum" to the artist.
                                    NavManager.openDetail(
                                        DetailScreenData(
                                            id = "pl-album-${album.title}",
                                            title = album.title,
                                            subtitle = "${album.artist} • Álbum",
                                            coverUrl = localCover,
                                            isAlbum = true
                                        )
                                    )
                                }
                        ) {
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clip(RoundedCornerShape(14.dp))
                                    .background(BorderSubtle)
                            ) {
                                AsyncImage(
                                    model = localCover,
                                    contentDescription = album.title,
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .height(160.dp),
                                    contentScale = ContentScale.Crop
                                )
                                // This badge uses `AccentSpotify` where playlist tiles use white;
                                // the icon, its size and its tint are the same in both.
                                Box(
                                    modifier = Modifier
                                        .align(Alignment.BottomStart)
                                        .padding(8.dp)
                                        .size(34.dp)
                                        .clip(CircleShape)
                                        .background(AccentSpotify),
                                    contentAlignment = Alignment.Center
                                ) {
                                    Icon(
                                        Icons.Default.PlayArrow,
                                        contentDescription = "Reproducir",
                                        modifier = Modifier.size(20.dp),
                                        tint = PureOled
                                    )
                                }
                            }
                            Text(
                                text = album.title,
                                modifier = Modifier.padding(top = 8.dp),
                                color = TextMain,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Bold,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                            // Album tiles always show the artist as their second line, with no
                            // blank check, unlike the header subtitle.
                            Text(
                                text = album.artist,
                                color = TextMuted,
                                fontSize = 12.sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                    }
                }
            }
        }
    }
}
