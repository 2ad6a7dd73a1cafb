/*
 * Draws one track as a card row in a list: artwork with an offline badge, the title and a status
 * line, then library, play or cancel, and options buttons. It reads shared state from the player
 * controller, the download manager and the repository's track list, and collects each as Compose
 * state so the row redraws when any of them changes. Tapping the row, and pressing play on a track
 * that is not current, both call the caller's onClick, while pressing play on the current track
 * toggles playback directly. The options button only sets a local flag that shows the bottom sheet
 * after the row.
 */
package com.gallavia.nativeapp.ui.components

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.gallavia.nativeapp.PrismApplication
import com.gallavia.nativeapp.data.settings.LocalAppStrings
import com.gallavia.nativeapp.download.DownloadState
import com.gallavia.nativeapp.model.Track
import com.gallavia.nativeapp.player.PlayerController
import com.gallavia.nativeapp.ui.theme.AccentSpotify
import com.gallavia.nativeapp.ui.theme.BgCard
import com.gallavia.nativeapp.ui.theme.BorderSubtle
import com.gallavia.nativeapp.ui.theme.PureOled
import com.gallavia.nativeapp.ui.theme.TextDim
import com.gallavia.nativeapp.ui.theme.TextMain
import com.gallavia.nativeapp.ui.theme.TextMuted
import java.io.File
import kotlinx.coroutines.launch

/**
 * source is passed on only as the options sheet's playlistId, and showLibraryButton set to false
 * hides the add/remove toggle but keeps the play and options buttons.
 */
@Composable
fun TrackRowItem(
    track: Track,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    source: String? = null,
    showLibraryButton: Boolean = true
) {
    val context = LocalContext.current
    val strings = LocalAppStrings.current
    // Both objects come from the application singleton, so every row shares one download manager
    // and one repository.
    val downloadManager = PrismApplication.instance.downloadManager
    val repository = PrismApplication.instance.repository
    // Coroutines launched in this scope are tied to this row's composition and are cancelled when
    // the row leaves it.
    val scope = rememberCoroutineScope()

    val currentTrack by PlayerController.currentTrack.collectAsState()
    val isPlaying by PlayerController.isPlaying.collectAsState()
    // A null current track never matches, so no row is highlighted when nothing is loaded.
    val isCurrentTrack = currentTrack?.id == track.id

    val downloadStates by downloadManager.downloadStates.collectAsState()
    // This is null when the manager holds no entry for this id, and the when below then falls
    // through to the subtitle branch.
    val downloadState = downloadStates[track.id]

    // Both flows start empty, so until the first emission every row reads as not in the library
    // and the offline flag rests only on track.isDownloaded.
    val allTracks by repository.allTracksFlow.collectAsState(initial = emptyList())
    val allPlaylists by repository.allPlaylistsFlow.collectAsState(initial = emptyList())
    val existingEntity = allTracks.firstOrNull { it.id == track.id }
    // Either flag marks the track offline: the one on the stored entity or the one carried by the
    // passed track.
    val isOffline = existingEntity?.isDownloaded == true || track.isDownloaded
    // Library membership means only that the repository's list holds a track with the same id.
    val isInLibrary = existingEntity != null

    // The flag lives per row and survives recomposition, but it resets if the row leaves
    // composition.
    var showOptionsSheet by remember { mutableStateOf(false) }

    // Clip comes before background so the card fill is rounded, and clickable comes before padding
    // so the padded area is tappable as well.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(BgCard)
            .border(
                width = 1.dp,
                color = if (isCurrentTrack) AccentSpotify.copy(alpha = 0.4f) else BorderSubtle,
                shape = RoundedCornerShape(14.dp)
            )
            .clickable(onClick = onClick)
            .padding(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The stored entity's artwork path takes priority over the path on the passed track.
        val artworkPath = existingEntity?.localArtworkPath ?: track.localArtworkPath
        // Prefer a local artwork file when it exists, otherwise the remote URL
        val artworkModel = remember(artworkPath, existingEntity?.artworkUrl, track.artworkUrl) {
            // exists() runs only when one of the remember keys changes, so a file deleted later
            // stays the model until a key changes.
            if (artworkPath != null && File(artworkPath).exists()) {
                File(artworkPath)
            } else {
                existingEntity?.artworkUrl ?: track.artworkUrl
            }
        }

        Box(modifier = Modifier.size(48.dp)) {
            AsyncImage(
                model = artworkModel,
                contentDescription = track.title,
                modifier = Modifier
                    .matchParentSize()
                    .clip(RoundedCornerShape(8.dp))
                    .background(BorderSubtle),
                contentScale = ContentScale.Crop
            )
            // Checkmark overlay for downloaded files
            if (isOffline) {
                // The badge is drawn after the image inside the 48dp Box, so it sits on top at the
                // bottom-right corner with a dark backing.
                Icon(
                    imageVector = Icons.Filled.CheckCircle,
                    contentDescription = "Offline",
                    tint = AccentSpotify,
                    modifier = Modifier
                        .size(16.dp)
                        .align(Alignment.BottomEnd)
                        .background(PureOled, RoundedCornerShape(8.dp))
                        .padding(1.dp)
                )
            }
        }

        Spacer(modifier = Modifier.width(12.dp))

        // weight(1f) gives the text column all width left after the artwork, the spacer and the
        // fixed-size buttons, so long titles are cut with an ellipsis instead of pushing the
        // buttons out.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = track.title,
                color = if (isCurrentTrack) AccentSpotify else TextMain,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                when (downloadState) {
                    is DownloadState.Downloading -> {
                        // progress is shown as it is with a percent sign, so a progress of 42
                        // gives a label ending in 42%.
                        Text(
                            text = "Descargando ${downloadState.progress}%",
                            color = AccentSpotify,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Medium
                        )
                    }
                    is DownloadState.Queued -> {
                        Text(
                            text = "En cola de descarga...",
                            color = TextDim,
                            fontSize = 12.sp
                        )
                    }
                    else -> {
                        // A blank artist drops the separator: artist A with album B gives "A • B",
                        // while a blank artist with album B gives just "B".
                        val subtitle = if (track.artist.isNotBlank()) {
                            "${track.artist} • ${track.album}"
                        } else {
                            track.album
                        }
                        Text(
                            text = subtitle,
                            color = TextMuted,
                            fontSize = 12.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }
            }
        }

        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(2.dp)
        ) {
            // This button is shown only when the caller allows it; it toggles membership using
            // isInLibrary as read in the last composition.
            if (showLibraryButton) {
                IconButton(onClick = {
                    scope.launch {
                        // The toast is shown only after the repository call returns inside the
                        // coroutine.
                        if (isInLibrary) {
                            // Removal uses only the id, while adding stores the whole track
                            // object.
                            repository.deleteTrackCompletely(track.id)
                            Toast.makeText(context, strings.libraryRemovedSuccess, Toast.LENGTH_SHORT).show()
                        } else {
                            repository.saveTrack(track)
                            Toast.makeText(context, strings.libraryAddedSuccess, Toast.LENGTH_SHORT).show()
                        }
                    }
                }, modifier = Modifier.size(34.dp)) {
                    Icon(
                        imageVector = if (isInLibrary) Icons.Filled.Check else Icons.Filled.Add,
                        contentDescription = if (isInLibrary) "En biblioteca" else "Añadir a biblioteca",
                        tint = if (isInLibrary) AccentSpotify else TextDim,
                        modifier = Modifier.size(20.dp)
                    )
                }
            }

            // Play/Pause or download-cancel
            if (downloadState is DownloadState.Downloading || downloadState is DownloadState.Queued) {
                // This button replaces play while the download is queued or running; the cancel is
                // requested by id, and the toast shows once cancelDownload returns.
                IconButton(onClick = { 
                    downloadManager.cancelDownload(track.id)
                    Toast.makeText(context, strings.downloadCancelled, Toast.LENGTH_SHORT).show()
                }, modifier = Modifier.size(34.dp), content = `ComposableSingletons$TrackRowItemKt`.cancelDownloadIcon)
            } else {
                // For the current track this toggles playback in place; for any other track it
                // runs the same onClick as tapping the row.
                IconButton(onClick = {
                    if (isCurrentTrack) {
                        PlayerController.togglePlayPause()
                    } else {
                        onClick()
                    }
                }, modifier = Modifier.size(34.dp)) {
                    // Pause shows only for the current track while it is playing, so a paused
                    // current track still shows the play icon, in the accent tint.
                    Icon(
                        imageVector = if (isCurrentTrack && isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                        contentDescription = if (isCurrentTrack && isPlaying) "Pausar" else "Reproducir",
                        tint = if (isCurrentTrack) AccentSpotify else TextMain,
                        modifier = Modifier.size(22.dp)
                    )
                }
            }

            // Options
            IconButton(onClick = { showOptionsSheet = true }, modifier = Modifier.size(34.dp), content = `ComposableSingletons$TrackRowItemKt`.optionsIcon)
        }
    }

    // The sheet is composed outside the Row as a sibling; onDismiss clears the flag, which removes
    // the sheet on the next recomposition.
    if (showOptionsSheet) {
        TrackOptionsBottomSheet(
            track = track,
            onDismiss = { showOptionsSheet = false },
            playlistId = source
        )
    }
}
