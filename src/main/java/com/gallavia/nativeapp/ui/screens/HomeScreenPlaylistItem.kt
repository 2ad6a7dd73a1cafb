/*
 * Renders one curated playlist as a 140 dp wide card in a lazy row, looked up by index in the list
 * given to the class. The cover is taken from CoverMemoryCache under the playlist title, and
 * otherwise from the playlist's own URL. That one resolved value feeds both the image and the
 * click handler, so the card opens with the same cover it shows. PlaylistCard wraps a single
 * playlist in a one-element list and draws it at index 0.
 */
package com.gallavia.nativeapp.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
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
import com.gallavia.nativeapp.data.settings.AppStrings
import com.gallavia.nativeapp.ui.navigation.CuratedPlaylist
import com.gallavia.nativeapp.ui.theme.BorderSubtle
import com.gallavia.nativeapp.ui.theme.PureOled
import com.gallavia.nativeapp.ui.theme.TextMain
import com.gallavia.nativeapp.ui.theme.TextMuted

// Item content of the curated playlists row in HomeScreen: cover with play hint, title and subtitle.
class HomeScreenPlaylistItem(
    private val items: List<CuratedPlaylist>,
    private val strings: AppStrings,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, since List indexing throws IndexOutOfBoundsException
        // for any other value.
        val playlist = items[index]
        // A cached cover takes precedence over the playlist's own URL
        val displayCover = CoverMemoryCache.get(playlist.title) ?: playlist.coverUrl
        // The click handler is remembered with playlist, strings and displayCover as keys, so it
        // is rebuilt only when one of them changes. If a cache entry for the title appears later,
        // the next handler carries that cover. The 140 dp width matches the cover size, so both
        // text lines ellipsize at the cover's edge.
        Column(
            modifier = Modifier.width(140.dp).clickable(
                onClick = remember(playlist, strings, displayCover) { CuratedPlaylistOpenDetail(playlist, strings, displayCover) }
            ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Clipping comes before the background, so the placeholder colour and the image share
            // the rounded corners. BorderSubtle stays visible while the image loads or if it
            // fails.
            Box(
                modifier = Modifier
                    .size(140.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(BorderSubtle),
                contentAlignment = Alignment.TopStart
            ) {
                // The image is the Box's first child, so the play hint declared after it draws on
                // top. Crop fills the 140 dp square and trims non-square covers rather than
                // letterboxing them.
                AsyncImage(
                    model = displayCover,
                    contentDescription = playlist.title,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )

                // Subtle play hint (white circle with icon)
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .padding(8.dp)
                        .size(36.dp)
                        .clip(CircleShape)
                        .background(Color.White),
                    contentAlignment = Alignment.Center
                ) {
                    // Padding comes before size on the circle, which insets the 36 dp circle 8 dp
                    // from the cover's bottom-left corner. The 22 dp icon, centred in it, leaves a
                    // 7 dp white ring on each side.
                    Icon(
                        imageVector = Icons.Default.PlayArrow,
                        contentDescription = "Reproducir",
                        modifier = Modifier.size(22.dp),
                        tint = PureOled
                    )
                }
            }

            // A single line with ellipsis keeps long titles from wrapping, so every card in the
            // row keeps the same height. The top padding separates the title from the cover.
            Text(
                text = playlist.title,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                color = TextMain,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(top = 8.dp)
            )

            // A subtitle that is empty or only whitespace falls back to
            // strings.recommendedPlaylists, so the second line never renders blank.
            val subtitle = if (playlist.subtitle.isBlank()) strings.recommendedPlaylists else playlist.subtitle
            // The subtitle uses the same one-line ellipsis rule as the title, drawn smaller and in
            // the muted colour.
            Text(
                text = subtitle,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                color = TextMuted,
                fontSize = 12.sp
            )
        }
    }
}

/** HomeScreen's daily playlist card: this item content for one curated playlist. */
@Composable
internal fun LazyItemScope.PlaylistCard(curated: CuratedPlaylist, strings: AppStrings) =
    HomeScreenPlaylistItem(listOf(curated), strings)(this, 0)
