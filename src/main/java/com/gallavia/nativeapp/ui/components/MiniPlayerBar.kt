/*
 * Renders the compact now-playing bar from PlayerController's shared state. The current track and
 * the playing flag are collected as Compose state, so the bar recomposes whenever playback
 * changes. Nothing is drawn while the track is null. Play/pause and next call straight into
 * PlayerController, while a tap on the bar itself goes to the caller through onExpandClick.
 */
package com.gallavia.nativeapp.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.gallavia.nativeapp.player.PlayerController
import com.gallavia.nativeapp.ui.theme.BgElevated
import com.gallavia.nativeapp.ui.theme.BorderSubtle
import com.gallavia.nativeapp.ui.theme.TextMain
import com.gallavia.nativeapp.ui.theme.TextMuted
import java.io.File

/**
 * The bar above the tabs for the playing track: cover, title, artist, play/pause and next. A tap
 * on the bar opens the full player. Nothing is drawn while no track is set.
 */
@Composable
fun MiniPlayerBar(
    onExpandClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val currentTrack by PlayerController.currentTrack.collectAsState()
    val isPlaying by PlayerController.isPlaying.collectAsState()

    // The early return comes after both collectAsState calls. The bar therefore still recomposes,
    // and appears as soon as a track is set.
    val track = currentTrack ?: return

    // A local artwork file is used only if it exists on disk, otherwise the URL, as in the full
    // player.
    val artworkModel = remember(track.artworkUrl, track.localArtworkPath) {
        // Keyed on both paths, so the disk check runs only when the track's artwork changes, not
        // on every recomposition. A file deleted later goes unnoticed until then.
        if (track.localArtworkPath != null && File(track.localArtworkPath).exists()) {
            File(track.localArtworkPath)
        } else {
            track.artworkUrl
        }
    }

    // The first padding sits before clip and background, leaving an 8dp margin outside the rounded
    // card. The padding after clickable insets the content, so the whole 60dp card is the tap
    // target.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp)
            .height(60.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(BgElevated)
            .clickable { onExpandClick() }
            .padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The background sits behind the image, so an empty or failed load leaves a plain tile of
        // that colour.
        AsyncImage(
            model = artworkModel,
            contentDescription = track.title,
            modifier = Modifier
                .size(44.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(BorderSubtle),
            contentScale = ContentScale.Crop
        )
        Spacer(modifier = Modifier.width(10.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = track.title,
                color = TextMain,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                text = track.artist,
                color = TextMuted,
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        // The icon and its description follow isPlaying, showing the action a tap will take: pause
        // while playing, play otherwise.
        IconButton(onClick = { PlayerController.togglePlayPause() }) {
            Icon(
                imageVector = if (isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow,
                contentDescription = if (isPlaying) "Pausar" else "Reproducir",
                tint = TextMain,
                modifier = Modifier.size(28.dp)
            )
        }
        // Calls skipNext on the controller; the bar itself keeps no queue state.
        IconButton(
            onClick = { PlayerController.skipNext() },
            content = `ComposableSingletons$MiniPlayerBarKt`.nextIcon
        )
    }
}
