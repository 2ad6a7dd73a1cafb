/*
 * Shows a bottom sheet for adding songs to one playlist. While the query is not blank, the list is
 * the search results. Otherwise selectedFilterIndex picks the suggested songs, the library or
 * another playlist. Each row's add action is built by AddTrackAction, which gets addedTrackIds.
 * That list starts from existingTrackIds and decides whether a row shows as added. Library and
 * playlist lists are collected from repository flows, so they recompose when those flows emit.
 */
package com.gallavia.nativeapp.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gallavia.nativeapp.PrismApplication
import com.gallavia.nativeapp.data.settings.LocalAppStrings
import com.gallavia.nativeapp.model.Track
import com.gallavia.nativeapp.ui.screens.SuggestedTrackRowItem
import com.gallavia.nativeapp.ui.theme.AccentSpotify
import com.gallavia.nativeapp.ui.theme.TextMain
import com.gallavia.nativeapp.ui.theme.TextMuted

/**
 * Sheet for adding songs to the playlist playlistId: a search, or the suggested songs, the
 * library's songs or another playlist's songs chosen by the filter pills. Songs whose ids are in
 * existingTrackIds, or that were added here, show as added.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AddSongsToPlaylistModal(
    playlistId: String,
    playlistName: String,
    existingTrackIds: List<String>,
    onDismiss: () -> Unit,
    onTrackAdded: (Track) -> Unit = {}
) {
    val context = LocalContext.current
    val strings = LocalAppStrings.current
    val repository = PrismApplication.instance.repository
    val scope = rememberCoroutineScope()

    val searchQuery = remember { mutableStateOf("") }
    val searchResults = remember { mutableStateOf<List<Track>>(emptyList()) }
    val isSearching = remember { mutableStateOf(false) }
    val suggestedTracks = remember { mutableStateOf<List<Track>>(emptyList()) }
    // 0 suggested, 1 my library, 2 and up the other playlists in order.
    val selectedFilterIndex = remember { mutableStateOf(0) }
    // remember has no key, so existingTrackIds is copied only once; later changes to it while the
    // sheet stays open are not seen.
    val addedTrackIds = remember { mutableStateListOf<String>().apply { addAll(existingTrackIds) } }

    val libraryTracks by repository.allTracksFlow.collectAsState(initial = emptyList())
    val allPlaylists by repository.allPlaylistsWithTracksFlow.collectAsState(initial = emptyList())
    // Leaving out the target playlist makes filter index i + 2 mean otherPlaylists[i]. With
    // playlists A (this one), B and C, index 2 is B and index 3 is C.
    val otherPlaylists = allPlaylists.filter { it.playlist.id != playlistId }

    // Keyed on Unit, the suggestions load once while the sheet stays composed, not on every
    // recomposition.
    LaunchedEffect(Unit) { loadSuggestedTracks(suggestedTracks) }
    // A new query cancels the previous search during its debounce.
    LaunchedEffect(searchQuery.value) {
        // A blank query clears the results without searching, so a query of only spaces brings the
        // filters back.
        if (searchQuery.value.isNotBlank()) {
            isSearching.value = true
            searchTracks(searchQuery, searchResults, isSearching)
        } else {
            searchResults.value = emptyList()
            isSearching.value = false
        }
    }

    // A non-blank query overrides the filter, but selectedFilterIndex keeps its value, so clearing
    // the search returns to the last filter. getOrNull handles an index past the end: index 4 with
    // two other playlists gives an empty list.
    val shownTracks: List<Track> = if (searchQuery.value.isNotBlank()) {
        searchResults.value
    } else {
        when (selectedFilterIndex.value) {
            0 -> suggestedTracks.value
            1 -> libraryTracks
            else -> otherPlaylists.getOrNull(selectedFilterIndex.value - 2)?.tracks?.map { it.toTrack() }.orEmpty()
        }
    }

    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = Color(0xFF14171E)
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .padding(bottom = 24.dp)
        ) {
            Text(
                text = "${strings.reviewSongsTitle} $playlistName",
                color = TextMain,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(12.dp))
            OutlinedTextField(
                value = searchQuery.value,
                onValueChange = { searchQuery.value = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text(strings.reviewSongsSubtitle, color = TextMuted) },
                trailingIcon = if (searchQuery.value.isNotEmpty()) {
                    {
                        // Setting the query to "" restarts the search effect, which empties the
                        // results.
                        IconButton(
                            onClick = { searchQuery.value = "" },
                            content = `ComposableSingletons$AddSongsToPlaylistModalKt`.clearSearchIcon
                        )
                    }
                } else null,
                singleLine = true,
                shape = RoundedCornerShape(12.dp)
            )
            Spacer(Modifier.height(12.dp))

            // The filters apply while the search is empty.
            if (searchQuery.value.isBlank()) {
                val playlistIndices = otherPlaylists.indices.toList()
                val playlistPill = AddSongsToPlaylistModalItems5Content(playlistIndices, otherPlaylists, selectedFilterIndex)
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    item {
                        FilterPill(strings.songsSuggestedHeading, selectedFilterIndex.value == 0) { selectedFilterIndex.value = 0 }
                    }
                    item {
                        FilterPill(strings.songsMyLibraryHeading, selectedFilterIndex.value == 1) { selectedFilterIndex.value = 1 }
                    }
                    items(
                        count = playlistIndices.size,
                        contentType = AddSongsToPlaylistModalItems5ContentType({ null }, playlistIndices)
                    ) { index -> playlistPill(this, index) }
                }
                Spacer(Modifier.height(12.dp))
            }

            // While a search runs, searchResults still holds the previous results, so they stay
            // listed below the spinner.
            if (isSearching.value) {
                CircularProgressIndicator(color = AccentSpotify, modifier = Modifier.padding(16.dp))
            } else if (shownTracks.isEmpty()) {
                Text(strings.songsEmpty, color = TextMuted, fontSize = 14.sp, modifier = Modifier.padding(vertical = 16.dp))
            }

            // heightIn caps the list at 420 dp, so a long list scrolls inside the sheet instead of
            // making it taller.
            LazyColumn(modifier = Modifier.heightIn(max = 420.dp)) {
                @Suppress("UNCHECKED_CAST")
                items(
                    count = shownTracks.size,
                    // Rows are keyed by position.
                    key = AddSongsToPlaylistModalItems9Key(AddSongsToPlaylistModalItems9NullKey, shownTracks) as (Int) -> Any,
                    contentType = AddSongsToPlaylistModalItems9ContentType({ null }, shownTracks)
                ) { index ->
                    val track = shownTracks[index]
                    // Reading the snapshot list here makes the row recompose as soon as its id is
                    // added.
                    val isAdded = track.id in addedTrackIds
                    // The keys rebuild the action whenever the added state, the track or the
                    // playlist changes, so it never holds an old isAdded value.
                    val onAdd = remember(isAdded, track, playlistId) {
                        AddTrackAction(isAdded, addedTrackIds, track, scope, repository, playlistId, onTrackAdded, context, strings)
                    }
                    // The same action is passed for both of SuggestedTrackRowItem's callbacks.
                    SuggestedTrackRowItem(track, onAdd, onAdd, isAdded = isAdded)
                    Spacer(Modifier.height(8.dp))
                }
            }
        }
    }
}
