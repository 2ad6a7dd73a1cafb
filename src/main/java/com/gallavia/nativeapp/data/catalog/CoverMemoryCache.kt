package com.gallavia.nativeapp.data.catalog

import java.util.concurrent.ConcurrentHashMap

/**
 * In-memory album-cover cache; keys are stored lowercased and trimmed.
 */
object CoverMemoryCache {
    private val cache = ConcurrentHashMap<String, String>()

    fun put(key: String, url: String) {
        // Blank keys or URLs are ignored. get trims and lowercases the same way, so lookups ignore
        // case and padding.
        if (key.isNotBlank() && url.isNotBlank())
            cache[key.lowercase().trim()] = url
    }

    fun get(key: String): String? = cache[key.lowercase().trim()]
}
