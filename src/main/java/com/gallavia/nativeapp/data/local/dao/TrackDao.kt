/*
 * Room DAO for the tracks table. It offers Flow queries that emit again after any write to tracks,
 * suspend snapshots of the same lists, lookups by id, two insert modes with different conflict
 * handling, and single-purpose UPDATEs for offline files, favourites, play counts and ordering.
 * Every list is ordered by addedAt, newest first, so rewriting addedAt is how a track moves within
 * them.
 */
package com.gallavia.nativeapp.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.gallavia.nativeapp.data.local.entity.TrackEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface TrackDao {
    /**
     * Emits the whole list again after each change to tracks, newest addedAt first.
     */
    @Query("SELECT * FROM tracks ORDER BY addedAt DESC")
    fun getAllTracksFlow(): Flow<List<TrackEntity>>

    /**
     * A single snapshot in the same order, without watching for changes.
     */
    @Query("SELECT * FROM tracks ORDER BY addedAt DESC")
    suspend fun getAllTracksList(): List<TrackEntity>

    /**
     * Only rows with isOffline = 1: markAsOffline sets that flag, and removeOfflineStatus and
     * clearAllOfflineStatus reset it.
     */
    @Query("SELECT * FROM tracks WHERE isOffline = 1 ORDER BY addedAt DESC")
    fun getOfflineTracksFlow(): Flow<List<TrackEntity>>

    @Query("SELECT * FROM tracks WHERE isOffline = 1 ORDER BY addedAt DESC")
    suspend fun getOfflineTracksList(): List<TrackEntity>

    /**
     * Favourites newest first; ReorderFavoriteTracksAction orders them by rewriting addedAt.
     */
    @Query("SELECT * FROM tracks WHERE isFavorite = 1 ORDER BY addedAt DESC")
    fun getFavoriteTracksFlow(): Flow<List<TrackEntity>>

    /**
     * Null when no track has this id.
     */
    @Query("SELECT * FROM tracks WHERE id = :id LIMIT 1")
    suspend fun getTrackById(id: String): TrackEntity?

    @Query("SELECT * FROM tracks WHERE id = :id LIMIT 1")
    fun getTrackByIdSync(id: String): TrackEntity?

    /**
     * Replaces a row with the same id in full.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertTrack(track: TrackEntity)

    /**
     * Rows whose id is already stored are skipped, so they keep their offline, favourite and
     * play-count state.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertTracks(tracks: List<TrackEntity>)

    /**
     * Sets the flag, file path and size together, and writes the cover path even when it is null.
     * Favourite, play count and addedAt stay as they were.
     */
    @Query("UPDATE tracks SET isOffline = 1, filePath = :filePath, fileSizeBytes = :sizeBytes, localArtworkPath = :localArtworkPath WHERE id = :id")
    suspend fun markAsOffline(id: String, filePath: String, sizeBytes: Long, localArtworkPath: String?)

    /**
     * Keeps localArtworkPath, which clearAllOfflineStatus also clears.
     */
    @Query("UPDATE tracks SET isOffline = 0, filePath = NULL, fileSizeBytes = 0 WHERE id = :id")
    suspend fun removeOfflineStatus(id: String)

    /**
     * Used after every downloaded file and cover is deleted.
     */
    @Query("UPDATE tracks SET isOffline = 0, filePath = NULL, fileSizeBytes = 0, localArtworkPath = NULL")
    suspend fun clearAllOfflineStatus()

    @Query("UPDATE tracks SET isFavorite = :isFavorite WHERE id = :id")
    suspend fun setFavorite(id: String, isFavorite: Boolean)

    /**
     * The count is read and raised in one SQL statement, so no stale value is written back.
     */
    @Query("UPDATE tracks SET playCount = playCount + 1 WHERE id = :id")
    suspend fun incrementPlayCount(id: String)

    /**
     * A new addedAt moves the track in every list here that sorts by addedAt, not only among the
     * favourites.
     */
    @Query("UPDATE tracks SET addedAt = :addedAt WHERE id = :id")
    suspend fun updateTrackAddedAt(id: String, addedAt: Long)

    /**
     * Touches only the tracks table. An unknown id deletes nothing.
     */
    @Query("DELETE FROM tracks WHERE id = :id")
    suspend fun deleteTrackById(id: String)
}
