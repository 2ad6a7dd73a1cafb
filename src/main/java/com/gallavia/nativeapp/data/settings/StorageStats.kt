/*
 * Holds an immutable storage snapshot whose total adds up the three byte fields, with a helper
 * that shows a byte count in the largest unit that fits.
 */
package com.gallavia.nativeapp.data.settings

data class StorageStats(
    val musicSizeBytes: Long = 0L,
    val coversSizeBytes: Long = 0L,
    val cacheSizeBytes: Long = 0L,
    val downloadedSongsCount: Int = 0
) {
    val totalSizeBytes get() = musicSizeBytes + coversSizeBytes + cacheSizeBytes

    fun formatBytes(bytes: Long): String {
        // Zero or negative counts show as "0 MB".
        if (bytes <= 0) return "0 MB"
        val kb = bytes.toDouble() / 1024.0
        val mb = kb / 1024.0
        val gb = mb / 1024.0

        // For example, 1572864 bytes gives 1.5 MB and shows as "1.5 MB", while 512000 bytes gives
        // 500 KB and shows as "500 KB".
        return when {
            gb >= 1.0 -> String.format("%.2f GB", gb)
            mb >= 1.0 -> String.format("%.1f MB", mb)
            else -> String.format("%.0f KB", kb)
        }
    }
}
