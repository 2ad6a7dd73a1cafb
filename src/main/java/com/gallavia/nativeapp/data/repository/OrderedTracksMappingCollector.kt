/*
 * Wraps a downstream collector so that each emitted list of track entities is converted element by
 * element, keeping its order, and forwarded as a list of tracks.
 */
package com.gallavia.nativeapp.data.repository

import com.gallavia.nativeapp.data.local.entity.TrackEntity
import com.gallavia.nativeapp.model.Track

import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow collector that maps TrackEntity list to Track list.
 */
public class OrderedTracksMappingCollector(
    private val collector: FlowCollector<List<Track>>,
) : FlowCollector<List<TrackEntity>> {
    override suspend fun emit(value: List<TrackEntity>) {
        collector.emit(value.map { it.toTrack() })
    }
}
