package com.gallavia.nativeapp.ui.components

import androidx.compose.runtime.MutableState

/**
 * filterIndex counts from the third filter entry: filterIndex 0 selects index 2.
 */
internal class SelectFilterAction(
    val filterIndex: Int,
    private val selectedFilterIndex: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        // Offset past the first two filter entries
        selectedFilterIndex.value = filterIndex + 2
    }
}
