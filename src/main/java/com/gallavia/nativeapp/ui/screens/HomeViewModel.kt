package com.gallavia.nativeapp.ui.screens

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.gallavia.nativeapp.data.network.MusicApiService
import com.gallavia.nativeapp.model.Track
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class HomeViewModel : ViewModel() {

    /**
     * Built synchronously at construction; any failure falls back to SampleArtists, so the flow
     * always starts with a list.
     */
    private val _recommendedArtists = MutableStateFlow(
        try {
            com.gallavia.nativeapp.data.taste.TasteEngine.getInitialRecommendedArtists(
                com.gallavia.nativeapp.PrismApplication.instance
            )
        } catch (e: Exception) {
            SampleArtists
        }
    )
    val recommendedArtists: StateFlow<List<ArtistItem>> = _recommendedArtists.asStateFlow()

    /**
     * Starts with SampleHits so the mix has content before the first fetch completes.
     */
    private val _dailyMix = MutableStateFlow<List<Track>>(SampleHits)
    val dailyMix: StateFlow<List<Track>> = _dailyMix.asStateFlow()

    private val _discoverTracks = MutableStateFlow<List<Track>>(emptyList())
    val discoverTracks: StateFlow<List<Track>> = _discoverTracks.asStateFlow()

    private val _isLoading = MutableStateFlow(true)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    // Selected artist for modal
    private val _selectedArtist = MutableStateFlow<ArtistItem?>(null)
    val selectedArtist: StateFlow<ArtistItem?> = _selectedArtist.asStateFlow()

    private val _artistTracks = MutableStateFlow<List<Track>>(emptyList())
    val artistTracks: StateFlow<List<Track>> = _artistTracks.asStateFlow()

    private val _isLoadingArtistTracks = MutableStateFlow(false)
    val isLoadingArtistTracks: StateFlow<Boolean> = _isLoadingArtistTracks.asStateFlow()

    init {
        loadHomeData()
    }

    fun loadHomeData() {
        viewModelScope.launch {
            _isLoading.value = true
            // The three fetches run one after another, so an exception in one skips the later ones
            // while values already assigned stay.
            try {
                val freshArtists = com.gallavia.nativeapp.data.taste.TasteEngine.getRecommendedArtists(12)
                // An empty result keeps the list already shown instead of blanking it.
                if (freshArtists.isNotEmpty() && freshArtists != _recommendedArtists.value) {
                    _recommendedArtists.value = freshArtists
                }
                
                // Trigger Daily Mix fetch
                val freshMix = com.gallavia.nativeapp.data.taste.TasteEngine.getDailyMix()
                if (freshMix.isNotEmpty()) {
                    _dailyMix.value = freshMix
                }

                // Trigger Discover fetch
                val freshDiscover = com.gallavia.nativeapp.data.taste.TasteEngine.getDiscoverFreshTracks()
                if (freshDiscover.isNotEmpty()) {
                    _discoverTracks.value = freshDiscover
                }
            } catch (e: Exception) {
                // Silently degrade: keep the values already set
            } finally {
                // Runs on success and failure alike, so the loading flag never stays set.
                _isLoading.value = false
            }
        }
    }

    fun selectArtist(artist: ArtistItem) {
        _selectedArtist.value = artist
        // Cleared before the search starts, so the previous artist's tracks are not shown under
        // the new selection.
        _artistTracks.value = emptyList()
        _isLoadingArtistTracks.value = true
        viewModelScope.launch {
            try {
                val results = MusicApiService.search(artist.name)
                // Only the artist still selected takes the result and ends the loading, so a
                // search that finishes after another selection or a dismiss changes nothing.
                if (_selectedArtist.value == artist) _artistTracks.value = results
            } catch (_: Exception) {
            } finally {
                if (_selectedArtist.value == artist) _isLoadingArtistTracks.value = false
            }
        }
    }

    fun dismissArtistModal() {
        _selectedArtist.value = null
        _artistTracks.value = emptyList()
    }
}
