/*
 * Turns a flow of track entity lists into a flow of track lists by routing each emission through
 * AllTracksMappingCollector.
 */
package com.gallavia.nativeapp.data.repository

import com.gallavia.nativeapp.data.local.entity.TrackEntity
import com.gallavia.nativeapp.model.Track

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AllTracksMappingFlow(private val upstream: Flow<List<TrackEntity>>) : Flow<List<Track>> {

    override suspend fun collect(collector: FlowCollector<List<Track>>) {
        // Each collect call starts a fresh upstream collection with a new adapter, and no state is
        // kept between calls.
        upstream.collect(AllTracksMappingCollector(collector))
    }
}
