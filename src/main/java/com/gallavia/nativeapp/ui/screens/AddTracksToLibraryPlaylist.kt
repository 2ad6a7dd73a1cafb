/*
 * Saves a detail screen's tracks into a stored playlist, reusing a matching one or creating a new
 * one, and reports the result with a short toast.
 */
package com.gallavia.nativeapp.ui.screens

import com.gallavia.nativeapp.data.local.entity.PlaylistEntity
import com.gallavia.nativeapp.data.repository.PrismRepository
import com.gallavia.nativeapp.data.settings.AppStrings
import com.gallavia.nativeapp.model.Track
import com.gallavia.nativeapp.ui.navigation.DetailScreenData

suspend fun addTracksToLibraryPlaylist(
    isSavedInLibrary: Boolean,
    context: android.content.Context,
    strings: AppStrings,
    repository: PrismRepository,
    data: DetailScreenData,
    effectiveTrackList: List<Track>,
    allPlaylists: androidx.compose.runtime.State<List<PlaylistEntity>>
) {
    if (isSavedInLibrary) {
        android.widget.Toast.makeText(context, strings.saveToLibraryActive, android.widget.Toast.LENGTH_SHORT).show()
    } else {
        // A playlist matches by id, or by name compared trimmed and ignoring case unless it is
        // curated; for example " Road Trip " matches "road trip". With no match, a new playlist
        // named after the title is created.
        val playlist = allPlaylists.value.find { 
            it.id == data.id || (it.name.trim().equals(data.title.trim(), ignoreCase = true) && !it.isCurated) 
        } ?: repository.createPlaylist(data.title)
        
        for (track in effectiveTrackList) {
            repository.addTrackToPlaylist(playlist.id, track)
        }
        android.widget.Toast.makeText(context, strings.saveToLibraryVerb, android.widget.Toast.LENGTH_SHORT).show()
    }
}
