/*
 * Fixed palette for the app's dark theme, read by its color scheme and system bars.
 */
package com.gallavia.nativeapp.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * All values here use alpha FF, so each color is fully opaque.
 */
val PureOled = Color(0xFF000000)
val BgPrimary = Color(0xFF000000)
val BgSecondary = Color(0xFF0D1017)
val BgCard = Color(0xFF151821)
val BgElevated = Color(0xFF1B1F2B)
val BorderSubtle = Color(0xFF232836)
val TextMain = Color(0xFFFFFFFF)
val TextMuted = Color(0xFFA0A6B2)
val TextDim = Color(0xFF676D7D)
val AccentSpotify = Color(0xFF1DB954)
val AccentCoral = Color(0xFFFF5E5B)
val AccentDanger = Color(0xFFEF4444)
val AccentHeart = Color(0xFFE91E63)

