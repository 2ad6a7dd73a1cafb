/*
 * Shows a detail page for a track collection described by DetailScreenData, in one of two modes
 * chosen by isCustomPlaylist. A library playlist keeps its tracks live from the repository, can be
 * reordered and extended, and gets a suggestions section. Any other collection uses the tracks it
 * arrived with, or loads them once through loadDetailTracks. Per-page state is remembered against
 * data.id, so opening a different collection starts fresh, while the saved and auto-download flags
 * are recomputed on every composition from the collected playlist table. The save, auto-download
 * and regenerate buttons run helpers in coroutines from the screen scope, passing in the states
 * those helpers receive.
 */
package com.gallavia.nativeapp.ui.screens

import androidx.compose.foundation.background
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.DownloadDone
import androidx.compose.material.icons.filled.LibraryAdd
import androidx.compose.material.icons.filled.LibraryAddCheck
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material.icons.filled.SwapVert
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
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
import com.gallavia.nativeapp.data.catalog.CoverMemoryCache
import com.gallavia.nativeapp.data.local.entity.PlaylistEntity
import com.gallavia.nativeapp.data.settings.LocalAppStrings
import com.gallavia.nativeapp.model.Track
import com.gallavia.nativeapp.player.PlayerController
import com.gallavia.nativeapp.ui.components.AddSongsToPlaylistModal
import com.gallavia.nativeapp.ui.navigation.DetailScreenData
import com.gallavia.nativeapp.ui.theme.AccentSpotify
import com.gallavia.nativeapp.ui.theme.BorderSubtle
import com.gallavia.nativeapp.ui.theme.PureOled
import com.gallavia.nativeapp.ui.theme.TextDim
import com.gallavia.nativeapp.ui.theme.TextMain
import com.gallavia.nativeapp.ui.theme.TextMuted
import kotlinx.coroutines.launch

/**
 * The songs of a library playlist (read from the repository, reorderable, with suggestions and
 * the add-songs sheet), or of an album, artist or curated playlist (loaded by loadDetailTracks),
 * with play all, shuffle, save to library and auto-download.
 */
@Composable
fun PlaylistDetailScreen(
    data: DetailScreenData,
    onBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val strings = LocalAppStrings.current
    val repository = PrismApplication.instance.repository
    val downloadManager = PrismApplication.instance.downloadManager
    val scope = rememberCoroutineScope()
    // This flag decides which mode every branch below takes.
    val isCustomPlaylist = data.isCustomPlaylist

    // Keyed on data.id, so each collection gets its own states; when data carries no cover, the
    // cover falls back to one cached under the title.
    val headerCoverUrl = remember(data.id) { mutableStateOf(data.coverUrl ?: CoverMemoryCache.get(data.title)) }
    val trackList = remember(data.id) { mutableStateOf(data.tracks) }
    // Starts true only for a non-library collection that arrived without tracks, which is exactly
    // the case in which the first effect calls loadDetailTracks.
    val isLoadingTracks = remember(data.id) { mutableStateOf(!isCustomPlaylist && data.tracks.isEmpty()) }
    val suggestedTracks = remember(data.id) { mutableStateOf<List<Track>>(emptyList()) }
    // Starts true only for library playlists, matching the second effect, which loads suggestions
    // only in that case.
    val isLoadingSuggestions = remember(data.id) { mutableStateOf(isCustomPlaylist) }
    val searchQuery = remember(data.id) { mutableStateOf("") }
    val isReorderingActive = remember(data.id) { mutableStateOf(false) }
    val showAddSongs = remember(data.id) { mutableStateOf(false) }

    // The whole playlist table is collected and searched on each composition; until its first
    // emission it is empty, so the page reads as not saved and not auto-downloading.
    val allPlaylists = repository.allPlaylistsFlow.collectAsState(initial = emptyList<PlaylistEntity>())
    val currentDbPlaylist = allPlaylists.value.find { it.id == data.id }
    // An album or curated playlist counts as saved once a library playlist has its id or its name.
    val targetDbPlaylist = if (isCustomPlaylist) null else allPlaylists.value.find {
        // Name matching trims and ignores case but skips curated rows, while an id match accepts
        // any row. For example, the title " Focus " matches a non-curated playlist named "focus".
        it.id == data.id || (it.name.trim().equals(data.title.trim(), ignoreCase = true) && !it.isCurated)
    }
    val isSavedInLibrary = targetDbPlaylist != null
    // For a library playlist targetDbPlaylist is always null, so the flag comes from its own row;
    // otherwise it comes from the matched row, and no match means off.
    val isAutoDownloadActive = (targetDbPlaylist ?: if (isCustomPlaylist) currentDbPlaylist else null)?.autoDownload == true

    // A library playlist follows the repository; anything else is loaded once.
    LaunchedEffect(data.id) {
        // For a library playlist, collect keeps replacing the list on every repository emission
        // until the page leaves composition or data.id changes.
        if (isCustomPlaylist) {
            repository.getOrderedTracksForPlaylistFlow(data.id).collect { trackList.value = it }
        } else if (data.tracks.isEmpty()) {
            // Runs only when no tracks were passed in; the helper receives the cover, list and
            // loading states.
            loadDetailTracks(data, headerCoverUrl, trackList, isLoadingTracks)
        }
    }
    // A separate effect lets suggestions load alongside the first one; placed after the collect
    // above, this call would wait for as long as that flow has not completed.
    LaunchedEffect(data.id) {
        if (isCustomPlaylist) loadSuggestions(data, repository, trackList, suggestedTracks, isLoadingSuggestions)
    }

    val effectiveTrackList = trackList.value
    // A blank query shows everything; otherwise the trimmed query is matched, ignoring case,
    // against title and artist only, not album.
    val filteredTrackList = if (searchQuery.value.isBlank()) effectiveTrackList else effectiveTrackList.filter {
        it.title.contains(searchQuery.value.trim(), ignoreCase = true) || it.artist.contains(searchQuery.value.trim(), ignoreCase = true)
    }
    // Rebuilt on each composition from the current suggestions, and handed the suggestions state
    // as well.
    val suggestionItem = PlaylistDetailSuggestionItem(suggestedTracks.value, suggestedTracks, scope, repository, data, context, strings)

    Box(modifier = modifier.fillMaxSize().background(PureOled)) {
        LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 120.dp)) {
            item {
                Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
                    IconButton(onClick = onBack, modifier = Modifier.padding(top = 8.dp)) {
                        Icon(Icons.Default.ArrowBack, contentDescription = "Volver", tint = TextMain)
                    }
                    AsyncImage(
                        model = headerCoverUrl.value ?: effectiveTrackList.firstOrNull()?.artworkUrl,
                        contentDescription = data.title,
                        modifier = Modifier
                            .size(180.dp)
                            .align(Alignment.CenterHorizontally)
                            .clip(RoundedCornerShape(16.dp))
                            .background(BorderSubtle),
                        contentScale = ContentScale.Crop
                    )
                    Spacer(Modifier.height(16.dp))
                    Text(data.title, color = TextMain, fontSize = 24.sp, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    if (data.subtitle.isNotBlank()) {
                        Text(data.subtitle, color = TextMuted, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                    // Counts the whole list, not the search result.
                    Text("${effectiveTrackList.size} ${strings.songsCountSuffix}", color = TextDim, fontSize = 12.sp)
                    Spacer(Modifier.height(12.dp))
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        // Starts the first track with the full, unfiltered list as the queue,
                        // whatever the search currently shows; an empty list does nothing.
                        Button(
                            onClick = { effectiveTrackList.firstOrNull()?.let { PlayerController.playTrack(it, effectiveTrackList) } },
                            colors = ButtonDefaults.buttonColors(containerColor = AccentSpotify, contentColor = PureOled)
                        ) {
                            Icon(Icons.Default.PlayArrow, contentDescription = null, modifier = Modifier.size(20.dp))
                            Spacer(Modifier.width(6.dp))
                            Text(strings.playAll, fontWeight = FontWeight.Bold)
                        }
                        // Plays from one shuffled copy, so the first track and the queue come from
                        // the same order.
                        IconButton(onClick = {
                            val shuffled = effectiveTrackList.shuffled()
                            shuffled.firstOrNull()?.let { PlayerController.playTrack(it, shuffled) }
                        }) {
                            Icon(Icons.Default.Shuffle, contentDescription = "Aleatorio", tint = TextMain)
                        }
                        // Saving is offered only for non-library collections; the helper gets the
                        // saved flag and track list as they stood at this composition.
                        if (!isCustomPlaylist) {
                            IconButton(onClick = {
                                scope.launch {
                                    addTracksToLibraryPlaylist(isSavedInLibrary, context, strings, repository, data, effectiveTrackList, allPlaylists)
                                }
                            }) {
                                Icon(
                                    if (isSavedInLibrary) Icons.Default.LibraryAddCheck else Icons.Default.LibraryAdd,
                                    contentDescription = strings.saveToLibrarySaved,
                                    tint = if (isSavedInLibrary) AccentSpotify else TextMain
                                )
                            }
                        }
                        // Shown in both modes; the helper gets both candidate rows, the flag
                        // computed above and the download manager.
                        IconButton(onClick = {
                            scope.launch {
                                togglePlaylistAutoDownload(
                                    targetDbPlaylist, isCustomPlaylist, currentDbPlaylist, isAutoDownloadActive, repository,
                                    effectiveTrackList, context, strings, data, downloadManager
                                )
                            }
                        }) {
                            Icon(
                                if (isAutoDownloadActive) Icons.Default.DownloadDone else Icons.Default.Download,
                                contentDescription = if (isAutoDownloadActive) strings.offlineDownloadOn else strings.offlineDownloadOff,
                                tint = if (isAutoDownloadActive) AccentSpotify else TextMain
                            )
                        }
                        // Reordering and adding songs are offered only for library playlists.
                        if (isCustomPlaylist) {
                            IconButton(onClick = { isReorderingActive.value = !isReorderingActive.value }) {
                                Icon(
                                    Icons.Default.SwapVert,
                                    contentDescription = strings.queueReorderTitle,
                                    tint = if (isReorderingActive.value) AccentSpotify else TextMain
                                )
                            }
                            IconButton(onClick = { showAddSongs.value = true }) {
                                Icon(Icons.Default.Add, contentDescription = strings.addToPlaylistAction, tint = TextMain)
                            }
                        }
                    }
                    OutlinedTextField(
                        value = searchQuery.value,
                        onValueChange = { searchQuery.value = it },
                        modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
                        placeholder = { Text(strings.songsSearchPlaceholder, color = TextMuted) },
                        leadingIcon = { Icon(Icons.Default.Search, contentDescription = null, tint = TextDim) },
                        singleLine = true,
                        shape = RoundedCornerShape(12.dp)
                    )
                }
            }

            // The empty text appears only once loading has finished.
            if (isLoadingTracks.value) {
                item { LoadingIndicator() }
            } else if (filteredTrackList.isEmpty()) {
                item { Text(strings.songsEmpty, color = TextMuted, fontSize = 14.sp, modifier = Modifier.padding(16.dp)) }
            }
            items(
                count = filteredTrackList.size,
                key = PlaylistDetailItemKey({ index, track -> "$index-${track.id}" }, filteredTrackList),
                contentType = PlaylistDetailItemContentType(filteredTrackList)
            ) { index ->
                PlaylistDetailItemContent(
                    index, isCustomPlaylist, data, filteredTrackList, isReorderingActive,
                    searchQuery, effectiveTrackList, scope, repository, strings
                )
            }

            if (isCustomPlaylist) {
                item {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 8.dp, top = 16.dp, bottom = 8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(strings.autoPlaylistHeading, color = TextMain, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                            Text(strings.autoPlaylistSubtitle, color = TextMuted, fontSize = 12.sp)
                        }
                        // Loading is set to true before the launch so the spinner appears at once.
                        TextButton(onClick = {
                            isLoadingSuggestions.value = true
                            scope.launch { loadSuggestions(data, repository, trackList, suggestedTracks, isLoadingSuggestions) }
                        }) {
                            Text(strings.autoPlaylistRegenerate, color = AccentSpotify)
                        }
                    }
                }
                if (isLoadingSuggestions.value) {
                    item { LoadingIndicator() }
                }
                // Suggestion rows have no key, so they are identified by position.
                items(count = suggestedTracks.value.size) { index -> suggestionItem(this, index) }
            }
        }
    }

    // The modal gets the ids already in the playlist, taken from the full list rather than the
    // filtered one.
    if (showAddSongs.value) {
        AddSongsToPlaylistModal(
            playlistId = data.id,
            playlistName = data.title,
            existingTrackIds = effectiveTrackList.map { it.id },
            onDismiss = { showAddSongs.value = false }
        )
    }
}

@Composable
private fun LoadingIndicator() {
    // Centred spinner with 24dp padding, shared by the track loading state and the suggestion
    // loading state.
    Box(modifier = Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = AccentSpotify)
    }
}
