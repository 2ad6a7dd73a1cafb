/*
 * Opens the detail screen for a playlist through NavManager, packing the playlist's id and name, a
 * subtitle built from the track count and two strings, and the tracks themselves into
 * DetailScreenData flagged as a custom playlist.
 */
package com.gallavia.nativeapp.ui.screens

import com.gallavia.nativeapp.data.local.entity.PlaylistEntity
import com.gallavia.nativeapp.data.settings.AppStrings
import com.gallavia.nativeapp.model.Track
import com.gallavia.nativeapp.ui.navigation.DetailScreenData
import com.gallavia.nativeapp.ui.navigation.NavManager

/**
 * Implementing () -> Unit lets an instance be passed wherever a plain click callback is expected.
 */
internal class OpenPlaylistDetailAction(
    private val playlist: PlaylistEntity,
    private val tracks: List<Track>,
    private val strings: AppStrings
) : () -> Unit {
    override fun invoke() {
        // The count comes from tracks as captured when the action was built. 12 tracks gives "12
        // <songsCount> • <personalPlaylist>".
        NavManager.openDetail(
            DetailScreenData(
                id = playlist.id,
                title = playlist.name,
                subtitle = "${tracks.size} ${strings.songsCountSuffix} • ${strings.autoPlaylistOrganizeAction}",
                tracks = tracks,
                isCustomPlaylist = true
            )
        )
    }
}
