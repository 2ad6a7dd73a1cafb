package com.gallavia.nativeapp.data.settings

/**
 * code is the value persisted by AppLocaleManager.
 */
enum class AppLanguage(val code: String, val displayName: String) {
    SPANISH("es", "Español"),
    ENGLISH("en", "English")
}
