package com.gallavia.nativeapp.data.local

import android.content.Context

/**
 * The database for callers that reach it without the repository; the same instance as
 * PrismDatabase.getInstance.
 */
object DatabaseProvider {
    fun getDatabase(context: Context): PrismDatabase = PrismDatabase.getInstance(context)
}
