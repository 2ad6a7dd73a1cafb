package com.gallavia.nativeapp.model

import kotlinx.serialization.Serializable

/**
 * One timed line of synced lyrics: the time it starts at, in milliseconds, and its text.
 */
@Serializable
data class LyricLine(
    val timeMs: Long,
    val text: String
)
