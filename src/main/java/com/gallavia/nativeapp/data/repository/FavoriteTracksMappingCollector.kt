/*
 * Lets a collector of tracks receive the lists of track entities that FavoriteTracksMappingFlow
 * passes to it.
 */
package com.gallavia.nativeapp.data.repository

import com.gallavia.nativeapp.data.local.entity.TrackEntity
import com.gallavia.nativeapp.model.Track

import kotlinx.coroutines.flow.FlowCollector

class FavoriteTracksMappingCollector(private val downstream: FlowCollector<List<Track>>) : FlowCollector<List<TrackEntity>> {

    override suspend fun emit(value: List<TrackEntity>) {
        // Each element is converted with toTrack() in order, and an empty list stays empty.
        downstream.emit(value.map { it.toTrack() })
    }
}
