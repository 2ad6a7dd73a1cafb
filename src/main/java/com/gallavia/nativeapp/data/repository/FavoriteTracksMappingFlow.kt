/*
 * Turns a flow of track entity lists into a flow of track lists by routing each emission through
 * FavoriteTracksMappingCollector.
 */
package com.gallavia.nativeapp.data.repository

import com.gallavia.nativeapp.data.local.entity.TrackEntity
import com.gallavia.nativeapp.model.Track

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class FavoriteTracksMappingFlow(private val upstream: Flow<List<TrackEntity>>) : Flow<List<Track>> {

    override suspend fun collect(collector: FlowCollector<List<Track>>) {
        // The flow is cold, so every collect subscribes upstream again with a new adapter around
        // the given collector.
        upstream.collect(FavoriteTracksMappingCollector(collector))
    }
}
