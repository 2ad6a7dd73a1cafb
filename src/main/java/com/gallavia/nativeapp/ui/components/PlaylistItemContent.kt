/*
 * Renders one tappable row in a lazy list of playlists, showing a playlist icon and the playlist's
 * name. A tap runs the action object built by AddTrackToPickedPlaylistAction. That object receives
 * the coroutine scope, repository, chosen playlist, pending track, context, dismiss callback and
 * picker state, so its work happens outside this composable.
 */
package com.gallavia.nativeapp.ui.components

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.PlaylistAdd
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gallavia.nativeapp.data.local.entity.PlaylistEntity
import com.gallavia.nativeapp.data.repository.PrismRepository
import com.gallavia.nativeapp.model.Track
import com.gallavia.nativeapp.ui.theme.TextDim
import com.gallavia.nativeapp.ui.theme.TextMain
import kotlinx.coroutines.CoroutineScope

@Composable
fun LazyItemScope.PlaylistItemContent(
    playlists: List<PlaylistEntity>,
    index: Int,
    coroutineScope: CoroutineScope,
    prismRepository: PrismRepository,
    pendingTrackToAdd: Track,
    context: Context,
    onDismiss: () -> Unit,
    showPlaylistPicker: MutableState<Boolean>
) {
    // The caller must pass an index within the bounds of playlists; otherwise the list lookup
    // throws IndexOutOfBoundsException.
    val playlist = playlists[index]
    
    // Keying remember on these inputs reuses one action object across recompositions and builds a
    // new one only when one of the keys changes.
    val onAddToPlaylist = remember(coroutineScope, prismRepository, playlist, pendingTrackToAdd, context, onDismiss) {
        AddTrackToPickedPlaylistAction(coroutineScope, prismRepository, playlist, pendingTrackToAdd, context, onDismiss, showPlaylistPicker)
    }

    // Modifier order matters here: clip comes before clickable, so the press ripple stays inside
    // the rounded corners. Padding comes after clickable, so the padded area is still part of the
    // touch target.
    val itemModifier = Modifier.fillMaxWidth()
        .clip(RoundedCornerShape(10.dp))
        .clickable { onAddToPlaylist() }
        .padding(horizontal = 8.dp, vertical = 12.dp)

    Row(
        modifier = itemModifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The null content description lets accessibility services skip the icon, since the
        // playlist name next to it carries the meaning.
        Icon(
            Icons.AutoMirrored.Filled.PlaylistAdd, 
            null, 
            Modifier.size(20.dp), 
            tint = TextDim
        )
        Spacer(Modifier.width(12.dp))
        Text(
            playlist.name, 
            color = TextMain, 
            fontSize = 15.sp, 
            fontWeight = FontWeight.Medium
        )
    }
}
