/*
 * Forwards an added track to uploadPlaylistTrack with the session token, the user id, the playlist
 * id and its position orderIndex.
 */
package com.gallavia.nativeapp.data.sync

import com.gallavia.nativeapp.data.auth.UserSession
import com.gallavia.nativeapp.model.Track

internal suspend fun CloudSyncManager.notifyPlaylistTrackAdded(user: UserSession, playlistId: String, track: Track, orderIndex: Int) {
    CloudSyncManager.uploadPlaylistTrack(user.accessToken, user.userId, playlistId, track, orderIndex)
}
