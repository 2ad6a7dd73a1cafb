/*
 * Moves one favorite track down a place by swapping it with the track after it in a copy of the
 * current list, then saves the whole new id order through the repository in a coroutine.
 */
package com.gallavia.nativeapp.ui.screens

import androidx.compose.runtime.State
import com.gallavia.nativeapp.data.repository.PrismRepository
import com.gallavia.nativeapp.model.Track
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class MoveDownAction(
    private val index: Int,
    private val scope: CoroutineScope,
    private val favoriteTracks: State<List<Track>>,
    private val repository: PrismRepository
) : () -> Unit {
    override fun invoke() {
        // With 3 tracks, index 2 fails 2 < 2, so nothing is saved; an empty list gives -1 and also
        // skips.
        if (index < favoriteTracks.value.size - 1) {
            val newList = favoriteTracks.value.toMutableList()
            val item = newList[index]
            newList[index] = newList[index + 1]
            newList[index + 1] = item
            scope.launch {
                repository.reorderFavoriteTracks(newList.map { it.id })
            }
        }
    }
}
