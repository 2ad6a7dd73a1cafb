/*
 * Forwards a created or edited playlist to uploadPlaylist with the session's access token and user
 * id; it does nothing else.
 */
package com.gallavia.nativeapp.data.sync

import com.gallavia.nativeapp.data.auth.UserSession
import com.gallavia.nativeapp.data.local.entity.PlaylistEntity

internal suspend fun CloudSyncManager.notifyPlaylistCreatedOrUpdated(user: UserSession, playlist: PlaylistEntity) {
    CloudSyncManager.uploadPlaylist(user.accessToken, user.userId, playlist)
}
