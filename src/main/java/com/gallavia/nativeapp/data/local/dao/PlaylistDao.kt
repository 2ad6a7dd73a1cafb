/*
 * Room DAO over playlists and playlist_tracks, the table linking a playlist to its tracks with an
 * orderIndex and an addedAt time. Playlist lists come newest createdAt first. Most reads exist
 * both as a Flow, which emits again after writes to the tables it reads, and as a suspend
 * snapshot. Inside a playlist, tracks are ordered by orderIndex, with addedAt breaking ties, and
 * that order changes only through updateTrackOrder rewriting single rows.
 */
package com.gallavia.nativeapp.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import com.gallavia.nativeapp.data.local.entity.PlaylistEntity
import com.gallavia.nativeapp.data.local.entity.PlaylistTrackCrossRef
import com.gallavia.nativeapp.data.local.entity.TrackEntity
import com.gallavia.nativeapp.data.local.relation.PlaylistWithTracks
import kotlinx.coroutines.flow.Flow

@Dao
interface PlaylistDao {
    /**
     * A playlist clashing on a key is deleted and the new row inserted, so every column takes the
     * passed values.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertPlaylist(playlist: PlaylistEntity)

    /**
     * Adding a link that clashes on a key replaces the stored row, giving it the new orderIndex
     * and addedAt instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun addTrackToPlaylist(crossRef: PlaylistTrackCrossRef)

    @Query("SELECT * FROM playlists ORDER BY createdAt DESC")
    fun getAllPlaylistsFlow(): Flow<List<PlaylistEntity>>

    @Query("SELECT * FROM playlists ORDER BY createdAt DESC")
    suspend fun getAllPlaylistsList(): List<PlaylistEntity>

    @Query("SELECT * FROM playlist_tracks WHERE playlistId = :playlistId ORDER BY orderIndex ASC")
    suspend fun getTracksForPlaylistCrossRefs(playlistId: String): List<PlaylistTrackCrossRef>

    @Transaction
    @Query("SELECT * FROM playlists ORDER BY createdAt DESC")
    fun getAllPlaylistsWithTracksFlow(): Flow<List<PlaylistWithTracks>>

    @Transaction
    @Query("SELECT * FROM playlists WHERE id = :id LIMIT 1")
    fun getPlaylistWithTracksFlow(id: String): Flow<PlaylistWithTracks?>

    @Transaction
    @Query("SELECT * FROM playlists WHERE id = :id LIMIT 1")
    suspend fun getPlaylistWithTracks(id: String): PlaylistWithTracks?

    @Query("SELECT * FROM playlists WHERE id = :id LIMIT 1")
    suspend fun getPlaylistById(id: String): PlaylistEntity?

    @Query("SELECT MAX(orderIndex) FROM playlist_tracks WHERE playlistId = :playlistId")
    suspend fun getMaxOrderIndex(playlistId: String): Int?

    @Query("""
        SELECT tracks.* FROM tracks 
        INNER JOIN playlist_tracks ON tracks.id = playlist_tracks.trackId 
        WHERE playlist_tracks.playlistId = :playlistId 
        ORDER BY playlist_tracks.orderIndex ASC, playlist_tracks.addedAt ASC
    """)
    /**
     * The INNER JOIN drops links whose track row no longer exists. Two links with the same
     * orderIndex are ordered by addedAt, oldest first.
     */
    fun getOrderedTracksForPlaylistFlow(playlistId: String): Flow<List<TrackEntity>>

    @Query("""
        SELECT tracks.* FROM tracks 
        INNER JOIN playlist_tracks ON tracks.id = playlist_tracks.trackId 
        WHERE playlist_tracks.playlistId = :playlistId 
        ORDER BY playlist_tracks.orderIndex ASC, playlist_tracks.addedAt ASC
    """)
    /**
     * One-shot snapshot in the same order as the Flow form, without watching for later changes.
     */
    suspend fun getOrderedTracksForPlaylist(playlistId: String): List<TrackEntity>

    @Query("DELETE FROM playlists WHERE id = :playlistId")
    suspend fun deletePlaylistById(playlistId: String)

    /**
     * Deletes only this one pair; if the track is not in the playlist, nothing changes.
     */
    @Query("DELETE FROM playlist_tracks WHERE playlistId = :playlistId AND trackId = :trackId")
    suspend fun removeTrackFromPlaylist(playlistId: String, trackId: String)

    @Query("DELETE FROM playlist_tracks WHERE trackId = :trackId")
    suspend fun removeTrackFromAllPlaylists(trackId: String)

    /**
     * Rewrites a single row while the other tracks keep their indices. Moving a track therefore
     * means updating every row whose place changed; otherwise two rows can share an index and
     * addedAt decides their order.
     */
    @Query("UPDATE playlist_tracks SET orderIndex = :newIndex WHERE playlistId = :playlistId AND trackId = :trackId")
    suspend fun updateTrackOrder(playlistId: String, trackId: String, newIndex: Int)

    /**
     * Only the two fixed ids are removed; playlists with any other id are kept.
     */
    @Query("DELETE FROM playlists WHERE id IN ('pl-hits', 'pl-discover')")
    suspend fun deleteCuratedPlaylists()

    /**
     * Updates nothing when no playlist has this id.
     */
    @Query("UPDATE playlists SET autoDownload = :autoDownload WHERE id = :playlistId")
    suspend fun setAutoDownload(playlistId: String, autoDownload: Boolean)

    @Query("UPDATE playlists SET name = :newName WHERE id = :playlistId")
    suspend fun renamePlaylist(playlistId: String, newName: String)
}
