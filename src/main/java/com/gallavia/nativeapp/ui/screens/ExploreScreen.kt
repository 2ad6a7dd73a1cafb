/*
 * Builds the Explore tab as one LazyColumn driven by ExploreViewModel's state flows. The query
 * decides the mode. A non-blank query shows a spinner, a no-results line, or the song and album
 * results, each trimmed to a collapsed count until expanded. A blank query shows the curated
 * discovery playlists, the weekly albums and the genre charts. Text edits, suggestion picks, IME
 * search, clearing, genre choice and the expand toggles all go back to the view model, whose flows
 * then recompose this list.
 */
package com.gallavia.nativeapp.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.gallavia.nativeapp.data.catalog.CoverMemoryCache
import com.gallavia.nativeapp.data.catalog.CuratedMediaCatalog
import com.gallavia.nativeapp.data.settings.LocalAppStrings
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

/** Rows a result list shows while collapsed; the "see all" toggle shows the rest. */
private const val COLLAPSED_SONGS = 4
/**
 * Example: eleven songs and three albums show four songs and two albums, each followed by a
 * see-all toggle.
 */
private const val COLLAPSED_ALBUMS = 2

/**
 * The Explore tab: the search field with live suggestions and, while a query is typed, its song
 * and album results; otherwise the discovery playlists, the albums of the week and the charts by
 * genre. Rows are drawn by SearchResultsItem, FeaturedAlbumsItem, TrendingHitsItem and
 * PlaylistCard.
 */
@Composable
fun ExploreScreen(modifier: Modifier = Modifier, model: ExploreViewModel = viewModel()) {
    val strings = LocalAppStrings.current
    // Used to drop focus, and with it the keyboard, after a clear, an IME search or a picked
    // suggestion.
    val focusManager = LocalFocusManager.current
    val query by model.query.collectAsState()
    val isSearching by model.isSearching.collectAsState()
    // Kept as State: the row click actions read the list at tap time for the queue.
    val searchResults = model.searchResults.collectAsState()
    val searchAlbums by model.searchAlbums.collectAsState()
    val isSongsExpanded by model.isSongsExpanded.collectAsState()
    val isAlbumsExpanded by model.isAlbumsExpanded.collectAsState()
    // Also kept as a State and passed to TrendingHitsItem alongside the snapshot list, for the
    // same tap-time read.
    val trendingHits = model.trendingHits.collectAsState()
    val activeGenre by model.activeGenre.collectAsState()
    val suggestions by model.suggestions.collectAsState()
    val isLoadingTrends by model.isLoadingTrends.collectAsState()
    // remember without keys: both catalogue lists are fetched once when the screen enters
    // composition and kept while it stays composed.
    val discoverPlaylists = remember { CuratedMediaCatalog.getDiscoverPlaylists() }
    val weeklyAlbums = remember { CuratedMediaCatalog.getDailyRotatedAlbums() }

    // The horizontal padding sits on the list itself, so every item, the inner rows included, is
    // inset by 16dp. The bottom content padding adds 120dp of scroll room after the last item.
    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .background(PureOled)
            .padding(horizontal = 16.dp),
        contentPadding = PaddingValues(top = 16.dp, bottom = 120.dp)
    ) {
        item {
            Text(
                text = strings.exploreTab,
                color = TextMain,
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold
            )
            // The field shows the view model's query, so each keystroke goes out through
            // onQueryChanged and comes back through the flow. The IME search key runs
            // performImmediateSearch with the current text and then drops focus.
            OutlinedTextField(
                value = query,
                onValueChange = { model.onQueryChanged(it) },
                placeholder = { Text(strings.exploreStaticPlaceholder, color = TextDim) },
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = null, tint = TextMuted) },
                trailingIcon = {
                    if (query.isNotEmpty()) {
                        // The clear button exists only while the query is not empty. It also drops
                        // focus, so the keyboard closes.
                        IconButton(onClick = {
                            model.clearSearch()
                            focusManager.clearFocus()
                        }) {
                            Icon(Icons.Default.Close, contentDescription = "Limpiar", tint = TextMuted)
                        }
                    }
                },
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = {
                    model.performImmediateSearch(query)
                    focusManager.clearFocus()
                }),
                shape = RoundedCornerShape(14.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = TextMain,
                    unfocusedTextColor = TextMain,
                    focusedContainerColor = BgCard,
                    unfocusedContainerColor = BgCard,
                    focusedBorderColor = AccentSpotify,
                    unfocusedBorderColor = BorderSubtle,
                    cursorColor = AccentSpotify
                ),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 12.dp, bottom = 12.dp)
            )
        }

        // Live suggestions; picking one searches it at once.
        if (suggestions.isNotEmpty()) {
            item {
                Text(strings.resultsPopularHeading, color = TextDim, fontSize = 12.sp)
            }
            // Shown whenever the list is non-empty, above either mode and independent of the query
            // check below.
            items(suggestions.size) { index ->
                val suggestion = suggestions[index]
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            // selectSuggestion receives the picked text; clearing focus closes the
                            // keyboard.
                            model.selectSuggestion(suggestion)
                            focusManager.clearFocus()
                        }
                        .padding(vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(Icons.Default.Search, contentDescription = null, tint = TextDim, modifier = Modifier.size(18.dp))
                    Text(
                        text = suggestion,
                        color = TextMain,
                        fontSize = 14.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.padding(start = 12.dp)
                    )
                }
            }
        }

        // Uses isNotBlank, not isNotEmpty. A query of only spaces shows the discovery sections,
        // while the clear button, which checks isNotEmpty, still appears.
        if (query.isNotBlank()) {
            val songs = searchResults.value
            // The spinner comes first, so any earlier results are hidden while a search runs.
            if (isSearching) {
                item {
                    Box(modifier = Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = AccentSpotify)
                    }
                }
            } else if (songs.isEmpty() && searchAlbums.isEmpty()) {
                // Shown only once searching is done with no songs and no albums; the query is
                // quoted after the no-results text.
                item {
                    Text(
                        text = "${strings.searchNoResults} \"$query\"",
                        color = TextMuted,
                        fontSize = 14.sp,
                        modifier = Modifier.padding(vertical = 24.dp)
                    )
                }
            } else {
                item {
                    Text(
                        text = strings.searchResultsTitle,
                        color = TextMain,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.padding(top = 8.dp, bottom = 8.dp)
                    )
                }
                if (songs.isNotEmpty()) {
                    // Example: nine songs show songs 1 to 4 while collapsed, and all nine once
                    // expanded.
                    val shown = if (isSongsExpanded) songs else songs.take(COLLAPSED_SONGS)
                    item { SectionHeading(strings.resultsSongsHeading) }
                    // Keys are track ids, so ids must be unique within the shown list. The
                    // renderer gets the trimmed list plus the full results State for taps.
                    items(
                        count = shown.size,
                        key = SearchResultsKey({ it.id }, shown),
                        contentType = SearchResultsContentType(SearchResultsDefaultContentType(), shown),
                        itemContent = SearchResultsItem(shown, searchResults)
                    )
                    // The toggle compares the full count, not the shown one, so it stays visible
                    // after expanding and can collapse the list again.
                    if (songs.size > COLLAPSED_SONGS) {
                        item {
                            ExpandToggle(
                                text = if (isSongsExpanded) strings.actionCollapse else strings.actionSeeAll,
                                onClick = { model.toggleSongsExpanded() }
                            )
                        }
                    }
                }
                if (searchAlbums.isNotEmpty()) {
                    val shown = if (isAlbumsExpanded) searchAlbums else searchAlbums.take(COLLAPSED_ALBUMS)
                    item { SectionHeading(strings.resultsAlbumsHeading) }
                    // An album without an id is keyed as album-title-artist, so id-less albums
                    // must differ in title or artist to keep keys unique.
                    items(
                        count = shown.size,
                        key = FeaturedAlbumsKey({ it.id ?: "album-${it.title}-${it.artist}" }, shown),
                        contentType = FeaturedAlbumsContentType(FeaturedAlbumsDefaultContentType(), shown),
                        itemContent = FeaturedAlbumsItem(shown)
                    )
                    if (searchAlbums.size > COLLAPSED_ALBUMS) {
                        item {
                            ExpandToggle(
                                text = if (isAlbumsExpanded) strings.actionCollapse else strings.actionSeeAll,
                                onClick = { model.toggleAlbumsExpanded() }
                            )
                        }
                    }
                }
            }
        } else {
            // Discovery playlists
            item {
                SectionTitle(strings.exploreDiscoveryTitle, strings.exploreDiscoverySubtitle)
                LazyRow(
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                    modifier = Modifier.padding(bottom = 24.dp)
                ) {
                    items(discoverPlaylists.size) { index ->
                        PlaylistCard(curated = discoverPlaylists[index], strings = strings)
                    }
                }
            }

            // Albums of the week; the heading opens the whole catalog of featured albums.
            item {
                // Only this heading gets onSeeMore. The SeeMoreData carries the whole featured
                // catalogue, read when the heading is tapped, not the weekly rotation shown below
                // it.
                SectionTitle(
                    title = strings.exploreAlbumsTitle,
                    subtitle = strings.exploreAlbumsSubtitle,
                    onSeeMore = {
                        NavManager.openSeeMore(
                            SeeMoreData(
                                title = strings.exploreAlbumsTitle,
                                subtitle = strings.exploreAlbumsSubtitle,
                                type = SeeMoreType.ALBUMS,
                                albums = CuratedMediaCatalog.getAllFeaturedAlbums()
                            )
                        )
                    }
                )
                LazyRow(
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                    modifier = Modifier.padding(bottom = 24.dp)
                ) {
                    items(weeklyAlbums.size) { index ->
                        val album = weeklyAlbums[index]
                        // A cover cached by an earlier detail page wins over the catalog's own.
                        val cover = CoverMemoryCache.get(album.title) ?: album.coverUrl
                        // The click handler is remembered per album and cover, so a new one is
                        // built only when the cached cover changes. openResolvedAlbum receives the
                        // cover actually on screen.
                        Column(
                            modifier = Modifier
                                .width(140.dp)
                                .clickable(onClick = remember(album, cover) { openResolvedAlbum(album, cover) })
                        ) {
                            AsyncImage(
                                model = cover,
                                contentDescription = album.title,
                                contentScale = ContentScale.Crop,
                                modifier = Modifier
                                    .size(140.dp)
                                    .clip(RoundedCornerShape(14.dp))
                                    .background(BorderSubtle)
                            )
                            Text(
                                text = album.title,
                                color = TextMain,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Bold,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                modifier = Modifier.padding(top = 8.dp)
                            )
                            Text(
                                text = album.artist,
                                color = TextMuted,
                                fontSize = 12.sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                    }
                }
            }

            // Charts by genre
            item {
                SectionTitle(strings.exploreChartsTitle, strings.exploreChartsSubtitle)
                LazyRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    modifier = Modifier.padding(bottom = 16.dp)
                ) {
                    // One chip for each ExploreGenre entry, in declaration order; a chip is
                    // selected when its genre equals activeGenre.
                    items(ExploreGenre.entries.size) { index ->
                        val genre = ExploreGenre.entries[index]
                        val selected = genre == activeGenre
                        // Looks like FilterPill, but with a fully round 50 percent corner and
                        // slightly larger text. A tap calls selectGenre.
                        Text(
                            text = genre.title,
                            color = if (selected) PureOled else TextMain,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold,
                            modifier = Modifier
                                .clip(RoundedCornerShape(50))
                                .background(if (selected) AccentSpotify else BgCard)
                                .clickable { model.selectGenre(genre) }
                                .padding(horizontal = 14.dp, vertical = 8.dp)
                        )
                    }
                }
            }
            // Read at composition for the count and keys; TrendingHitsItem also gets the State
            // itself for taps.
            val hits = trendingHits.value
            // The spinner shows only while loading with nothing to show yet. If hits are present
            // during a load, they stay on screen.
            if (isLoadingTrends && hits.isEmpty()) {
                item {
                    Box(modifier = Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = AccentSpotify)
                    }
                }
            } else {
                items(
                    count = hits.size,
                    key = TrendingHitsKey({ it.id }, hits),
                    contentType = TrendingHitsContentType(TrendingHitsDefaultContentType(), hits),
                    itemContent = TrendingHitsItem(hits, trendingHits)
                )
            }
        }
    }
}

/**
 * Title row plus subtitle. With onSeeMore the whole row becomes clickable and a chevron appears;
 * without it, there is neither.
 */
@Composable
private fun SectionTitle(title: String, subtitle: String, onSeeMore: (() -> Unit)? = null) {
    Row(
        modifier = if (onSeeMore != null) Modifier.fillMaxWidth().clickable(onClick = onSeeMore) else Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(text = title, color = TextMain, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        if (onSeeMore != null) {
            Icon(Icons.Default.ChevronRight, contentDescription = null, tint = TextDim, modifier = Modifier.size(20.dp))
        }
    }
    Text(
        text = subtitle,
        color = TextDim,
        fontSize = 12.sp,
        modifier = Modifier.padding(top = 2.dp, bottom = 12.dp)
    )
}

/**
 * Muted heading placed above each result group, songs and albums, inside the search results.
 */
@Composable
private fun SectionHeading(text: String) {
    Text(
        text = text,
        color = TextMuted,
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(top = 8.dp, bottom = 8.dp)
    )
}

/**
 * Accent-coloured text used for the see-all and collapse toggles; the vertical padding enlarges
 * its tap area.
 */
@Composable
private fun ExpandToggle(text: String, onClick: () -> Unit) {
    Text(
        text = text,
        color = AccentSpotify,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier
            .clickable(onClick = onClick)
            .padding(vertical = 8.dp)
    )
}
