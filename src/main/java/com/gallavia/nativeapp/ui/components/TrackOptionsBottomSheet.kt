/*
 * Shows a modal sheet of actions for one track and hands each chosen action to a helper that works
 * through the app repository or the download manager. What the sheet offers is worked out again on
 * every recomposition from three sources: the stored track row found in the repository's track
 * flow, the track passed in, and the files on disk together with the download manager's live state
 * map. Choosing "add to playlist" sets a flag that opens a second sheet listing the stored
 * playlists, where a new playlist can also be created. Suspending actions run in this composable's
 * coroutine scope and hand onDismiss to their helpers.
 */
package com.gallavia.nativeapp.ui.components

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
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
import com.gallavia.nativeapp.ui.theme.AccentSpotify
import com.gallavia.nativeapp.ui.theme.BgCard
import com.gallavia.nativeapp.ui.theme.BorderSubtle
import com.gallavia.nativeapp.ui.theme.TextMain
import com.gallavia.nativeapp.ui.theme.TextMuted
import java.io.File
import kotlinx.coroutines.launch

/**
 * playlistId names the playlist the sheet was opened from. Null hides every playlist action, and
 * "favorites" in any letter case keeps the remove action but hides the move actions.
 */
@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
fun TrackOptionsBottomSheet(
    track: Track,
    onDismiss: () -> Unit,
    playlistId: String? = null
) {
    val context = LocalContext.current
    val strings = LocalAppStrings.current
    // The repository and the download manager come from the application instance rather than from
    // parameters, so each sheet shares them with the rest of the app.
    val repository = PrismApplication.instance.repository
    val downloadManager = PrismApplication.instance.downloadManager
    // Every action coroutine below is launched in this scope, so it lives only as long as this
    // composable stays in composition.
    val scope = rememberCoroutineScope()

    // Both flows start as empty lists until their first emission. Until then activeFlowTrack is
    // null, so the library-removal option is hidden even for a stored track.
    val tracks by repository.allTracksFlow.collectAsState(emptyList())
    val playlists by repository.allPlaylistsFlow.collectAsState(emptyList())
    // A null result means no stored row has this id. Every value below then falls back to the
    // passed track.
    val activeFlowTrack = tracks.find { it.id == track.id }

    // The stored row decides whether the track shows as a favourite, as it decides what the toggle
    // does; the passed track's flag counts only while there is no stored row.
    val isFavorite = activeFlowTrack?.isFavorite ?: track.isFavorite

    // Verificar estado local en disco para mayor seguridad en iconos
    val musicDir = File(context.filesDir, "prism_music")
    // The downloaded file is looked up under filesDir/prism_music and named after the track id
    // with a .prism extension.
    val encryptedFile = File(musicDir, "${track.id}.prism")
    // exists() is checked first, and the size must be over 20000 bytes. For example, a 15000-byte
    // file counts as not on disk.
    val physicalOnDisk = encryptedFile.exists() && encryptedFile.length() > 20000
    // Any one of the three sources is enough. A stored row saying false plus a 30000-byte file
    // still shows the delete-download option.
    val isDownloaded = physicalOnDisk || (activeFlowTrack?.isDownloaded ?: false) || track.isDownloaded

    // These are kept as state objects rather than delegated properties so they can be passed whole
    // to the helpers below, which can then read or set them. Because they are remembered here, the
    // typed name survives closing and reopening the picker while this sheet stays composed.
    val showPlaylistSelection = remember { mutableStateOf(false) }
    val newPlaylistName = remember { mutableStateOf("") }
    // This toggles the inline name field in the picker.
    var isAddingNewPlaylist by remember { mutableStateOf(false) }

    // With partial expansion skipped, the sheet opens fully expanded and has no half-height stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // A swipe down or a tap outside the sheet calls onDismiss directly and runs no action.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = Color(0xFF14171E),
        dragHandle = `ComposableSingletons$TrackOptionsBottomSheetKt`.dragHandle
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .padding(bottom = 36.dp)
        ) {
            // Cabecera: Info compacta y profesional de la canción
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 20.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // This is recomputed when the stored row's or the passed track's artwork path or URL
                // changes. A local artwork file wins only if it still exists on disk; otherwise the
                // artwork URL is used.
                val imageModel = remember(
                    activeFlowTrack?.localArtworkPath, activeFlowTrack?.artworkUrl, track.localArtworkPath, track.artworkUrl
                ) {
                    // The stored row's path wins. If that path is null, the passed track's path is
                    // tried next.
                    val localPathToUse = activeFlowTrack?.localArtworkPath ?: track.localArtworkPath
                    // For example, a path that is set but whose file was deleted falls through to
                    // the artwork URL.
                    if (localPathToUse != null && File(localPathToUse).exists()) {
                        File(localPathToUse)
                    } else {
                        activeFlowTrack?.artworkUrl ?: track.artworkUrl
                    }
                }

                // The model is either a File or the URL value, and Coil accepts both kinds.
                AsyncImage(
                    model = imageModel,
                    contentDescription = track.title,
                    modifier = Modifier
                        .size(54.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(BorderSubtle),
                    contentScale = ContentScale.Crop
                )
                Spacer(modifier = Modifier.width(14.dp))
                // The weight gives this column the width left after the image and spacer, so long
                // titles are ellipsized instead of pushing the row wider.
                Column(modifier = Modifier.weight(1f)) {
                    // The title and artist come from the passed track, not from the stored row.
                    Text(
                        text = track.title,
                        color = TextMain,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    Text(
                        text = track.artist,
                        color = TextMuted,
                        fontSize = 13.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.padding(top = 2.dp)
                    )
                }
            }

            // Línea de división sutil
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(BorderSubtle)
            )

            Spacer(modifier = Modifier.height(16.dp))

            // Opción 1: Me gusta / Favorito
            OptionActionCard(
                icon = if (isFavorite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                iconColor = if (isFavorite) Color(0xFFFF3B30) else TextMain,
                text = if (isFavorite) strings.trackActionFavRemove else strings.trackActionFavAdd,
                onClick = {
                    scope.launch {
                        // The helper receives the passed track and onDismiss, while the label and
                        // icon above were chosen from isFavorite.
                        toggleFavoriteAndNotify(repository, track, context, strings, onDismiss)
                    }
                }
            )

            Spacer(modifier = Modifier.height(10.dp))

            // Opción 2: Añadir a Playlist (Abre Sub-Panel dinámico)
            OptionActionCard(
                icon = Icons.Filled.Add,
                iconColor = TextMain,
                text = strings.trackActionAddToPlaylist,
                onClick = {
                    showPlaylistSelection.value = true
                }
            )

            // Opción 2.5: Mover (Subir / Bajar) - modo movimiento rápido
            if (playlistId != null && !playlistId.equals("favorites", ignoreCase = true)) {
                // For example, a playlistId of "Favorites" also hides both move options, because
                // the comparison ignores case.
                Spacer(modifier = Modifier.height(10.dp))
                OptionActionCard(
                    icon = Icons.Filled.ArrowUpward,
                    iconColor = TextMain,
                    text = strings.queueMoveUpAction,
                    onClick = {
                        scope.launch {
                            // playlistId is already null-checked by the enclosing if, so it is
                            // passed as a non-null String.
                            moveTrackUpInPlaylist(repository, playlistId, context, strings, onDismiss, track)
                        }
                    }
                )

                Spacer(modifier = Modifier.height(10.dp))
                OptionActionCard(
                    icon = Icons.Filled.ArrowDownward,
                    iconColor = TextMain,
                    text = strings.queueMoveDownAction,
                    onClick = {
                        scope.launch {
                            moveTrackDownInPlaylist(repository, playlistId, context, strings, onDismiss, track)
                        }
                    }
                )
            }

            // Opción 3: Quitar de Playlist actual (Solo si estamos dentro de una playlist)
            if (playlistId != null) {
                // Unlike the move options, removal is offered for any non-null playlistId,
                // favorites included.
                Spacer(modifier = Modifier.height(10.dp))
                OptionActionCard(
                    icon = Icons.Filled.DeleteOutline,
                    iconColor = Color(0xFFFF3B30),
                    text = strings.trackActionRemoveFromPlaylist,
                    textColor = Color(0xFFFF3B30),
                    onClick = {
                        scope.launch {
                            removeTrackFromCurrentPlaylist(playlistId, repository, track, context, strings, onDismiss)
                        }
                    }
                )
            }

            // Opción 4: Eliminar canción de la biblioteca (si ya fue guardada en la biblioteca)
            if (activeFlowTrack != null) {
                // This option is shown only when a stored row for this id exists in the track
                // flow.
                Spacer(modifier = Modifier.height(10.dp))
                OptionActionCard(
                    icon = Icons.Filled.Delete,
                    iconColor = Color(0xFFFF3B30),
                    text = strings.trackActionRemoveFromLibrary,
                    textColor = Color(0xFFFF3B30),
                    onClick = {
                        scope.launch {
                            deleteTrackFromLibrary(repository, track, context, strings, onDismiss)
                        }
                    }
                )
            }

            // Opción 5: Gestionar Descarga Físicamente
            Spacer(modifier = Modifier.height(10.dp))

            // The state map is keyed by track id. An absent key gives null, which matches neither
            // in-progress state and falls through to the other branches.
            val downloadStates by downloadManager.downloadStates.collectAsState()
            val currentState = downloadStates[track.id]

            // An in-progress state takes precedence over isDownloaded. A queued track whose older
            // file is still on disk shows the cancel option rather than delete.
            if (currentState is DownloadState.Downloading || currentState is DownloadState.Queued) {
                // Cancelling runs synchronously on the click, so the sheet can close right away
                // without a coroutine.
                OptionActionCard(
                    icon = Icons.Filled.Close,
                    iconColor = Color(0xFFFF3B30),
                    text = strings.trackActionDownloadCancel,
                    textColor = Color(0xFFFF3B30),
                    onClick = {
                        downloadManager.cancelDownload(track.id)
                        Toast.makeText(context, strings.trackActionDownloadCancel, Toast.LENGTH_SHORT).show()
                        onDismiss()
                    }
                )
            } else if (isDownloaded) {
                // The delete branch first cancels any download for the id and then removes the
                // offline file inside the coroutine.
                OptionActionCard(
                    icon = Icons.Filled.Delete,
                    iconColor = Color(0xFFFF3B30),
                    text = strings.trackActionDownloadDelete,
                    textColor = Color(0xFFFF3B30),
                    onClick = {
                        downloadManager.cancelDownload(track.id)
                        // The sheet closes only after the removal: closing it cancels its scope.
                        scope.launch {
                            removeTrackOfflineFile(repository, track)
                            Toast.makeText(context, strings.trackActionDownloadDelete, Toast.LENGTH_SHORT).show()
                            onDismiss()
                        }
                    }
                )
            } else {
                // The toast text is the label, a colon and the title. For example, label X and
                // title Y give "X: Y".
                OptionActionCard(
                    icon = Icons.Filled.Download,
                    iconColor = TextMain,
                    text = strings.trackActionDownloadSong,
                    onClick = {
                        downloadManager.enqueueDownload(track)
                        Toast.makeText(
                            context,
                            "${strings.trackActionDownloadSong}: ${track.title}",
                            Toast.LENGTH_SHORT
                        ).show()
                        onDismiss()
                    }
                )
            }
        }
    }

    // Sub-panel para crear o añadir a Playlist de manera fluida
    if (showPlaylistSelection.value) {
        // The picker is a second sheet composed while the options sheet is still present.
        // Dismissing it clears the flag and also closes the options sheet through onDismiss. It
        // has no explicit sheet state, so it uses the default state.
        ModalBottomSheet(
            onDismissRequest = {
                showPlaylistSelection.value = false
                onDismiss()
            },
            containerColor = Color(0xFF14171E),
            dragHandle = `ComposableSingletons$TrackOptionsBottomSheetKt`.playlistPickerDragHandle
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp)
                    .padding(bottom = 36.dp)
            ) {
                Text(
                    text = "Añadir a Playlist",
                    color = TextMain,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(bottom = 14.dp)
                )

                // Opción de Crear Nueva Playlist inline
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(BgCard)
                        .border(1.dp, BorderSubtle, RoundedCornerShape(12.dp))
                        .clickable {
                            // A second tap hides the field again but keeps the typed name in
                            // newPlaylistName.
                            isAddingNewPlaylist = !isAddingNewPlaylist
                        }
                        .padding(14.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(Icons.Filled.Add, contentDescription = null, tint = AccentSpotify)
                    Spacer(modifier = Modifier.width(12.dp))
                    Text(
                        text = "Crear nueva playlist",
                        color = AccentSpotify,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }

                if (isAddingNewPlaylist) {
                    Spacer(modifier = Modifier.height(12.dp))
                    // With singleLine set, the name field cannot hold line breaks typed from the
                    // keyboard.
                    OutlinedTextField(
                        value = newPlaylistName.value,
                        onValueChange = { newPlaylistName.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = `ComposableSingletons$TrackOptionsBottomSheetKt`.playlistNamePlaceholder,
                        singleLine = true,
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = TextMain,
                            unfocusedTextColor = TextMain,
                            focusedContainerColor = BgCard,
                            unfocusedContainerColor = BgCard,
                            focusedBorderColor = AccentSpotify,
                            unfocusedBorderColor = BorderSubtle
                        )
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    TextButton(
                        onClick = {
                            if (newPlaylistName.value.isNotBlank()) {
                                // A blank name does nothing and gives no feedback.
                                scope.launch {
                                    // The helper gets the state objects themselves rather than
                                    // their values, so it works on the current name and picker
                                    // flag.
                                    createPlaylistAndAddTrack(repository, track, context, onDismiss, newPlaylistName, showPlaylistSelection)
                                }
                            }
                        },
                        modifier = Modifier.align(Alignment.End),
                        content = `ComposableSingletons$TrackOptionsBottomSheetKt`.createAndAddLabel
                    )
                }

                Spacer(modifier = Modifier.height(14.dp))

                // The list is rebuilt from the playlists flow, so playlists added while the picker
                // is open appear in it.
                LazyColumn(modifier = Modifier.fillMaxWidth()) {
                    // Items are created by index. PlaylistItemContent receives the whole list plus
                    // the index, along with the same scope, track and callbacks the other actions
                    // use.
                    items(playlists.size) { index ->
                        PlaylistItemContent(playlists, index, scope, repository, track, context, onDismiss, showPlaylistSelection)
                    }
                }
            }
        }
    }
}

/**
 * Draws one full-width action row with an icon and a label, and the whole row reacts to taps. The
 * icon's content description reuses the label text, and textColor defaults to TextMain unless a
 * caller overrides it.
 */
@Composable
private fun OptionActionCard(
    icon: ImageVector,
    iconColor: Color,
    text: String,
    onClick: () -> Unit,
    textColor: Color = TextMain
) {
    // The clip comes before the background and clickable, so the fill and the touch ripple follow
    // the rounded corners. The padding comes after clickable, so the padded area is part of the
    // touch target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(BgCard)
            .border(1.dp, BorderSubtle, RoundedCornerShape(14.dp))
            .clickable { onClick() }
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = icon,
            contentDescription = text,
            tint = iconColor,
            modifier = Modifier.size(22.dp)
        )
        Spacer(modifier = Modifier.width(14.dp))
        Text(
            text = text,
            color = textColor,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}
