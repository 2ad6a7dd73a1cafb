package com.gallavia.nativeapp.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.gallavia.nativeapp.data.repository.PrismRepository
import com.gallavia.nativeapp.data.settings.AppStrings
import com.gallavia.nativeapp.model.Track
import com.gallavia.nativeapp.ui.navigation.DetailScreenData
import kotlinx.coroutines.CoroutineScope

private class PlaylistDetailItemContent(
    private val items: List<Track>,
    private val suggestedTracks: MutableState<List<Track>>,
    private val scope: CoroutineScope,
    private val repository: PrismRepository,
    private val data: DetailScreenData,
    private val context: Context,
    private val strings: AppStrings,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, or this read throws.
        val track = items[index]
        val onClick = remember(track, suggestedTracks) {
            SuggestedTrackOnClick(track, suggestedTracks)
        }
        // this.scope is the stored coroutine scope, since the scope parameter is the LazyItemScope
        // and shadows it. The callback is rebuilt only when one of these keys changes.
        val onAction = remember(this.scope, repository, data, track, suggestedTracks, context, strings) {
            SuggestedTrackOnAction(this.scope, repository, data, track, context, strings, suggestedTracks)
        }
        SuggestedTrackRowItem(track, onClick, onAction, Modifier.padding(horizontal = 16.dp))
        // The gap follows every row, the last one included.
        Spacer(Modifier.height(8.dp))
    }
}
