/*
 * Shows a track's lyrics and keeps them in step with playback. Three states (data, error, loading)
 * are reset on each new track id and handed to fetchLyrics with the app's lyrics repository in a
 * launched effect. The playback position feeds a derived active-line index, which drives both the
 * auto-scroll effect and the synced line renderer. The body then picks one of five views in a
 * fixed priority: loading, instrumental, synced lines, plain text, unavailable.
 */
package com.gallavia.nativeapp.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gallavia.nativeapp.PrismApplication
import com.gallavia.nativeapp.data.settings.LocalAppStrings
import com.gallavia.nativeapp.model.LyricsData
import com.gallavia.nativeapp.model.Track
import com.gallavia.nativeapp.ui.theme.AccentSpotify
import com.gallavia.nativeapp.ui.theme.TextDim
import com.gallavia.nativeapp.ui.theme.TextMain
import com.gallavia.nativeapp.ui.theme.TextMuted

/**
 * The track's lyrics inside the full player: synced lines that follow the position, the current
 * one marked, a tap seeking to its line; plain text otherwise; or the searching, instrumental and
 * not-found states.
 */
@Composable
fun LyricsView(
    track: Track,
    currentPosition: Long,
    onSeek: (Long) -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier
) {
    val strings = LocalAppStrings.current

    // All three states are keyed on track.id, so switching tracks drops the old lyrics and starts
    // again from loading. isLoading starts true, so the spinner shows before the fetch effect has
    // even run.
    val lyricsData = remember(track.id) { mutableStateOf<LyricsData?>(null) }
    val isError = remember(track.id) { mutableStateOf(false) }
    val isLoading = remember(track.id) { mutableStateOf(true) }

    // Restarts only when the id changes, which cancels a fetch still running for the previous
    // track. fetchLyrics is handed the three states to fill.
    LaunchedEffect(track.id) {
        fetchLyrics(PrismApplication.instance.lyricsRepository, track, lyricsData, isError, isLoading)
    }

    val data = lyricsData.value
    // With no data yet, or data without synced lines, this is an empty list. That makes
    // activeIndex -1 and skips the synced branch below.
    val lines = data?.lines.orEmpty()

    // The active line is the last one whose time has been reached; -1 before the first.
    val position = rememberUpdatedState(currentPosition)
    // rememberUpdatedState lets the derived state read the newest position without being rebuilt;
    // it is recreated only when lines change. Example: line times 0, 4000 and 9000 with a position
    // of 5000 give index 1.
    val activeIndex = remember(lines) {
        derivedStateOf { lines.indexOfLast { it.timeMs <= position.value } }
    }
    val listState = rememberLazyListState()

    // The list follows playback, keeping the active line below two lines of context.
    LaunchedEffect(activeIndex.value) {
        // Nothing scrolls before the first line is reached. Example: active index 5 scrolls to
        // item 3, while index 1 is clamped to item 0.
        if (activeIndex.value >= 0) {
            listState.animateScrollToItem((activeIndex.value - 2).coerceAtLeast(0))
        }
    }

    Column(
        modifier = modifier.padding(horizontal = 20.dp, vertical = 12.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = track.title,
                    color = TextMain,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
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
            IconButton(
                onClick = onDismiss,
                content = `ComposableSingletons$LyricsViewKt`.closeIcon
            )
        }

        Spacer(modifier = Modifier.height(8.dp))

        // weight(1f) gives this area all the height left under the header. The spinner and
        // messages centre in it, and the synced list scrolls inside it.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            contentAlignment = Alignment.Center
        ) {
            // Order matters here. Loading wins over any stale data, the instrumental flag wins
            // even when lines or text exist, and synced lines are preferred over plain text.
            when {
                isLoading.value -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    CircularProgressIndicator(color = AccentSpotify, modifier = Modifier.size(32.dp))
                    Spacer(modifier = Modifier.height(12.dp))
                    LyricsMessage(strings.lyricsSearching)
                }
                data?.isInstrumental == true -> LyricsMessage(strings.lyricsInstrumental)
                lines.isNotEmpty() -> Column(modifier = Modifier.fillMaxSize()) {
                    Text(
                        text = strings.lyricsSyncedBadge,
                        color = AccentSpotify,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    // Uses the same listState as the auto-scroll effect above, which is how that
                    // effect moves this list.
                    LazyColumn(
                        state = listState,
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f),
                        contentPadding = PaddingValues(vertical = 24.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // The item is called directly: handed over as the lambda itself, the class
                        // lacks the generic invoke that the Compose compiler's function type needs.
                        val lyricItem = DeezerSyncedLyricItem(lines, onSeek, activeIndex)
                        // Keys join the time and the index, so two lines with the same timestamp
                        // still get distinct keys, e.g. 12000_3 and 12000_4.
                        items(
                            count = lines.size,
                            key = DeezerSyncedLyricKey({ index, line -> "${line.timeMs}_$index" }, lines),
                            contentType = DeezerSyncedLyricContentType(lines)
                        ) { index -> lyricItem(this, index) }
                    }
                    Text(
                        text = strings.lyricsTapHint,
                        color = TextDim,
                        fontSize = 12.sp,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth()
                    )
                }
                // Reached only when loading is done, the track is not instrumental and there are
                // no synced lines. Blank text falls through to the unavailable message.
                data != null && data.plainLyrics.isNotBlank() -> Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                ) {
                    Text(
                        text = strings.lyricsSubtitle,
                        color = TextDim,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    Spacer(modifier = Modifier.height(12.dp))
                    Text(
                        text = data.plainLyrics,
                        color = TextMain,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = 30.sp
                    )
                }
                // An error, no result, or a result with neither lines nor text.
                else -> LyricsMessage(strings.lyricsUnavailable)
            }
        }
    }
}

/**
 * Centred, muted text shared by the searching, instrumental and unavailable states.
 */
@Composable
private fun LyricsMessage(text: String) {
    Text(
        text = text,
        color = TextMuted,
        fontSize = 16.sp,
        fontWeight = FontWeight.Medium,
        textAlign = TextAlign.Center
    )
}
