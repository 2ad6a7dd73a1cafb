package com.gallavia.nativeapp.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * One listening signal for the taste engine: PLAY, LIKE, UNLIKE, DOWNLOAD or PLAYLIST_ADD.
 */
@Entity(tableName = "taste_actions", indices = [Index("artist"), Index("timestamp")])
data class TasteActionEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val trackId: String,
    val artist: String,
    val title: String,
    val actionType: String,
    val timestamp: Long = System.currentTimeMillis()
)
