package com.gallavia.nativeapp.data.repository

import com.gallavia.nativeapp.data.local.entity.TrackEntity
import com.gallavia.nativeapp.model.Track

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow that maps each emitted List<TrackEntity> of the source to a List<Track>.
 */
public class OrderedTracksMappingFlow(
    private val source: Flow<List<TrackEntity>>,
) : Flow<List<Track>> {
    /**
     * Each collect starts a fresh collection of source; nothing is cached between collectors.
     */
    override suspend fun collect(collector: FlowCollector<List<Track>>) {
        source.collect(OrderedTracksMappingCollector(collector))
    }
}
