/*
 * Saves a playlist's auto-download flag by id, then shows a short toast whose text depends on the
 * new value.
 */
package com.gallavia.nativeapp.ui.components

import android.content.Context
import android.widget.Toast
import com.gallavia.nativeapp.data.local.entity.PlaylistEntity
import com.gallavia.nativeapp.data.repository.PrismRepository
import com.gallavia.nativeapp.data.settings.AppStrings

/**
 * Persiste o toggle de auto-download + exibe toast de feedback conforme o estado.
 */
internal suspend fun setPlaylistAutoDownloadAndToast(
    repository: PrismRepository,
    playlist: PlaylistEntity,
    checked: Boolean,
    context: Context,
    strings: AppStrings,
) {
    repository.setPlaylistAutoDownload(playlist.id, checked)
    // A checked value of true shows autoPlaylistGeneratedBadge and false shows offlineDownloadOff;
    // no toast appears if the repository call throws.
    Toast.makeText(
        context,
        if (checked) strings.autoPlaylistGeneratedBadge else strings.offlineDownloadOff,
        Toast.LENGTH_SHORT,
    ).show()
}
