package com.gallavia.nativeapp.data.local.relation

import androidx.room.Embedded
import androidx.room.Junction
import androidx.room.Relation
import com.gallavia.nativeapp.data.local.entity.PlaylistEntity
import com.gallavia.nativeapp.data.local.entity.PlaylistTrackCrossRef
import com.gallavia.nativeapp.data.local.entity.TrackEntity

/**
 * A playlist with its tracks, in no particular order (see PlaylistDao.getOrderedTracksForPlaylist).
 */
data class PlaylistWithTracks(
    @Embedded val playlist: PlaylistEntity,
    @Relation(
        parentColumn = "id",
        entityColumn = "id",
        associateBy = Junction(PlaylistTrackCrossRef::class, parentColumn = "playlistId", entityColumn = "trackId")
    )
    val tracks: List<TrackEntity>
)
