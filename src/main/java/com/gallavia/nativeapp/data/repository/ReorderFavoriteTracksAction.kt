package com.gallavia.nativeapp.data.repository

/**
 * Reorders the favorite tracks of [PrismRepository] by rewriting their addedAt.
 */
internal class ReorderFavoriteTracksAction(
    private val trackIdsInOrder: List<String>,
    private val repository: PrismRepository,
) {
    suspend fun execute() {
        // Re-write addedAt with descending timestamps: the LAST id in
        // the list gets the oldest timestamp and the FIRST id gets the newest.
        val base = System.currentTimeMillis()
        // An empty list writes nothing. Ids not in the list keep their old addedAt.
        trackIdsInOrder.forEachIndexed { index, trackId ->
            // Step of 1000 ms per position
            val newAddedAt = base - (index * 1000L)
            repository.trackDao.updateTrackAddedAt(trackId, newAddedAt)
        }
    }
}
