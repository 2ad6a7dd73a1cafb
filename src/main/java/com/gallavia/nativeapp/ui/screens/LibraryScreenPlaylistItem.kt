/*
 * Draws one playlist row for a lazy list, looked up by index in the list it was built with. Each
 * row shows a cover collage from its tracks' artwork, the name, a subtitle with the track count
 * and the optional description, and an options button. Tapping the card hands the playlist, its
 * converted tracks and the strings to OpenPlaylistDetailAction. The options button hands the
 * playlist and the shared selectedPlaylistForOptions state to SelectPlaylistForOptionsAction.
 * Every row built from one instance receives that same state object.
 */
package com.gallavia.nativeapp.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.gallavia.nativeapp.data.local.entity.PlaylistEntity
import com.gallavia.nativeapp.data.local.relation.PlaylistWithTracks
import com.gallavia.nativeapp.data.settings.AppStrings
import com.gallavia.nativeapp.ui.components.PlaylistCoverCollage
import com.gallavia.nativeapp.ui.theme.BgCard
import com.gallavia.nativeapp.ui.theme.TextMain
import com.gallavia.nativeapp.ui.theme.TextMuted

class LibraryScreenPlaylistItem(
    private val items: List<PlaylistWithTracks>,
    private val strings: AppStrings,
    private val selectedPlaylistForOptions: MutableState<PlaylistEntity?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must fall within items, so the list's item count has to match this list.
        val item = items[index]
        val playlist = item.playlist
        // The tracks are converted once per composition. The click action, the collage and the
        // count all use this same list.
        val tracks = item.tracks.map { it.toTrack() }
        // The card is clipped before the background is drawn, so the colour takes the rounded
        // corners. The click handler is set before the padding, so taps on the padded edge also
        // open the playlist.
        Row(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(BgCard)
                .clickable(onClick = OpenPlaylistDetailAction(playlist, tracks, strings))
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // weight(1f) gives the cover and text only the width the options button leaves. Long
            // names are cut with an ellipsis and do not push the button off the row.
            Row(
                Modifier.weight(1f),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // An empty playlist passes an empty list of artwork URLs.
                PlaylistCoverCollage(
                    tracks.map { it.artworkUrl },
                    Modifier.size(54.dp),
                    RoundedCornerShape(10.dp)
                )
                Spacer(Modifier.width(14.dp))
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        playlist.name,
                        color = TextMain,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                    // For example, 3 tracks with description "Chill" read "3 ", then songsCountSuffix,
                    // then " • Chill". A blank description drops the separator.
                    val subtitle = buildString {
                        append("${tracks.size} ${strings.songsCountSuffix}")
                        if (playlist.description.isNotBlank()) {
                            append(" • ${playlist.description}")
                        }
                    }
                    Text(
                        subtitle,
                        modifier = Modifier.padding(top = 2.dp),
                        color = TextMuted,
                        fontSize = 12.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
            }
            // The button sits inside the clickable card but has its own click handler, separate
            // from the card's detail action.
            IconButton(onClick = SelectPlaylistForOptionsAction(playlist, selectedPlaylistForOptions)) {
                // With a null contentDescription, accessibility services get no label for this
                // icon.
                Icon(
                    Icons.Default.MoreVert,
                    contentDescription = null,
                    tint = TextMain,
                    modifier = Modifier.size(20.dp)
                )
            }
        }
        // The spacer follows the row inside the same list item, so every row gets an 8dp gap below
        // it, the last row included.
        Spacer(Modifier.height(8.dp))
    }
}
