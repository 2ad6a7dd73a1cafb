package com.gallavia.nativeapp.data.settings

/**
 * Selectable audio quality presets.
 */
enum class AudioQuality(val key: String, val title: String, val bitrate: String) {
    /**
     * Titles are fixed Spanish text and are not taken from AppStrings.
     */
    HIGH("high", "Alta fidelidad", "320 kbps"),
    MEDIUM("medium", "Equilibrada (Recomendado)", "192 kbps"),
    LOW("low", "Ahorro de espacio", "128 kbps")
}
