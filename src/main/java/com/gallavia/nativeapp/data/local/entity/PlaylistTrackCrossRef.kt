/*
 * Room join table linking playlists to tracks. The composite primary key lets a track appear at
 * most once per playlist. Deleting a playlist removes its rows by cascade, but the track link has
 * no delete action, so a track still listed in a playlist cannot be deleted until its rows here
 * are removed.
 */
package com.gallavia.nativeapp.data.local.entity

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index

/**
 * One entry of a playlist. Entries are read in orderIndex order, then by addedAt.
 */
@Entity(
    tableName = "playlist_tracks",
    primaryKeys = ["playlistId", "trackId"],
    foreignKeys = [
        ForeignKey(entity = PlaylistEntity::class, parentColumns = ["id"], childColumns = ["playlistId"], onDelete = ForeignKey.CASCADE),
        ForeignKey(entity = TrackEntity::class, parentColumns = ["id"], childColumns = ["trackId"])
    ],
    indices = [Index("playlistId"), Index("trackId")]
)
data class PlaylistTrackCrossRef(
    val playlistId: String,
    val trackId: String,
    val addedAt: Long = System.currentTimeMillis(),
    val orderIndex: Int
)
