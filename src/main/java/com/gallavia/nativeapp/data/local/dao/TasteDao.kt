package com.gallavia.nativeapp.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.gallavia.nativeapp.data.local.entity.TasteActionEntity

@Dao
interface TasteDao {
    @Insert
    suspend fun recordAction(action: TasteActionEntity)

    /**
     * Artists ranked by their net count of actions; artists with no positive count are left out.
     */
    @Query("SELECT artist, SUM(CASE WHEN actionType = 'UNLIKE' THEN -1 ELSE 1 END) AS score FROM taste_actions GROUP BY artist HAVING score > 0 ORDER BY score DESC LIMIT :limit")
    suspend fun getTopArtists(limit: Int): List<ArtistAffinity>
}
