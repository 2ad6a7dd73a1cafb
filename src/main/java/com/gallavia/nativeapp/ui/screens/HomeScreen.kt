/*
 * Builds the home tab as one scrolling Compose list fed by HomeViewModel flows and the app
 * repository, with an artist bottom sheet drawn over it whenever the model has a selected artist.
 * Each flow is collected into state, and every recomposition rebuilds the header, daily mix card,
 * recommended artist row, curated playlist row, mix rows and discover rows from the current
 * values. Taps leave the screen in three ways: PlayerController starts playback with a queue,
 * NavManager opens a see-more page, or the model is told to close the sheet. Curated playlists are
 * picked once when the screen enters composition, then re-filtered whenever the saved playlists
 * change. Two fixed sample lists sit at top level beside the screen.
 */
package com.gallavia.nativeapp.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.gallavia.nativeapp.PrismApplication
import com.gallavia.nativeapp.data.catalog.CuratedMediaCatalog
import com.gallavia.nativeapp.data.settings.LocalAppStrings
import com.gallavia.nativeapp.model.Track
import com.gallavia.nativeapp.player.PlayerController
import com.gallavia.nativeapp.ui.navigation.NavManager
import com.gallavia.nativeapp.ui.navigation.SeeMoreData
import com.gallavia.nativeapp.ui.navigation.SeeMoreType
import com.gallavia.nativeapp.ui.theme.AccentSpotify
import com.gallavia.nativeapp.ui.theme.BgCard
import com.gallavia.nativeapp.ui.theme.BorderSubtle
import com.gallavia.nativeapp.ui.theme.PureOled
import com.gallavia.nativeapp.ui.theme.TextDim
import com.gallavia.nativeapp.ui.theme.TextMain
import com.gallavia.nativeapp.ui.theme.TextMuted

/**
 * Five fixed Track values built once when the file's class loads, each with a distinct
 * "prism-hit-N" id, a preview audio URL and a cover image URL. The distinct ids matter if the list
 * is ever shown as keyed lazy rows like the ones below.
 */
val SampleHits = listOf(
    Track(id="prism-hit-1", title="Blinding Lights", artist="The Weeknd", album="After Hours", previewUrl="https://audio-ssl.itunes.apple.com/itunes-assets/AudioPreview211/v4/19/d6/60/19d660ff-e3a9-8377-15a3-ce4b28e89cac/mzaf_18422426156481158187.plus.aac.p.m4a", albumCover="https://cdn-images.dzcdn.net/images/cover/375b478d10336ae9a997d0ce62f4dbff/500x500-000000-80-0-0.jpg"),
    Track(id="prism-hit-2", title="Levitating", artist="Dua Lipa", album="Future Nostalgia", previewUrl="https://audio-ssl.itunes.apple.com/itunes-assets/AudioPreview211/v4/59/dc/4d/59dc4dda-93ff-8f1c-c536-f005f6ea6af5/mzaf_3066686759813252385.plus.aac.p.m4a", albumCover="https://cdn-images.dzcdn.net/images/cover/e0b4a4805e21544a499a0ebfca11a761/500x500-000000-80-0-0.jpg"),
    Track(id="prism-hit-3", title="Viva La Vida", artist="Coldplay", album="Viva La Vida", previewUrl="https://audio-ssl.itunes.apple.com/itunes-assets/AudioPreview221/v4/a3/30/8e/a3308eed-d8b7-e0b3-f09d-5e1b0f4d660a/mzaf_8517946447501075134.plus.aac.p.m4a", albumCover="https://cdn-images.dzcdn.net/images/cover/1ba025c23cae3dee14b51152990285fc/500x500-000000-80-0-0.jpg"),
    Track(id="prism-hit-4", title="bad guy", artist="Billie Eilish", album="WHEN WE ALL FALL ASLEEP", previewUrl="https://audio-ssl.itunes.apple.com/itunes-assets/AudioPreview211/v4/c3/87/1f/c3871f7e-3260-d615-1c66-5fdca2c3a48f/mzaf_10721331211699880949.plus.aac.p.m4a", albumCover="https://cdn-images.dzcdn.net/images/cover/6c6560ef7181c0c1c87e35b71db4be71/500x500-000000-80-0-0.jpg"),
    Track(id="prism-hit-5", title="Believer", artist="Imagine Dragons", album="Evolve", previewUrl="https://audio-ssl.itunes.apple.com/itunes-assets/AudioPreview221/v4/c0/3f/36/c03f367a-b66b-fd0a-a54c-30f8250c4410/mzaf_12768434238801682952.plus.aac.p.m4a", albumCover="https://cdn-images.dzcdn.net/images/cover/b4db2d1df36d7a5b3a4a6e35cb6d38e7/500x500-000000-80-0-0.jpg")
)

/**
 * Eight ArtistItem values, built positionally from a display name followed by an image URL.
 */
val SampleArtists = listOf(
    ArtistItem("Bad Bunny", "https://cdn-images.dzcdn.net/images/artist/9867d5112c6714c935a86b98b4dd288c/500x500-000000-80-0-0.jpg"),
    ArtistItem("The Weeknd", "https://cdn-images.dzcdn.net/images/artist/581693b4724a7fcfa754455101e13a44/500x500-000000-80-0-0.jpg"),
    ArtistItem("Billie Eilish", "https://cdn-images.dzcdn.net/images/artist/8eab1a9a644889aabaca1e193e05f984/500x500-000000-80-0-0.jpg"),
    ArtistItem("Dua Lipa", "https://cdn-images.dzcdn.net/images/artist/877872aaf75694f11d53c318700ab2b5/500x500-000000-80-0-0.jpg"),
    ArtistItem("Coldplay", "https://cdn-images.dzcdn.net/images/artist/3087954bca22f306324912e5ac8375c3/500x500-000000-80-0-0.jpg"),
    ArtistItem("Feid", "https://cdn-images.dzcdn.net/images/artist/e629c93e03b3c225d8d52a42bae71537/500x500-000000-80-0-0.jpg"),
    ArtistItem("Taylor Swift", "https://cdn-images.dzcdn.net/images/artist/cc2495870fe1a792ad0cdb05501ad5ec/500x500-000000-80-0-0.jpg"),
    ArtistItem("Travis Scott", "https://cdn-images.dzcdn.net/images/artist/8d8316146026d7e6ce377e314536df62/500x500-000000-80-0-0.jpg")
)

/**
 * ModalBottomSheet and rememberModalBottomSheetState are experimental Material 3 APIs, so this
 * opt-in is needed to compile the artist sheet. The default model comes from viewModel(), which
 * returns the instance held by the nearest ViewModelStoreOwner, so it survives recomposition and
 * configuration changes.
 */
@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(modifier: Modifier = Modifier, model: HomeViewModel = viewModel()) {
    // Read from a composition local, so a different strings object provided higher in the tree
    // recomposes every label on this screen.
    val strings = LocalAppStrings.current
    // The repository is reached through the application singleton rather than through the view
    // model.
    val app = PrismApplication.instance
    // Starts as an empty list until the repository flow first emits, so on the first frame no
    // curated playlist is hidden by the name filter below.
    val localPlaylists by app.repository.allPlaylistsFlow.collectAsState(initial = emptyList())
    // collectAsState without an initial value only exists for StateFlow, so each model stream
    // collected this way already has a current value on the first frame.
    val recommended by model.recommendedArtists.collectAsState()
    val dailyMix by model.dailyMix.collectAsState()
    val discoverFeed by model.discoverTracks.collectAsState()
    // Only decides whether the small header spinner is shown.
    val isLoading by model.isLoading.collectAsState()
    // A non-null value is what makes the bottom sheet at the end of this function appear.
    val selectedArtist by model.selectedArtist.collectAsState()
    val fetchedArtistTracks by model.artistTracks.collectAsState()
    // Drives the choice between a spinner and the artist's track rows inside the sheet.
    val isFetchingArtist by model.isLoadingArtistTracks.collectAsState()

    // Daily rotated curated playlists
    val dailyPool = remember {
        // remember has no keys here, so the six playlists are chosen once and kept across
        // recompositions; the call runs again only if HomeScreen leaves the composition and comes
        // back.
        CuratedMediaCatalog.getDailyRotatedPlaylists(6)
    }
    
    // Hide curated playlists whose title matches a saved playlist
    val pool = remember(localPlaylists, dailyPool) {
        // Matching ignores case, so a saved playlist named "chill mix" hides a curated one titled
        // "Chill Mix". With six curated entries and n saved playlists this does at most 6·n
        // comparisons, and it reruns only when either input changes.
        dailyPool.filter { curatedPl ->
            !localPlaylists.any { localPl -> 
                localPl.name.equals(curatedPl.title, ignoreCase = true) 
            }
        }
    }

    // The 120dp bottom padding lets the last rows scroll clear of anything drawn over the lower
    // edge of the screen.
    androidx.compose.foundation.lazy.LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .background(PureOled)
            .padding(horizontal = 16.dp),
        contentPadding = androidx.compose.foundation.layout.PaddingValues(top = 16.dp, bottom = 120.dp)
    ) {
        // Header
        item {
            // SpaceBetween pushes the loading spinner to the far end, opposite the title.
            androidx.compose.foundation.layout.Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 16.dp),
                horizontalArrangement = androidx.compose.foundation.layout.Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = strings.homeTab,
                    color = TextMain,
                    fontSize = 28.sp,
                    fontWeight = FontWeight.Bold
                )
                if (isLoading) {
                    androidx.compose.material3.CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        color = AccentSpotify,
                        strokeWidth = 2.dp
                    )
                }
            }
        }

        // Daily Mix Card
        item {
            // The whole card is the click target, not just the round play icon drawn on the right.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(androidx.compose.foundation.shape.RoundedCornerShape(16.dp))
                    .background(
                        androidx.compose.ui.graphics.Brush.horizontalGradient(
                            listOf(AccentSpotify.copy(alpha = 0.25f), BgCard)
                        )
                    )
                    .clickable {
                        // The guard keeps dailyMix[0] from throwing while the mix is still empty,
                        // so a tap before it loads does nothing. Once loaded, the first track
                        // starts and the full mix becomes the queue.
                        if (dailyMix.isNotEmpty()) {
                            PlayerController.playTrack(dailyMix[0], dailyMix)
                        }
                    }
                    .padding(18.dp)
            ) {
                androidx.compose.foundation.layout.Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = androidx.compose.foundation.layout.Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // weight(1f) gives the text column all the width left over, so long titles
                    // wrap instead of squeezing the fixed 48dp play circle.
                    androidx.compose.foundation.layout.Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = strings.dailyMixTitle,
                            color = TextMain,
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Bold
                        )
                        Text(
                            text = strings.dailyMixSubtitle,
                            color = TextDim,
                            fontSize = 12.sp,
                            modifier = Modifier.padding(top = 4.dp)
                        )
                    }
                    Box(
                        modifier = Modifier
                            .size(48.dp)
                            .clip(androidx.compose.foundation.shape.CircleShape)
                            .background(AccentSpotify),
                        contentAlignment = Alignment.Center
                    ) {
                        // Reuses the mix title as the accessibility label, since the icon itself
                        // carries no text.
                        Icon(
                            imageVector = Icons.Default.PlayArrow,
                            contentDescription = strings.dailyMixTitle,
                            tint = PureOled,
                            modifier = Modifier.size(28.dp)
                        )
                    }
                }
            }

            // Placed inside the same lazy item as the card, so the gap scrolls with it.
            Spacer(modifier = Modifier.height(24.dp))
        }

        // Artist Shortcuts
        item {
            Text(
                text = strings.recommendedArtists,
                color = TextMain,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(bottom = 12.dp)
            )
            // The horizontal row sits inside a vertical LazyColumn item; the scroll directions
            // differ, so the nested lazy list is allowed.
            androidx.compose.foundation.lazy.LazyRow(
                horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(16.dp),
                modifier = Modifier.padding(bottom = 24.dp)
            ) {
                // Items are addressed by position with no key, so a reordered recommendation list
                // rebinds cards by index.
                items(recommended.size) { index ->
                    ArtistCard(artist = recommended[index], strings = strings)
                }
            }
        }

        // Daily playlist rotator, without playlists already saved under the same name
        if (pool.isNotEmpty()) {
            // The heading, subtitle and row share one lazy item, so they appear and disappear
            // together when the filtered pool becomes empty.
            item {
                androidx.compose.foundation.layout.Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            // The see-more page gets the full catalog from getAllCuratedPlaylists,
                            // not the filtered pool. A curated playlist hidden here because a
                            // saved playlist shares its title still appears there.
                            NavManager.openSeeMore(
                                SeeMoreData(
                                    title = strings.curatedPlaylistsTab,
                                    subtitle = strings.curatedPlaylistsSubtitle,
                                    type = SeeMoreType.PLAYLISTS,
                                    playlists = CuratedMediaCatalog.getAllCuratedPlaylists()
                                )
                            )
                        },
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = androidx.compose.foundation.layout.Arrangement.Start
                ) {
                    Text(
                        text = strings.curatedPlaylistsTab,
                        color = TextMain,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Icon(
                        imageVector = Icons.Default.ChevronRight,
                        contentDescription = strings.autoPlaylistExploreMoreTitle,
                        tint = TextDim,
                        modifier = Modifier.size(20.dp)
                    )
                }
                Text(
                    text = strings.curatedPlaylistsSubtitle,
                    color = TextDim,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(top = 2.dp, bottom = 12.dp)
                )
                androidx.compose.foundation.lazy.LazyRow(
                    horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(14.dp),
                    modifier = Modifier.padding(bottom = 24.dp)
                ) {
                    // Shows only the filtered pool, so at most six cards, fewer for each title
                    // already saved.
                    items(pool.size) { index ->
                        PlaylistCard(curated = pool[index], strings = strings)
                    }
                }
            }
        }

        // Daily mix songs
        item {
            Text(
                text = strings.autoPlaylistTracksSection,
                color = TextMain,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(bottom = 12.dp)
            )
        }
        // take(15) is called separately for the count, the key and the row, and each call builds a
        // new list of at most 15. With a 40-track mix, 15 rows show, but each row gets all 40 as
        // fullQueue. Ids within those 15 must be distinct, because LazyColumn rejects duplicate
        // keys. Unlike the discover block, the heading above is emitted even when the mix is
        // empty.
        items(
            count = dailyMix.take(15).size,
            key = { dailyMix.take(15)[it].id }
        ) { index ->
            RecommendedTrackCard(
                tracks = dailyMix.take(15),
                index = index,
                fullQueue = dailyMix
            )
        }

        // Discover tracks
        if (discoverFeed.isNotEmpty()) {
            item {
                // The spacer lives inside the heading item, so it only exists when the discover
                // block is shown.
                Spacer(modifier = Modifier.height(16.dp))
                Text(
                    text = strings.exploreDiscoveryTitle,
                    color = TextMain,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(bottom = 12.dp)
                )
            }
            // Same 15-row cap as the mix rows, keyed by id apart from them: a chart song can be in
            // both lists. The full discover list is passed as `fullQueue`. The whole block is
            // skipped when the feed is empty, so no heading shows without tracks.
            items(
                count = discoverFeed.take(15).size,
                key = { "discover-" + discoverFeed.take(15)[it].id }
            ) { index ->
                DiscoverTrackCard(
                    tracks = discoverFeed.take(15),
                    index = index,
                    fullQueue = discoverFeed
                )
            }
        }
    }

    // Bottom sheet for the selected artist
    if (selectedArtist != null) {
        // selectedArtist is a delegated property, so Kotlin cannot smart-cast it after the null
        // check; the check just above makes the assertion hold for this pass. Copying it to a
        // local gives the whole sheet body one value.
        val artist = selectedArtist!!
        // skipPartiallyExpanded opens the sheet straight to full height, matching the fillMaxSize
        // list inside it.
        val sheetState = androidx.compose.material3.rememberModalBottomSheetState(skipPartiallyExpanded = true)
        // A swipe down or a tap on the scrim calls dismissArtistModal. The sheet stays in
        // composition for as long as selectedArtist stays non-null, so closing it depends on what
        // that call does to the model's state.
        ModalBottomSheet(
            onDismissRequest = { model.dismissArtistModal() },
            sheetState = sheetState,
            containerColor = PureOled,
            scrimColor = PureOled.copy(alpha = 0.85f)
        ) {
            // The sheet has its own lazy list, so a long artist track list scrolls inside the
            // sheet rather than moving the home list behind it.
            androidx.compose.foundation.lazy.LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 16.dp),
                contentPadding = androidx.compose.foundation.layout.PaddingValues(top = 16.dp, bottom = 40.dp)
            ) {
                item {
                    // Close button at the top end
                    androidx.compose.foundation.layout.Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = androidx.compose.foundation.layout.Arrangement.End,
                        verticalAlignment = Alignment.Top
                    ) {
                        // Gives the same dismissal path as a swipe or a scrim tap, for users who
                        // do not drag the sheet.
                        IconButton(onClick = { model.dismissArtistModal() }) {
                            Icon(
                                imageVector = Icons.Default.Close,
                                contentDescription = "Close",
                                tint = TextMain
                            )
                        }
                    }

                    // Artist Hero Details
                    androidx.compose.foundation.layout.Column(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // Coil loads the avatar URL asynchronously; the BorderSubtle background
                        // fills the clipped circle while it loads or if the load fails.
                        AsyncImage(
                            model = artist.avatarUrl,
                            contentDescription = artist.name,
                            contentScale = androidx.compose.ui.layout.ContentScale.Crop,
                            modifier = Modifier
                                .size(110.dp)
                                .clip(androidx.compose.foundation.shape.CircleShape)
                                .background(BorderSubtle)
                        )
                        Spacer(modifier = Modifier.height(12.dp))
                        Text(
                            text = artist.name,
                            color = TextMain,
                            fontSize = 24.sp,
                            fontWeight = FontWeight.Bold
                        )
                        // This subtitle is a fixed literal, not taken from the strings object, so
                        // it does not change with the app language.
                        Text(
                            text = "Estación de artista • Éxitos populares",
                            color = TextMuted,
                            fontSize = 13.sp,
                            modifier = Modifier.padding(top = 4.dp, bottom = 16.dp)
                        )
                        
                        // Play the artist's tracks
                        if (fetchedArtistTracks.isNotEmpty()) {
                            // Playback starts before the sheet is dismissed, and the artist's
                            // whole fetched list becomes the queue, beginning at its first track.
                            Button(
                                onClick = {
                                    PlayerController.playTrack(fetchedArtistTracks[0], fetchedArtistTracks)
                                    model.dismissArtistModal()
                                },
                                colors = ButtonDefaults.buttonColors(containerColor = AccentSpotify),
                                shape = androidx.compose.foundation.shape.RoundedCornerShape(24.dp),
                                modifier = Modifier.padding(bottom = 20.dp)
                            ) {
                                Text("Play Top Hits", color = PureOled, fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                }

                // While fetching, a single spinner item replaces the track rows. If the fetch ends
                // with an empty list, neither rows nor the play button appear, and only the header
                // remains.
                if (isFetchingArtist) {
                    item {
                        Box(modifier = Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) {
                            androidx.compose.material3.CircularProgressIndicator(color = AccentSpotify)
                        }
                    }
                } else {
                    // Rows are keyed by track id, so the fetched list must not contain duplicate
                    // ids; the model is passed down so each row can act on it directly.
                    items(
                        count = fetchedArtistTracks.size,
                        key = { fetchedArtistTracks[it].id }
                    ) { index ->
                        ArtistTrackCard(
                            tracks = fetchedArtistTracks,
                            index = index,
                            model = model
                        )
                    }
                }
            }
        }
    }
}
