/*
 * Holds the explore screen's state as read-only StateFlows backed by private mutable ones: a
 * search query with its song and album results and suggestions, two expand toggles, and a trending
 * list chosen by genre. Typing goes through onQueryChanged, which cancels the pending jobs and
 * starts two debounced coroutines, one for suggestions after 200 ms and one for the paired song
 * and album search after 450 ms. performImmediateSearch and selectSuggestion run the same search
 * without the delay. searchJob and suggestionJob are the shared handles that let each new call
 * cancel the previous one, and trending hits load at construction and on genre change through
 * loadTrends.
 */
package com.gallavia.nativeapp.ui.screens

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.gallavia.nativeapp.data.network.MusicApiService
import com.gallavia.nativeapp.model.Track
import com.gallavia.nativeapp.ui.navigation.FeaturedAlbum
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ExploreViewModel : ViewModel() {

    private val _query = MutableStateFlow("")
    val query: StateFlow<String> = _query.asStateFlow()

    private val _isSearching = MutableStateFlow(false)
    val isSearching: StateFlow<Boolean> = _isSearching.asStateFlow()

    private val _searchResults = MutableStateFlow<List<Track>>(emptyList())
    val searchResults: StateFlow<List<Track>> = _searchResults.asStateFlow()

    private val _searchAlbums = MutableStateFlow<List<FeaturedAlbum>>(emptyList())
    val searchAlbums: StateFlow<List<FeaturedAlbum>> = _searchAlbums.asStateFlow()

    private val _isSongsExpanded = MutableStateFlow(false)
    val isSongsExpanded: StateFlow<Boolean> = _isSongsExpanded.asStateFlow()

    private val _isAlbumsExpanded = MutableStateFlow(false)
    val isAlbumsExpanded: StateFlow<Boolean> = _isAlbumsExpanded.asStateFlow()

    private val _trendingHits = MutableStateFlow<List<Track>>(emptyList())
    val trendingHits: StateFlow<List<Track>> = _trendingHits.asStateFlow()

    private val _activeGenre = MutableStateFlow(ExploreGenre.TOP)
    val activeGenre: StateFlow<ExploreGenre> = _activeGenre.asStateFlow()

    private val _suggestions = MutableStateFlow<List<String>>(emptyList())
    val suggestions: StateFlow<List<String>> = _suggestions.asStateFlow()

    private val _isLoadingTrends = MutableStateFlow(false)
    val isLoadingTrends: StateFlow<Boolean> = _isLoadingTrends.asStateFlow()

    /**
     * Only the latest search and suggestion coroutines are tracked; every search entry point and
     * clearSearch cancel both before replacing or clearing them.
     */
    private var searchJob: Job? = null
    private var suggestionJob: Job? = null

    init {
        // Load initial trends immediately
        loadTrends(ExploreGenre.TOP)
    }

    /**
     * Typing "ab" and then "abc" within 450 ms cancels the "ab" job during its delay, before it
     * sets isSearching, so only "abc" reaches MusicApiService.search.
     */
    fun onQueryChanged(newQuery: String) {
        _query.value = newQuery
        searchJob?.cancel()
        suggestionJob?.cancel()

        // A blank query resets results, suggestions and toggles at once, as clearSearch does,
        // except that query keeps the typed whitespace.
        if (newQuery.isBlank()) {
            _searchResults.value = emptyList()
            _searchAlbums.value = emptyList()
            _suggestions.value = emptyList()
            _isSearching.value = false
            _isSongsExpanded.value = false
            _isAlbumsExpanded.value = false
            return
        }

        suggestionJob = viewModelScope.launch {
            delay(200) // Short debounce for suggestions
            val fetched = MusicApiService.fetchSearchSuggestions(newQuery)
            _suggestions.value = fetched
        }

        searchJob = viewModelScope.launch {
            delay(450) // Debounce 450ms for network search
            _isSearching.value = true
            try {
                // Both requests run concurrently as children of this job, so cancelling searchJob
                // cancels both, and the wait is the slower of the two rather than their sum.
                val songsDeferred = async { MusicApiService.search(newQuery) }
                val albumsDeferred = async { MusicApiService.searchAlbums(newQuery) }

                // If either await throws, the catch clears both lists, even when songs were
                // already set.
                _searchResults.value = songsDeferred.await()
                _searchAlbums.value = albumsDeferred.await()

                // Expansion is reset after each new result set, so a fresh list starts collapsed.
                _isSongsExpanded.value = false
                _isAlbumsExpanded.value = false
            } catch (e: Exception) {
                // A cancelled search (a newer query replaced it) leaves the results to the newer one.
                if (e is CancellationException) throw e
                _searchResults.value = emptyList()
                _searchAlbums.value = emptyList()
            } finally {
                // finally also runs on cancellation, so a replaced job sets isSearching to false;
                // the newer job sets it true again once its own delay ends.
                _isSearching.value = false
            }
        }
    }

    fun toggleSongsExpanded() {
        _isSongsExpanded.value = !_isSongsExpanded.value
    }

    fun toggleAlbumsExpanded() {
        _isAlbumsExpanded.value = !_isAlbumsExpanded.value
    }

    /**
     * Suggestions are cleared here first; performImmediateSearch then cancels a pending suggestion
     * job that could otherwise refill them.
     */
    fun selectSuggestion(suggestion: String) {
        _query.value = suggestion
        _suggestions.value = emptyList()
        performImmediateSearch(suggestion)
    }

    /**
     * Runs the same search as onQueryChanged without the debounce; it does not write query, so
     * callers other than selectSuggestion leave query as it was.
     */
    fun performImmediateSearch(searchQuery: String) {
        searchJob?.cancel()
        suggestionJob?.cancel()
        _suggestions.value = emptyList()

        if (searchQuery.isBlank()) {
            _searchResults.value = emptyList()
            _searchAlbums.value = emptyList()
            _isSearching.value = false
            _isSongsExpanded.value = false
            _isAlbumsExpanded.value = false
            return
        }

        searchJob = viewModelScope.launch {
            _isSearching.value = true
            try {
                val songsDeferred = async { MusicApiService.search(searchQuery) }
                val albumsDeferred = async { MusicApiService.searchAlbums(searchQuery) }

                _searchResults.value = songsDeferred.await()
                _searchAlbums.value = albumsDeferred.await()

                _isSongsExpanded.value = false
                _isAlbumsExpanded.value = false
            } catch (e: Exception) {
                // A cancelled search (a newer query replaced it) leaves the results to the newer one.
                if (e is CancellationException) throw e
                _searchResults.value = emptyList()
                _searchAlbums.value = emptyList()
            } finally {
                _isSearching.value = false
            }
        }
    }

    fun clearSearch() {
        // Pending debounced jobs are cancelled so they cannot refill the cleared state.
        searchJob?.cancel()
        suggestionJob?.cancel()
        _query.value = ""
        _searchResults.value = emptyList()
        _searchAlbums.value = emptyList()
        _suggestions.value = emptyList()
        _isSearching.value = false
        _isSongsExpanded.value = false
        _isAlbumsExpanded.value = false
    }

    fun selectGenre(genre: ExploreGenre) {
        // Reselecting the active genre does nothing while hits are present; with an empty list it
        // loads again.
        if (_activeGenre.value == genre && _trendingHits.value.isNotEmpty()) return
        _activeGenre.value = genre
        loadTrends(genre)
    }

    /**
     * These launches are not kept as jobs or cancelled, so several genre loads can overlap; the
     * active-genre check after the fetch decides which reply is kept.
     */
    private fun loadTrends(genre: ExploreGenre) {
        viewModelScope.launch {
            _isLoadingTrends.value = true
            try {
                val results = MusicApiService.fetchTrendingHits(genre.id)
                // A reply for a genre that is no longer selected is dropped, so an earlier request
                // that finishes last cannot replace the list.
                if (_activeGenre.value != genre) return@launch
                // An empty response falls back to SampleHits, so the trending list is not left
                // blank.
                _trendingHits.value = if (results.isNotEmpty()) results else SampleHits
            } catch (e: Exception) {
                // On failure, existing hits are kept; SampleHits only fill an empty list.
                if (_trendingHits.value.isEmpty()) {
                    _trendingHits.value = SampleHits
                }
            } finally {
                _isLoadingTrends.value = false
            }
        }
    }
}
