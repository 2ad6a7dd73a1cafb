/*
 * Moves one favorite track up a place by swapping it with the track before it in a copy of the
 * current list, then saves the whole new id order through the repository in a coroutine.
 */
package com.gallavia.nativeapp.ui.screens

import androidx.compose.runtime.State
import com.gallavia.nativeapp.data.repository.PrismRepository
import com.gallavia.nativeapp.model.Track
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class MoveUpAction(
    private val index: Int,
    private val scope: CoroutineScope,
    private val favoriteTracks: State<List<Track>>,
    private val repository: PrismRepository
) : () -> Unit {
    override fun invoke() {
        // Index 0 has no predecessor, so nothing is saved.
        if (index > 0) {
            val newList = favoriteTracks.value.toMutableList()
            val item = newList[index]
            newList[index] = newList[index - 1]
            newList[index - 1] = item
            scope.launch {
                repository.reorderFavoriteTracks(newList.map { it.id })
            }
        }
    }
}
