/*
 * Bundles everything needed to add one track to a playlist into a plain () -> Unit, so it can be
 * handed to a click handler without a lambda capture.
 */
package com.gallavia.nativeapp.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.gallavia.nativeapp.data.repository.PrismRepository
import com.gallavia.nativeapp.data.settings.AppStrings
import com.gallavia.nativeapp.model.Track
import com.gallavia.nativeapp.ui.navigation.DetailScreenData

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AddTrackAction(
    private val scope: CoroutineScope,
    private val repository: PrismRepository,
    private val data: DetailScreenData,
    private val track: Track,
    private val context: Context,
    private val strings: AppStrings,
    private val suggestedTracks: MutableState<List<Track>>,
) : () -> Unit {
    override fun invoke() {
        // Returns at once; the add runs later in scope, so each click starts its own coroutine.
        scope.launch {
            addTrackToPlaylist(repository, data, track, context, strings, suggestedTracks)
        }
    }
}
