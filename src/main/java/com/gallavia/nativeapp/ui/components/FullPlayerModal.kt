/*
 * Shows the full player as a modal bottom sheet built from PlayerController's state flows and the
 * repository's track list. Playback state (track, queue, position, duration, shuffle, repeat) is
 * collected into Compose state and read throughout, and user actions go back to PlayerController
 * as calls, so this composable keeps only drag progress and sheet flags of its own. A horizontal
 * pager over the queue follows the playing track through two effects: one scrolls the pager when
 * the track changes, and the other starts the track on a page the user settles on. The lyrics view
 * takes the place of the player body inside the same sheet, and the options, queue and sleep timer
 * sheets are drawn after the sheet under their own flags.
 */
package com.gallavia.nativeapp.ui.components

import android.content.Intent
import android.widget.Toast
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Alarm
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.QueueMusic
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.material.icons.filled.RepeatOne
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material.icons.filled.SpeakerPhone
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.graphics.ColorUtils
import coil.compose.AsyncImage
import com.gallavia.nativeapp.PrismApplication
import com.gallavia.nativeapp.data.settings.LocalAppStrings
import com.gallavia.nativeapp.player.PlayerController
import com.gallavia.nativeapp.ui.theme.AccentSpotify
import com.gallavia.nativeapp.ui.theme.BorderSubtle
import com.gallavia.nativeapp.ui.theme.PureOled
import com.gallavia.nativeapp.ui.theme.TextDim
import com.gallavia.nativeapp.ui.theme.TextMain
import com.gallavia.nativeapp.ui.theme.TextMuted
import java.io.File
import kotlinx.coroutines.launch

/**
 * onDismiss is wired both to the sheet's dismiss request and to the close button. The sheet goes
 * away only when the caller stops composing this function after that callback.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable
fun FullPlayerModal(
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    val strings = LocalAppStrings.current
    // Skipping the partial state makes the sheet open straight to full height, and a drag down
    // moves it toward hidden with no half-open stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    
    // Each collected value below is a State read by delegation, so lambdas and effects that read
    // it see the latest value rather than one captured at composition.
    val currentTrack by PlayerController.currentTrack.collectAsState()
    val queue by PlayerController.queue.collectAsState()
    val isPlaying by PlayerController.isPlaying.collectAsState()
    val currentPosition by PlayerController.currentPosition.collectAsState()
    val duration by PlayerController.duration.collectAsState()
    val isShuffle by PlayerController.shuffleEnabled.collectAsState()
    val repeatMode by PlayerController.repeatMode.collectAsState()
    
    // The repository comes from the application singleton. The full track list is collected here
    // only to look up the favorite flag of the playing track.
    val repository = PrismApplication.instance.repository
    val allTracks by repository.allTracksFlow.collectAsState(initial = emptyList())

    // Favorite status from the local DB, falling back to the playing track
    val dbTrack = allTracks.find { it.id == currentTrack?.id }
    // The DB row, which the toggle reads, decides the heart. Without a row (also before the DB flow
    // emits, while allTracks is empty) only the track's own flag counts.
    val isFav = dbTrack?.isFavorite ?: (currentTrack?.isFavorite == true)
    // Coroutines launched from this scope are cancelled when the composable leaves the
    // composition, including a favorite toggle that is still running.
    val scope = rememberCoroutineScope()

    // isDragging and dragProgress belong to the seek bar. While a drag is active, the bar and the
    // left time label show dragProgress (0 to 1) instead of the player's position, and the seek is
    // sent only when the drag ends.
    var isDragging by remember { mutableStateOf(false) }
    var dragProgress by remember { mutableStateOf(0f) }
    // Each flag opens one secondary sheet or the lyrics view, and the matching onDismiss clears
    // it.
    var showTrackOptions by remember { mutableStateOf(false) }
    var showQueue by remember { mutableStateOf(false) }
    var showSleepTimer by remember { mutableStateOf(false) }
    var showLyrics by remember { mutableStateOf(false) }

    // With no track, nothing is drawn, neither the sheet nor the secondary sheets. The remembered
    // flags above are declared before this return, so they stay in place.
    if (currentTrack == null) return

    // Pager over the queue (or just the playing track), starting at the playing track
    val currentQueue = if (queue.isNotEmpty()) queue else listOf(currentTrack!!)
    // indexOfFirst gives -1 when the playing track is not in the queue, and that is raised to page
    // 0. For example, a track missing from a queue of 5 opens the pager on the first queue item.
    val initialPage = currentQueue.indexOfFirst { it.id == currentTrack?.id }.coerceAtLeast(0)
    val pagerState = rememberPagerState(
        initialPage = initialPage,
        pageCount = { currentQueue.size }
    )

    // 1. Sync pager scrolling position with playing track (e.g. when user clicks a queue item)
    LaunchedEffect(currentTrack?.id) {
        // If a new track is not in the queue, indexOfFirst returns -1 and the pager stays where it
        // is. The index check also skips a scroll when the pager is already on that page, such as
        // after a swipe that started the track.
        val targetIndex = currentQueue.indexOfFirst { it.id == currentTrack?.id }
        if (targetIndex >= 0 && targetIndex != pagerState.currentPage) {
            pagerState.animateScrollToPage(targetIndex)
        }
    }

    // 2. Sync track when the pager state index changes (finger swipe)
    // The effect outlives recompositions, so it reads the queue shown now rather than the one it
    // started with.
    val shownQueue by rememberUpdatedState(currentQueue)
    // The effect is keyed on pagerState alone, so one collector runs for the pager's lifetime. Its
    // first emission is the initial settled page, which holds the playing track, so the id check
    // below starts nothing on open.
    LaunchedEffect(pagerState) {
        // A settled page change starts that page's track from 0 with autoplay. Pages passed during
        // a scroll or a swipe that comes back are not settled and start nothing. The id check keeps
        // this from restarting the track that is already playing when effect 1 scrolled the pager
        // to it, so the two effects don't feed each other.
        snapshotFlow { pagerState.settledPage }.collect { pageIndex ->
            val snappedTrack = shownQueue.getOrNull(pageIndex)
            // A settled index beyond the end of a queue that has since shrunk yields null from
            // getOrNull and is ignored.
            if (snappedTrack != null && snappedTrack.id != currentTrack?.id) {
                PlayerController.playTrack(
                    track = snappedTrack
                )
            }
        }
    }

    // Dark accent color derived from the hash of title and artist
    val accentColor = remember(currentTrack?.id) {
        // Title and artist are joined and hashed, so tracks with the same title and artist get the
        // same hue. The color is recomputed only when the track id changes.
        val hash = ((currentTrack?.title ?: "") + (currentTrack?.artist ?: "")).hashCode()
        // The hue is the hash's absolute value modulo 360. A hash of 725 gives 5 degrees, and a
        // hash of -400 gives 400, which becomes 40.
        val hue = Math.abs(hash) % 360
        // HSL with saturation 0.65 and lightness 0.18 gives a dark but clearly tinted color,
        // whatever the hue.
        Color(ColorUtils.HSLToColor(floatArrayOf(hue.toFloat(), 0.65f, 0.18f)))
    }
    
    // Five colors are spaced evenly, so stops sit at 0, 0.25, 0.5, 0.75 and 1. The accent fades
    // out over the top half, and the last quarter is solid PureOled.
    val psychedelicGradient = Brush.verticalGradient(
        colors = listOf(
            accentColor,
            accentColor.copy(alpha = 0.5f),
            Color(0xFF0F0B10),
            PureOled,
            PureOled
        )
    )

    // The sheet has no drag handle, and the scrim at 95% alpha nearly hides the screen behind it.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = PureOled,
        scrimColor = PureOled.copy(alpha = 0.95f),
        dragHandle = null
    ) {
        // Lyrics replace the whole player body inside the same sheet instead of opening a second
        // sheet. Seeks from the lyrics go straight to PlayerController, and its onDismiss clears
        // the flag to bring the player back.
        if (showLyrics && currentTrack != null) {
            LyricsView(
                track = currentTrack!!,
                currentPosition = currentPosition,
                onSeek = { PlayerController.seekTo(it) },
                onDismiss = { showLyrics = false },
                modifier = Modifier.fillMaxSize()
            )
        } else {
            // The gradient and padding are applied to the outer Box, so every row below sits on
            // the tinted background with the same 20 dp side inset.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(psychedelicGradient)
                    .padding(horizontal = 20.dp, vertical = 12.dp)
            ) {
            // SpaceBetween spreads the fixed rows across the height, and the artwork box with
            // weight 1 takes the space they leave.
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.SpaceBetween,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Nav bar
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 4.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The close button calls the same onDismiss as the sheet's own dismiss
                    // request.
                    IconButton(
                        onClick = onDismiss,
                        content = `ComposableSingletons$FullPlayerModalKt`.closeIcon
                    )

                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(
                            text = "Playlist",
                            color = TextDim,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Medium
                        )
                        // An album that is null or empty falls back to "Prism Media". One line
                        // with an ellipsis keeps long album names from pushing the row taller.
                        Text(
                            text = (currentTrack?.album?.takeIf { it.isNotEmpty() } ?: "Prism Media"),
                            color = TextMain,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }

                    // Empty space right for balance
                    Spacer(modifier = Modifier.size(32.dp))
                }

                // Artwork carousel
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    contentAlignment = Alignment.Center
                ) {
                    // The 46 dp side padding lets the neighbouring covers show at the edges. Pages
                    // are built from currentQueue, the same list whose size the pager state was
                    // given.
                    HorizontalPager(
                        state = pagerState,
                        modifier = Modifier.fillMaxWidth(),
                        contentPadding = PaddingValues(horizontal = 46.dp),
                        pageSpacing = 16.dp
                    ) { pageIndex ->
                        val itemTrack = currentQueue[pageIndex]
                        // currentPage changes during a scroll, unlike settledPage, so the enlarged
                        // cover and the lyrics chip follow whichever page is nearest the center
                        // before it settles, without starting any track.
                        val isCurrent = pagerState.currentPage == pageIndex
                        // Covers that are not current shrink to 86%, and the change is animated in
                        // both directions.
                        val artScale by animateFloatAsState(
                            targetValue = if (isCurrent) 1.0f else 0.86f,
                            label = "art_scale"
                        )

                        // The remember is keyed on both artwork fields, so the file-existence
                        // check runs again only when one of them changes, not on every
                        // recomposition.
                        val artworkModel = remember(itemTrack.artworkUrl, itemTrack.localArtworkPath) {
                            // A local artwork path that is set but whose file is missing falls
                            // back to the remote URL. Coil's AsyncImage accepts either a File or a
                            // String as its model.
                            if (itemTrack.localArtworkPath != null && File(itemTrack.localArtworkPath).exists()) {
                                File(itemTrack.localArtworkPath)
                            } else {
                                itemTrack.artworkUrl
                            }
                        }

                        // aspectRatio(1f) makes each cover square at the pager page's width. The
                        // scale is applied before the clip, so the rounded corners shrink with the
                        // cover.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .aspectRatio(1f)
                                .scale(artScale)
                                .clip(RoundedCornerShape(22.dp))
                                .background(BorderSubtle),
                            contentAlignment = Alignment.BottomEnd
                        ) {
                            // Crop fills the square with the image, trimming whatever does not fit
                            // its aspect ratio.
                            AsyncImage(
                                model = artworkModel,
                                contentDescription = itemTrack.title,
                                modifier = Modifier.fillMaxSize(),
                                contentScale = ContentScale.Crop
                            )

                            // Lyrics Quick Trigger inside the image
                            if (isCurrent) {
                                // The lyrics chip appears only on the current page and sits in the
                                // bottom-right corner because of the box's BottomEnd alignment.
                                Row(
                                    modifier = Modifier
                                        .padding(12.dp)
                                        .clip(RoundedCornerShape(16.dp))
                                        .background(Color.Black.copy(alpha = 0.75f))
                                        .clickable {
                                            // Setting this flag swaps the sheet body for
                                            // LyricsView on the next recomposition.
                                            showLyrics = true
                                        }
                                        .padding(horizontal = 12.dp, vertical = 6.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Icon(
                                        imageVector = Icons.Default.Mic,
                                        contentDescription = strings.lyricsTitle,
                                        tint = AccentSpotify,
                                        modifier = Modifier.size(15.dp)
                                    )
                                    Spacer(modifier = Modifier.width(5.dp))
                                    Text(
                                        text = strings.lyricsTitle,
                                        color = TextMain,
                                        fontSize = 12.sp,
                                        fontWeight = FontWeight.SemiBold
                                    )
                                }
                            }
                        }
                    }
                }


                // Share, options and favorite actions
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The share text reads the title and artist of the track playing at click
                    // time. The chooser lets the user pick any app that handles plain-text
                    // ACTION_SEND.
                    IconButton(
                        onClick = {
                            val sendIntent = Intent().apply {
                                action = Intent.ACTION_SEND
                                putExtra(Intent.EXTRA_TEXT, "Escucha ${currentTrack?.title} de ${currentTrack?.artist} en Prism Media")
                                type = "text/plain"
                            }
                            context.startActivity(Intent.createChooser(sendIntent, "Compartir canción"))
                        },
                        content = `ComposableSingletons$FullPlayerModalKt`.shareIcon
                    )

                    // The options sheet is drawn outside this sheet, further down, while the flag
                    // is set.
                    IconButton(
                        onClick = { showTrackOptions = true },
                        content = `ComposableSingletons$FullPlayerModalKt`.optionsIcon
                    )

                    // The playing track is copied into favTrack before the launch, so the toggle
                    // works on the track shown at click time even if playback moves on before the
                    // coroutine runs.
                    IconButton(
                        onClick = {
                            val favTrack = currentTrack
                            if (favTrack != null) {
                                scope.launch {
                                    // The call runs on the remembered scope, so it is cancelled if
                                    // the player leaves the composition first. The heart updates
                                    // when the repository flow emits the changed row, not from
                                    // this call's return value.
                                    toggleFavoriteAndNotify(repository, favTrack, context)
                                }
                            }
                        }
                    ) {
                        // The icon and tint both come from isFav, which reads the DB row when one
                        // exists.
                        Icon(
                            imageVector = if (isFav) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                            contentDescription = "Me Gusta",
                            tint = if (isFav) Color(0xFFFF3B30) else TextMain,
                            modifier = Modifier.size(28.dp)
                        )
                    }
                }

                // Seek bar
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 8.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // BoxWithConstraints exposes the bar's pixel width in constraints, which the
                    // knob offset below uses.
                    BoxWithConstraints(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(26.dp)
                            .pointerInput(duration) {
                                // The handler is keyed on duration, so it restarts with the
                                // current duration; without the key it would keep the duration
                                // from when it was first set. A tap at x=75 on a 300 px bar with a
                                // 200000 ms track seeks to 0.25 × 200000 = 50000 ms.
                                detectTapGestures(
                                    onTap = { offset ->
                                        val newProgress = (offset.x / size.width).coerceIn(0f, 1f)
                                        val newPos = (newProgress * duration).toLong()
                                        PlayerController.seekTo(newPos)
                                    }
                                )
                            }
                            .pointerInput(duration) {
                                // During a drag, only dragProgress changes, with x clamped to 0–1
                                // of the bar width. The player is told once, at drag end, so a
                                // drag sends one seek instead of one per move event.
                                detectDragGestures(
                                    onDragStart = {
                                        isDragging = true
                                    },
                                    onDrag = { change, _ ->
                                        val totalWidth = size.width.toFloat()
                                        val newProgress = (change.position.x / totalWidth).coerceIn(0f, 1f)
                                        dragProgress = newProgress
                                    },
                                    onDragEnd = {
                                        isDragging = false
                                        val newPos = (dragProgress * duration).toLong()
                                        PlayerController.seekTo(newPos)
                                    }
                                )
                            },
                        contentAlignment = Alignment.CenterStart
                    ) {
                        // The fill fraction comes from dragProgress during a drag and from
                        // position over duration otherwise. A position of 30000 ms in a 120000 ms
                        // track gives 0.25.
                        val playProgress = if (isDragging) {
                            dragProgress
                        } else {
                            // A zero or unknown duration shows an empty bar instead of dividing by
                            // zero.
                            if (duration > 0) {
                                (currentPosition.toFloat() / duration.toFloat()).coerceIn(0f, 1f)
                            } else {
                                0f
                            }
                        }

                        // Track Background
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(3.dp)
                                .clip(RoundedCornerShape(1.5.dp))
                                .background(Color.White.copy(alpha = 0.2f))
                        )

                        // Track Active Fill
                        Box(
                            modifier = Modifier
                                .fillMaxWidth(playProgress)
                                .height(3.dp)
                                .clip(RoundedCornerShape(1.5.dp))
                                .background(AccentSpotify)
                        )

                        // Track knob, offset in pixels along the usable width
                        val density = LocalDensity.current
                        // The knob moves over the bar width minus its own size, so at progress 1
                        // it ends flush with the right edge. With a 300 px bar, a 24 px knob and
                        // progress 0.5, x = 0.5 × 276 = 138.
                        Box(
                            modifier = Modifier
                                .offset {
                                    // The 12 dp size is converted with the current density so it
                                    // matches the knob's .size(12.dp) in pixels.
                                    val knobSizePx = with(density) { 12.dp.toPx() }
                                    IntOffset(
                                        x = (playProgress * (constraints.maxWidth - knobSizePx)).toInt(),
                                        y = 0
                                    )
                                }
                                .size(12.dp)
                                .background(Color.White, CircleShape)
                        )
                    }

                    // The time labels sit under the bar's two ends: elapsed time on the left and
                    // total duration on the right.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 2.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top
                    ) {
                        // While dragging, the left label shows the time the drag would seek to, so
                        // the user sees the target before letting go.
                        Text(
                            text = formatTime(if (isDragging) (dragProgress * duration).toLong() else currentPosition),
                            color = TextDim,
                            fontSize = 12.sp
                        )
                        Text(
                            text = formatTime(duration),
                            color = TextDim,
                            fontSize = 12.sp
                        )
                    }
                }

                // Song Metadata Title
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 4.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // A missing title or artist shows as an empty line instead of the text "null".
                    Text(
                        text = currentTrack?.title ?: "",
                        color = TextMain,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    Text(
                        text = currentTrack?.artist ?: "",
                        color = TextMuted,
                        fontSize = 14.sp,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.padding(top = 4.dp),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }

                // Core Media Control Cluster
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Repeat mode: 0 off, 1 one, 2 all
                    IconButton(
                        onClick = {
                            val newMode = PlayerController.toggleRepeat()
                            val message = when (newMode) {
                                // toggleRepeat returns the new mode. The toast is chosen from that
                                // value because repeatMode in this lambda still holds the value
                                // from the last composition.
                                1 -> strings.playerRepeatOne
                                2 -> strings.playerRepeatAll
                                else -> strings.playerRepeatOff
                            }
                            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                        }
                    ) {
                        // RepeatOne is shown only for mode 1. The accent tint marks any mode other
                        // than 0, so modes 1 and 2 are both highlighted.
                        Icon(
                            imageVector = if (repeatMode == 1) Icons.Default.RepeatOne else Icons.Default.Repeat,
                            contentDescription = "Repetir",
                            tint = if (repeatMode != 0) AccentSpotify else TextDim,
                            modifier = Modifier.size(24.dp)
                        )
                    }

                    // Previous and next only call PlayerController. When the track changes, the
                    // first effect scrolls the pager to match.
                    IconButton(
                        onClick = { PlayerController.skipPrevious() },
                        content = `ComposableSingletons$FullPlayerModalKt`.previousIcon
                    )

                    // Center play/pause button
                    Box(
                        modifier = Modifier
                            .size(66.dp)
                            .clip(CircleShape)
                            .background(AccentSpotify),
                        contentAlignment = Alignment.Center
                    ) {
                        // The button fills the 66 dp circle, so the whole accent disc is
                        // clickable, not just the icon.
                        IconButton(
                            onClick = { PlayerController.togglePlayPause() },
                            modifier = Modifier.fillMaxSize()
                        ) {
                            // The icon shows the action a tap will take: pause while playing and
                            // play while paused.
                            Icon(
                                imageVector = if (isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow,
                                contentDescription = if (isPlaying) "Pausar" else "Reproducir",
                                tint = PureOled,
                                modifier = Modifier.size(34.dp)
                            )
                        }
                    }

                    IconButton(
                        onClick = { PlayerController.skipNext() },
                        content = `ComposableSingletons$FullPlayerModalKt`.nextIcon
                    )

                    // toggleShuffle returns the new state, and the toast uses it instead of
                    // isShuffle, which has not yet been recomposed inside this click handler.
                    IconButton(
                        onClick = {
                            val enabled = PlayerController.toggleShuffle()
                            val message = if (enabled) strings.shuffleActive else strings.shuffleInactive
                            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                        }
                    ) {
                        Icon(
                            imageVector = Icons.Default.Shuffle,
                            contentDescription = "Aleatorio",
                            tint = if (isShuffle) AccentSpotify else TextDim,
                            modifier = Modifier.size(24.dp)
                        )
                    }
                }

                // Bottom row actions
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 18.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The output device button only shows a toast with the route text. It opens no
                    // picker.
                    IconButton(
                        onClick = {
                            Toast.makeText(context, strings.playerOutputRoute, Toast.LENGTH_SHORT).show()
                        },
                        content = `ComposableSingletons$FullPlayerModalKt`.deviceIcon
                    )

                    // Unlike the chip on the cover, this button flips the lyrics flag instead of
                    // setting it.
                    IconButton(
                        onClick = { showLyrics = !showLyrics }
                    ) {
                        Icon(
                            imageVector = Icons.Default.Mic,
                            contentDescription = strings.lyricsTitle,
                            tint = if (showLyrics) AccentSpotify else TextDim,
                            modifier = Modifier.size(22.dp)
                        )
                    }

                    // The timer sheet is drawn outside the player sheet, further down, while its
                    // flag is set.
                    IconButton(
                        onClick = { showSleepTimer = true },
                        content = `ComposableSingletons$FullPlayerModalKt`.sleepTimerIcon
                    )

                    IconButton(
                        onClick = { showQueue = true },
                        content = `ComposableSingletons$FullPlayerModalKt`.queueIcon
                    )
                }
                }
            }
        }
    }

    // These secondary sheets are composed after the player sheet, as siblings, so each one appears
    // over it. Each sheet's onDismiss clears only its own flag, which leaves the player open
    // underneath.
    if (showTrackOptions && currentTrack != null) {
        TrackOptionsBottomSheet(
            track = currentTrack!!,
            onDismiss = { showTrackOptions = false }
        )
    }

    // The queue sheet is given no track or queue and only receives its dismiss callback.
    if (showQueue) {
        QueueBottomSheet(
            onDismiss = { showQueue = false }
        )
    }

    if (showSleepTimer) {
        SleepTimerBottomSheet(
            onDismiss = { showSleepTimer = false }
        )
    }

}

/**
 * Formats milliseconds as "M:SS"; negative values count as zero.
 */
private fun formatTime(ms: Long): String {
    // Negative input is clamped to 0, so -300 ms prints as 0:00.
    val safeMs = if (ms < 0) 0L else ms
    // Integer division drops the milliseconds. For example, 125500 ms gives 125 s, which is 2
    // minutes and 5 seconds and prints as 2:05.
    val totalSeconds = safeMs / 1000
    val mins = totalSeconds / 60
    val secs = totalSeconds % 60
    // Minutes have no upper limit and no hours field, so 3725000 ms prints as 62:05.
    return String.format("%d:%02d", mins, secs)
}
