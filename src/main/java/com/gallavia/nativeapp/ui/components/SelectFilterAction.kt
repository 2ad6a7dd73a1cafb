package com.gallavia.nativeapp.ui.components

import androidx.compose.runtime.MutableState

/**
 * idx counts from the third filter entry: idx 0 selects index 2.
 */
internal class SelectFilterAction(
    val idx: Int,
    private val selectedFilterIndex: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        // Offset past the first two filter entries
        selectedFilterIndex.value = idx + 2
    }
}
