/*
 * Serializable container for lyrics, either timed lines or plain text, plus raw LRC.
 */
package com.gallavia.nativeapp.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input missing any key.
 */
@Serializable
data class LyricsData(
    val isSynced: Boolean = false,
    val lines: List<LyricLine> = emptyList(),
    val plainLyrics: String = "",
    val rawLrc: String = "",
    val isInstrumental: Boolean = false
)
