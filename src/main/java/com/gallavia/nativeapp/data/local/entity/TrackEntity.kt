/*
 * Room row for one library song, with conversion to and from the app's Track model. toTrack and
 * fromTrack carry the fields the two types share and rename isOffline to isDownloaded on the way.
 * The bookkeeping columns (fileSizeBytes, addedAt, playCount, lastPlayedAt) have no Track
 * counterpart, so only the entity holds them.
 */
package com.gallavia.nativeapp.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import com.gallavia.nativeapp.model.Track

/**
 * A song in the local library. isOffline marks a downloaded file at filePath; the Track model
 * calls the same state isDownloaded.
 */
@Entity(
    tableName = "tracks",
    indices = [Index("artist"), Index("isOffline"), Index("isFavorite"), Index("addedAt")]
)
data class TrackEntity(
    @PrimaryKey val id: String,
    val title: String,
    val artist: String,
    val album: String = "",
    val durationSeconds: Long = 0,
    val artworkUrl: String = "",
    val localArtworkPath: String? = null,
    val streamUrl: String = "",
    val filePath: String? = null,
    val isOffline: Boolean = false,
    val isFavorite: Boolean = false,
    val fileSizeBytes: Long = 0,
    val addedAt: Long = System.currentTimeMillis(),
    val playCount: Int = 0,
    val lastPlayedAt: Long? = null
) {
    fun toTrack(): Track = Track(
        id = id,
        title = title,
        artist = artist,
        album = album,
        durationSeconds = durationSeconds,
        artworkUrl = artworkUrl,
        streamUrl = streamUrl,
        filePath = filePath,
        localArtworkPath = localArtworkPath,
        isDownloaded = isOffline,
        isFavorite = isFavorite
    )

    companion object {
        // Track has no bookkeeping fields, so the result always has fileSizeBytes 0, playCount 0,
        // lastPlayedAt null and addedAt set to now. Writing it over an existing row with the same
        // id replaces those stored values.
        fun fromTrack(track: Track): TrackEntity = TrackEntity(
            id = track.id,
            title = track.title,
            artist = track.artist,
            album = track.album,
            durationSeconds = track.durationSeconds,
            artworkUrl = track.artworkUrl,
            localArtworkPath = track.localArtworkPath,
            streamUrl = track.streamUrl,
            filePath = track.filePath,
            isOffline = track.isDownloaded,
            isFavorite = track.isFavorite
        )
    }
}
