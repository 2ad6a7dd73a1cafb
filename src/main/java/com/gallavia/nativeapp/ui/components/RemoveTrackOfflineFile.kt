/*
 * Removes only a track's offline file by id, with no toast or dismiss callback.
 */
package com.gallavia.nativeapp.ui.components

import com.gallavia.nativeapp.data.repository.PrismRepository
import com.gallavia.nativeapp.model.Track

suspend fun removeTrackOfflineFile(
    repository: PrismRepository,
    track: Track
) {
    repository.removeOfflineFile(track.id)
}
