/*
 * Declares the Room database holding tracks, playlists, their membership rows and taste actions.
 * It hands out one process-wide instance whose three DAOs the rest of the data layer calls.
 */
package com.gallavia.nativeapp.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.gallavia.nativeapp.data.local.dao.PlaylistDao
import com.gallavia.nativeapp.data.local.dao.TasteDao
import com.gallavia.nativeapp.data.local.dao.TrackDao
import com.gallavia.nativeapp.data.local.entity.PlaylistEntity
import com.gallavia.nativeapp.data.local.entity.PlaylistTrackCrossRef
import com.gallavia.nativeapp.data.local.entity.TasteActionEntity
import com.gallavia.nativeapp.data.local.entity.TrackEntity

/**
 * Any change to these entities needs a higher version. With destructive fallback, a device still
 * on an older version loses all stored tracks, playlists and taste actions the next time the
 * database opens.
 */
@Database(
    entities = [TrackEntity::class, PlaylistEntity::class, PlaylistTrackCrossRef::class, TasteActionEntity::class],
    version = 2,
    exportSchema = false
)
abstract class PrismDatabase : RoomDatabase() {
    abstract fun trackDao(): TrackDao
    abstract fun playlistDao(): PlaylistDao
    abstract fun tasteDao(): TasteDao

    companion object {
        /**
         * Volatile makes an instance written inside the lock visible to another thread's unlocked
         * first check.
         */
        @Volatile
        private var INSTANCE: PrismDatabase? = null

        /**
         * One database per process. Room finds PrismDatabase_Impl beside this class. No migrations
         * are written, so an older schema is dropped and created again.
         */
        fun getInstance(context: Context): PrismDatabase = INSTANCE ?: synchronized(this) {
            // Checked again under the lock so that two threads passing the first check together
            // build only one database. The true argument asks Room to drop every table in the
            // file, not only the ones it knows, before recreating the schema.
            INSTANCE ?: Room.databaseBuilder(context.applicationContext, PrismDatabase::class.java, "prism_database")
                .fallbackToDestructiveMigration(true)
                .build()
                .also { INSTANCE = it }
        }
    }
}
