package com.gallavia.nativeapp.data.settings

import android.content.Context
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object AppLocaleManager {
    private const val PREFS_NAME = "prism_settings"
    private const val KEY_LANG = "app_language"

    /**
     * Spanish is the default until init runs.
     */
    private val _currentLanguage = MutableStateFlow(AppLanguage.SPANISH)
    val currentLanguage: StateFlow<AppLanguage> = _currentLanguage.asStateFlow()

    private val _strings = MutableStateFlow(spanishStrings)
    val strings: StateFlow<AppStrings> = _strings.asStateFlow()

    fun init(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, 0)
        val savedCode = prefs.getString(KEY_LANG, null)
        
        val lang = if (savedCode != null) {
            // Any stored code other than "en" falls back to Spanish.
            if (savedCode == "en") AppLanguage.ENGLISH else AppLanguage.SPANISH
        } else {
            // Detect device language
            val deviceLang = Locale.getDefault().language.lowercase()
            if (deviceLang.startsWith("es")) AppLanguage.SPANISH else AppLanguage.ENGLISH
        }
        // Not persisted, so a language detected from the device is re-detected on every launch
        // until setLanguage stores an explicit choice.
        applyLanguage(context, lang, saveToPrefs = false)
    }

    fun setLanguage(context: Context, language: AppLanguage) {
        applyLanguage(context, language, saveToPrefs = true)
    }

    private fun applyLanguage(context: Context, language: AppLanguage, saveToPrefs: Boolean) {
        _currentLanguage.value = language
        // The catalog is switched together with the language so that collectors of either flow
        // stay consistent.
        _strings.value = if (language == AppLanguage.ENGLISH) englishStrings else spanishStrings
        
        if (saveToPrefs) {
            val prefs = context.getSharedPreferences(PREFS_NAME, 0)
            prefs.edit().putString(KEY_LANG, language.code).apply()
        }
    }

    fun isSpanish() = _currentLanguage.value == AppLanguage.SPANISH
    val isSpanish: Boolean @JvmName("isSpanishValue") get() = isSpanish()
}
