/*
 * Room table of playlists keyed by a string id; only id and name are required, the remaining
 * columns have defaults.
 */
package com.gallavia.nativeapp.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "playlists")
data class PlaylistEntity(
    @PrimaryKey val id: String,
    val name: String,
    val description: String = "",
    val isCurated: Boolean = false,
    val autoDownload: Boolean = false,
    val coverUrl: String? = null,
    val createdAt: Long = System.currentTimeMillis()
)
