@file:JvmName("ColorKt")

package com.gallavia.nativeapp.ui.theme

import androidx.compose.ui.graphics.Color

val pureOled = Color(0xFF000000)
/**
 * Same value as pureOled, so backgrounds and the navigation bar match the black status bar.
 */
val BgPrimary = Color(0xFF000000)
val BgSecondary = Color(0xFF0D1017)
val bgCard = Color(0xFF151821)
val BgElevated = Color(0xFF1B1F2B)
val borderSubtle = Color(0xFF232836)
val textMain = Color(0xFFFFFFFF)
val textMuted = Color(0xFFA0A6B2)
val textDim = Color(0xFF676D7D)
val accentSpotify = Color(0xFF1DB954)
val AccentCoral = Color(0xFFFF5E5B)
val AccentDanger = Color(0xFFEF4444)
val AccentHeart = Color(0xFFE91E63)

