/*
 * Wraps content in a Material 3 dark theme built from the shared palette and paints the status and
 * navigation bars black with light icons, so the system bars blend into the OLED background.
 */
package com.gallavia.nativeapp.ui.theme

import android.app.Activity
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

private val DarkColorScheme: ColorScheme = darkColorScheme(
    primary = AccentSpotify,
    onPrimary = PureOled,
    secondary = AccentCoral,
    onSecondary = TextMain,
    tertiary = BorderSubtle,
    background = PureOled,
    onBackground = TextMain,
    surface = BgCard,
    onSurface = TextMain
)

@Composable
fun GallaViaTheme(
    content: @Composable () -> Unit
) {
    val view = LocalView.current
    // Skipped in previews, where the view's context may not be an Activity.
    if (!view.isInEditMode) {
        // SideEffect reapplies the window settings after every successful composition.
        SideEffect {
            val window = (view.context as Activity).window
            window.statusBarColor = PureOled.toArgb()
            window.navigationBarColor = BgPrimary.toArgb()
            WindowCompat.getInsetsController(window, view).apply {
                // False asks for light icons, readable on the black bars.
                isAppearanceLightStatusBars = false
                isAppearanceLightNavigationBars = false
            }
        }
    }

    MaterialTheme(
        colorScheme = DarkColorScheme,
        typography = Typography,
        content = content
    )
}
