/*
 * Shows the play queue in a modal sheet built on PlayerController's queue and current-track flows.
 * Rows do not start playback themselves; a tap only records its index in tappedIndex. An effect,
 * restarted whenever the queue or the track id changes, observes that value through snapshotFlow
 * and passes it to QueueIndexCollector together with the queue and the live track state. Reorder
 * mode is local to the sheet: its arrows call moveQueueItem, and the reordered queue comes back
 * through the same flow.
 */
package com.gallavia.nativeapp.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.SwapVert
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.gallavia.nativeapp.data.settings.LocalAppStrings
import com.gallavia.nativeapp.player.PlayerController
import com.gallavia.nativeapp.ui.theme.AccentSpotify
import com.gallavia.nativeapp.ui.theme.BorderSubtle
import com.gallavia.nativeapp.ui.theme.TextDim
import com.gallavia.nativeapp.ui.theme.TextMain
import com.gallavia.nativeapp.ui.theme.TextMuted
import java.io.File

/**
 * The play queue in its order, the playing track marked. A tap plays that entry; in reorder mode
 * each entry moves one place up or down.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun QueueBottomSheet(onDismiss: () -> Unit) {
    val strings = LocalAppStrings.current
    // skipPartiallyExpanded makes the sheet open straight to full height instead of stopping half
    // way.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    val queue by PlayerController.queue.collectAsState()
    // Kept as a State rather than unwrapped with by, so the State itself can be handed to the
    // collector below. The collector can then read the track as it is when each value arrives.
    val trackState = PlayerController.currentTrack.collectAsState()
    val currentTrack = trackState.value
    // As in the full player, a track playing without a queue is a queue of one.
    val currentQueue = if (queue.isNotEmpty()) queue else listOfNotNull(currentTrack)

    // The index of the last tapped entry; -1 means none. It is cleared whenever the track or the
    // queue changes, so a later tap on the same index plays again.
    var tappedIndex by remember { mutableStateOf(-1) }
    // Remembered inside the sheet only, so the sheet opens outside reorder mode each time it
    // enters composition.
    var isReordering by remember { mutableStateOf(false) }

    // Keyed on the queue list and the track id. When either changes, the running collection is
    // cancelled, tappedIndex goes back to -1 and a new collector is built with the new queue, so
    // the first value it receives is that -1.
    LaunchedEffect(currentQueue, currentTrack?.id) {
        tappedIndex = -1
        // snapshotFlow emits only when the read value differs from the last one. A second tap on
        // the same row before any reset therefore produces no new value.
        snapshotFlow { tappedIndex }.collect(QueueIndexCollector(currentQueue, trackState))
    }

    // Sets only the initial position. The list opens on the playing entry, or at the top when it
    // is not in the queue (indexOfFirst gives -1, clamped to 0). It does not follow later track
    // changes.
    val listState = rememberLazyListState(
        initialFirstVisibleItemIndex = currentQueue.indexOfFirst { it.id == currentTrack?.id }.coerceAtLeast(0)
    )

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = Color(0xFF14171E),
        dragHandle = `ComposableSingletons$QueueBottomSheetKt`.dragHandle
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .padding(bottom = 24.dp)
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = strings.playerQueueTitle,
                    color = TextMain,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f)
                )
                // Flipping the flag recomposes every row, adding or removing its arrow buttons;
                // the icon tint shows which mode is on.
                IconButton(onClick = { isReordering = !isReordering }) {
                    Icon(
                        imageVector = Icons.Default.SwapVert,
                        contentDescription = strings.queueReorderTitle,
                        tint = if (isReordering) AccentSpotify else TextDim,
                        modifier = Modifier.size(22.dp)
                    )
                }
            }

            LazyColumn(state = listState) {
                // Keys pair the id with the position, so a track queued twice still gets distinct
                // keys, e.g. t1_0 and t1_3. A moved entry gets a new key.
                itemsIndexed(currentQueue, key = { index, track -> "${track.id}_$index" }) { index, track ->
                    val isCurrent = track.id == currentTrack?.id
                    // The highlight applies to every entry whose id matches the current track's,
                    // so a track queued more than once is marked at each of its places.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(10.dp))
                            .background(if (isCurrent) Color.White.copy(alpha = 0.06f) else Color.Transparent)
                            .clickable { tappedIndex = index }
                            .padding(horizontal = 8.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Same rule as the mini player: use the local artwork file if it exists,
                        // otherwise the URL. Here the check is not remembered and runs on each
                        // recomposition of the row.
                        AsyncImage(
                            model = track.localArtworkPath?.let { File(it) }?.takeIf { it.exists() } ?: track.artworkUrl,
                            contentDescription = null,
                            modifier = Modifier
                                .size(44.dp)
                                .clip(RoundedCornerShape(6.dp))
                                .background(BorderSubtle),
                            contentScale = ContentScale.Crop
                        )
                        Spacer(modifier = Modifier.width(12.dp))
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                text = track.title,
                                color = if (isCurrent) AccentSpotify else TextMain,
                                fontSize = 15.sp,
                                fontWeight = if (isCurrent) FontWeight.Bold else FontWeight.Medium,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                            Text(
                                text = track.artist,
                                color = TextMuted,
                                fontSize = 13.sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                        if (isCurrent) {
                            Icon(
                                imageVector = Icons.Default.GraphicEq,
                                contentDescription = strings.playerNowPlaying,
                                tint = AccentSpotify,
                                modifier = Modifier.size(20.dp)
                            )
                        }
                        // Indices are positions in currentQueue. When the queue flow is empty this
                        // is the one-entry fallback, and both arrows are disabled.
                        if (isReordering) {
                            // The first entry cannot move up and the last cannot move down.
                            IconButton(
                                onClick = { PlayerController.moveQueueItem(index, index - 1) },
                                enabled = index > 0
                            ) {
                                // The description appends the one-based position, e.g. index 2
                                // reads as the move-up text followed by 3.
                                Icon(
                                    imageVector = Icons.Default.ArrowUpward,
                                    contentDescription = "${strings.queueMoveUpAction} ${index + 1}",
                                    tint = if (index > 0) AccentSpotify else BorderSubtle,
                                    modifier = Modifier.size(20.dp)
                                )
                            }
                            // Example: in a queue of five, index 4 gets a disabled down arrow
                            // because 4 < 4 is false. Its tint drops to the border colour to
                            // match.
                            IconButton(
                                onClick = { PlayerController.moveQueueItem(index, index + 1) },
                                enabled = index < currentQueue.size - 1
                            ) {
                                Icon(
                                    imageVector = Icons.Default.ArrowDownward,
                                    contentDescription = "${strings.queueMoveDownAction} ${index + 1}",
                                    tint = if (index < currentQueue.size - 1) AccentSpotify else BorderSubtle,
                                    modifier = Modifier.size(20.dp)
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
