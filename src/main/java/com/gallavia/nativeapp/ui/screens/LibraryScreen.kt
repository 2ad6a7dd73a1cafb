/*
 * Shows the library tab as three lists, picked by a row of filter chips. Each list is fed by a
 * repository flow collected as Compose state, narrowed by a text query, and drawn by an item
 * factory that gets the filtered list plus whatever state it is handed. All screen state lives in
 * MutableStates remembered at the top, so switching chips keeps each tab's query and the reorder
 * flag. The favourites auto-download flag is the only value also kept in shared preferences: it is
 * read once and written back on every switch change. The options sheet and the create dialog are
 * composed after the main column and appear only while their state holds a playlist or true.
 */
package com.gallavia.nativeapp.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.SwapVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gallavia.nativeapp.PrismApplication
import com.gallavia.nativeapp.data.local.entity.PlaylistEntity
import com.gallavia.nativeapp.data.settings.LocalAppStrings
import com.gallavia.nativeapp.model.Track
import com.gallavia.nativeapp.ui.components.PlaylistOptionsBottomSheet
import com.gallavia.nativeapp.ui.theme.AccentSpotify
import com.gallavia.nativeapp.ui.theme.BgCard
import com.gallavia.nativeapp.ui.theme.BorderSubtle
import com.gallavia.nativeapp.ui.theme.PureOled
import com.gallavia.nativeapp.ui.theme.TextDim
import com.gallavia.nativeapp.ui.theme.TextMain
import com.gallavia.nativeapp.ui.theme.TextMuted
import kotlinx.coroutines.launch

/**
 * The library tab: the saved songs, the favourites (reorderable, with their auto-download switch)
 * and the user's playlists, one at a time under the LibraryFilter chips.
 */
@Composable
fun LibraryScreen() {
    val context = LocalContext.current
    val strings = LocalAppStrings.current
    // The repository is taken from PrismApplication.instance on each composition rather than
    // passed in as a parameter.
    val repository = PrismApplication.instance.repository
    // This scope follows the screen's place in composition, so a playlist-creation coroutine
    // launched from it is cancelled if the screen leaves composition.
    val coroutineScope = rememberCoroutineScope()

    // Every flow starts as an empty list, so until its first emission each tab shows its empty
    // text.
    val allTracks by repository.allTracksFlow.collectAsState(initial = emptyList())
    // Kept as a State rather than a delegated value so that the State object itself can be handed
    // to FavoriteTrackItem, while the filter below reads its value.
    val favoriteTracks = repository.favoriteTracksFlow.collectAsState(initial = emptyList())
    val playlists by repository.allPlaylistsWithTracksFlow.collectAsState(initial = emptyList())

    // These states are remembered at screen level, outside the when branches, so they survive
    // switching chips and reset only when the screen leaves composition.
    val selectedFilter = remember { mutableStateOf(LibraryFilter.ALL) }
    val searchQuery = remember { mutableStateOf("") }
    // The favourites tab has its own query, so text typed under the all-songs tab does not narrow
    // the favourites, and the other way round.
    val favSearchQuery = remember { mutableStateOf("") }
    val isFavReorderingActive = remember { mutableStateOf(false) }
    val selectedPlaylistForOptions = remember { mutableStateOf<PlaylistEntity?>(null) }
    val showCreatePlaylistDialog = remember { mutableStateOf(false) }
    val newPlaylistName = remember { mutableStateOf("") }
    val newPlaylistDesc = remember { mutableStateOf("") }
    // Read by PrismRepository.toggleFavorite when a song is liked.
    val prefs = remember { context.getSharedPreferences("prism_settings", Context.MODE_PRIVATE) }
    // The preference is read only on first composition; after that, the switch handler writes both
    // this state and the preference so the two stay equal.
    val autoDownloadFavs = remember { mutableStateOf(prefs.getBoolean("auto_download_favs", false)) }

    // Recomputed only when the track list or the query text changes, not on every recomposition
    // such as a chip toggle.
    val filteredAllTracks = remember(allTracks, searchQuery.value) {
        allTracks.filter { it.matchesQuery(searchQuery.value) }
    }
    val filteredFavTracks = remember(favoriteTracks.value, favSearchQuery.value) {
        favoriteTracks.value.filter { it.matchesQuery(favSearchQuery.value) }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(PureOled)
            .padding(horizontal = 16.dp)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 20.dp, bottom = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = strings.libraryTitle,
                color = TextMain,
                fontSize = 26.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f)
            )
            // The create button appears only under the playlists filter; the dialog it opens is
            // composed at the end of this function.
            if (selectedFilter.value == LibraryFilter.PLAYLISTS) {
                IconButton(onClick = { showCreatePlaylistDialog.value = true }) {
                    Icon(Icons.Default.Add, contentDescription = strings.createPlaylistAction, tint = AccentSpotify)
                }
            }
        }

        // One chip per LibraryFilter entry, in declaration order; the selected chip swaps to an
        // accent background with dark text.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            for (filter in LibraryFilter.entries) {
                val selected = selectedFilter.value == filter
                // Modifier order matters here: clip before background rounds the fill, and
                // clickable before padding makes the 16dp by 8dp padding part of the tap area.
                Text(
                    text = filter.title,
                    color = if (selected) PureOled else TextMain,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier
                        .clip(RoundedCornerShape(20.dp))
                        .background(if (selected) AccentSpotify else BgCard)
                        .clickable { selectedFilter.value = filter }
                        .padding(horizontal = 16.dp, vertical = 8.dp)
                )
            }
        }
        Spacer(Modifier.height(12.dp))

        // Only the selected list is composed; leaving a branch drops its LazyColumn along with its
        // scroll position.
        when (selectedFilter.value) {
            LibraryFilter.ALL -> {
                LibrarySearchField(searchQuery, strings.songsSearchPlaceholder)
                // The empty text sits above the list, which is still composed with zero items.
                if (filteredAllTracks.isEmpty()) {
                    LibraryEmptyText(strings.songsEmpty)
                }
                // Built from the same filtered list as count, key and contentType below, so the
                // indices line up.
                val allTrackItem = AllTrackItem(filteredAllTracks)
                // The 120dp bottom padding leaves scroll room below the last row.
                LazyColumn(contentPadding = PaddingValues(bottom = 120.dp)) {
                    // Keys come from each track's id, and lazy list keys must be unique, so each
                    // id may appear only once in the list.
                    items(
                        count = filteredAllTracks.size,
                        key = TrackItemKey({ it.id }, filteredAllTracks),
                        contentType = TrackItemContentType(TrackItemNullContentType, filteredAllTracks)
                    ) { index -> allTrackItem(this, index) }
                }
            }
            LibraryFilter.FAVORITES -> {
                LibrarySearchField(favSearchQuery, strings.songsSearchPlaceholder)
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = strings.libraryAutoDownloadFav,
                        color = TextMain,
                        fontSize = 14.sp,
                        modifier = Modifier.weight(1f)
                    )
                    // A change updates the on-screen state, saves the flag with apply, which
                    // writes in the background, and shows a short toast; no download starts in
                    // this handler.
                    Switch(
                        checked = autoDownloadFavs.value,
                        onCheckedChange = { enabled ->
                            autoDownloadFavs.value = enabled
                            prefs.edit().putBoolean("auto_download_favs", enabled).apply()
                            Toast.makeText(
                                context,
                                if (enabled) strings.libraryAutoDownloadFavOn else strings.libraryAutoDownloadFavOff,
                                Toast.LENGTH_SHORT
                            ).show()
                        },
                        colors = SwitchDefaults.colors(
                            checkedThumbColor = PureOled,
                            checkedTrackColor = AccentSpotify,
                            uncheckedThumbColor = TextDim,
                            uncheckedTrackColor = BgCard
                        )
                    )
                    // The flag is passed to FavoriteTrackItem; the icon turns accent while
                    // reordering is on.
                    IconButton(onClick = { isFavReorderingActive.value = !isFavReorderingActive.value }) {
                        Icon(
                            Icons.Default.SwapVert,
                            contentDescription = strings.queueReorderTitle,
                            tint = if (isFavReorderingActive.value) AccentSpotify else TextDim
                        )
                    }
                }
                if (filteredFavTracks.isEmpty()) {
                    LibraryEmptyText(strings.songsEmpty)
                }
                // Besides the filtered rows, the factory gets the reorder flag, the favourites
                // query, the unfiltered favourites State, the screen scope, the repository and the
                // strings.
                val favoriteTrackItem = FavoriteTrackItem(
                    filteredFavTracks,
                    isFavReorderingActive,
                    favSearchQuery,
                    favoriteTracks,
                    coroutineScope,
                    repository,
                    strings
                )
                LazyColumn(contentPadding = PaddingValues(bottom = 120.dp)) {
                    items(
                        count = filteredFavTracks.size,
                        key = FavoriteTrackKey({ _, track -> track.id }, filteredFavTracks),
                        contentType = FavoriteTrackContentType(filteredFavTracks)
                    ) { index -> favoriteTrackItem(this, index) }
                }
            }
            LibraryFilter.PLAYLISTS -> {
                // With no playlists, the prompt shows the create action label instead of
                // songsEmpty.
                if (playlists.isEmpty()) {
                    LibraryEmptyText(strings.createPlaylistAction)
                }
                // The factory receives selectedPlaylistForOptions; any non-null value written
                // there opens the options sheet composed below.
                val playlistItem = LibraryScreenPlaylistItem(playlists, strings, selectedPlaylistForOptions)
                LazyColumn(contentPadding = PaddingValues(bottom = 120.dp)) {
                    items(
                        count = playlists.size,
                        key = LibraryScreenItemKey({ it.playlist.id }, playlists),
                        contentType = LibraryScreenContentType(LibraryScreenNullContentType, playlists)
                    ) { index -> playlistItem(this, index) }
                }
            }
        }
    }

    // Copied into a local so the null check smart-casts for the call below, which a MutableState
    // property read cannot do.
    val playlistForOptions = selectedPlaylistForOptions.value
    if (playlistForOptions != null) {
        // Dismissing the sheet clears the selection, which removes the sheet from composition.
        PlaylistOptionsBottomSheet(
            playlist = playlistForOptions,
            onDismiss = { selectedPlaylistForOptions.value = null }
        )
    }

    // Cancel and outside taps only hide the dialog: the typed name and description stay in their
    // states and reappear when it opens again.
    if (showCreatePlaylistDialog.value) {
        AlertDialog(
            onDismissRequest = { showCreatePlaylistDialog.value = false },
            title = { Text(strings.createPlaylistHeadline, color = TextMain, fontWeight = FontWeight.Bold) },
            text = {
                Column {
                    LibraryTextField(newPlaylistName, strings.createPlaylistPlaceholder)
                    Spacer(Modifier.height(10.dp))
                    LibraryTextField(newPlaylistDesc, strings.createPlaylistDescriptionPlaceholder)
                }
            },
            containerColor = BgCard,
            confirmButton = {
                TextButton(onClick = {
                    // A blank name is refused: the dialog stays open and nothing is created.
                    if (newPlaylistName.value.isNotBlank()) {
                        // The name, description and dialog states go to submitNewPlaylist, so any
                        // closing or clearing after creation happens there, not in this handler.
                        coroutineScope.launch {
                            submitNewPlaylist(
                                repository,
                                context,
                                strings,
                                newPlaylistName,
                                newPlaylistDesc,
                                showCreatePlaylistDialog
                            )
                        }
                    }
                }) {
                    Text(strings.createPlaylistSubmit, color = AccentSpotify, fontWeight = FontWeight.Bold)
                }
            },
            dismissButton = {
                TextButton(onClick = { showCreatePlaylistDialog.value = false }) {
                    Text(strings.createPlaylistCancel, color = TextDim)
                }
            }
        )
    }
}

/**
 * A blank query, including one made only of spaces, matches every track; otherwise the trimmed
 * query must appear, ignoring case, in the title, artist or album. For example, " queen " becomes
 * "queen" and matches a track whose artist is "Queen" even when the title does not.
 */
private fun Track.matchesQuery(query: String): Boolean =
    query.isBlank() ||
        title.contains(query.trim(), ignoreCase = true) ||
        artist.contains(query.trim(), ignoreCase = true) ||
        album.contains(query.trim(), ignoreCase = true)

@Composable
private fun LibrarySearchField(query: MutableState<String>, placeholder: String) {
    // Single-line search box with a search icon and 12dp corners that writes straight into the
    // given state on every keystroke.
    OutlinedTextField(
        value = query.value,
        onValueChange = { query.value = it },
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 10.dp),
        placeholder = { Text(placeholder, color = TextMuted) },
        leadingIcon = { Icon(Icons.Default.Search, contentDescription = null, tint = TextDim) },
        singleLine = true,
        shape = RoundedCornerShape(12.dp),
        colors = libraryFieldColors()
    )
}

@Composable
private fun LibraryTextField(value: MutableState<String>, placeholder: String) {
    // Plain field for the create dialog, with the same colours as the search box but no icon or
    // custom shape.
    OutlinedTextField(
        value = value.value,
        onValueChange = { value.value = it },
        modifier = Modifier.fillMaxWidth(),
        placeholder = { Text(placeholder, color = TextMuted) },
        singleLine = true,
        colors = libraryFieldColors()
    )
}

/**
 * Shared by both field kinds: card background in both states, and an accent border only while
 * focused.
 */
@Composable
private fun libraryFieldColors() = OutlinedTextFieldDefaults.colors(
    focusedTextColor = TextMain,
    unfocusedTextColor = TextMain,
    focusedContainerColor = BgCard,
    unfocusedContainerColor = BgCard,
    focusedBorderColor = AccentSpotify,
    unfocusedBorderColor = BorderSubtle
)

@Composable
private fun LibraryEmptyText(text: String) {
    // Muted message with 24dp vertical padding, used for every empty list and for the no-playlists
    // prompt.
    Text(
        text = text,
        color = TextMuted,
        fontSize = 14.sp,
        modifier = Modifier.padding(vertical = 24.dp)
    )
}
