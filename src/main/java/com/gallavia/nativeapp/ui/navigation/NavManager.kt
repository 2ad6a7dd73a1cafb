/*
 * Holds which detail screen and which see-more list are open, as two independent nullable state
 * flows. Callers set or clear each one, and observers collect the read-only views.
 */
package com.gallavia.nativeapp.ui.navigation

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

object NavManager {
    /**
     * A null value means no detail screen is open.
     */
    private val _activeDetail = MutableStateFlow<DetailScreenData?>(null)
    val activeDetail = _activeDetail.asStateFlow()
    
    private val _activeSeeMore = MutableStateFlow<SeeMoreData?>(null)
    val activeSeeMore = _activeSeeMore.asStateFlow()

    fun openDetail(detail: DetailScreenData) {
        _activeDetail.value = detail
    }

    fun closeDetail() {
        _activeDetail.value = null
    }

    fun openSeeMore(seeMore: SeeMoreData) {
        _activeSeeMore.value = seeMore
    }

    fun closeSeeMore() {
        _activeSeeMore.value = null
    }
}
