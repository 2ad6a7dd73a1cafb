/*
 * Holds nine composable lambdas used as slots. Eight draw Material icons tinted TextDim and one is
 * a Row-scoped text link. Every icon lambda passes a null content description, so the icon has no
 * label of its own. Each lambda is a val on a singleton object, so every use receives the same
 * instance rather than a new lambda per call.
 */
package com.gallavia.nativeapp.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Pin
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.gallavia.nativeapp.data.settings.AppLocaleManager
import com.gallavia.nativeapp.ui.theme.AccentSpotify
import com.gallavia.nativeapp.ui.theme.TextDim

object `ComposableSingletons$AuthBottomSheetKt` {
    internal val signInEmailIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Email, null, tint = TextDim)
    }

    internal val signInPasswordIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Lock, null, tint = TextDim)
    }

    internal val signUpNameIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Person, null, tint = TextDim)
    }

    /**
     * Draws the same Email icon as signInEmailIcon and resetEmailIcon but is a separate value, so
     * restyling one leaves the others unchanged.
     */
    internal val signUpEmailIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Email, null, tint = TextDim)
    }

    internal val signUpPasswordIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Lock, null, tint = TextDim)
    }

    internal val resetEmailIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Email, null, tint = TextDim)
    }

    /**
     * The RowScope receiver limits this to Row-scoped content slots. The language is read from
     * AppLocaleManager.isSpanish() when the text composes. The "6" in both strings is literal text
     * and is not tied to any length check here.
     */
    internal val enterCodeLink: @Composable RowScope.() -> Unit = {
        Text(
            text = if (AppLocaleManager.isSpanish()) {
                "¿Ya tienes el código de 6 dígitos? Ingresar código"
            } else {
                "Already have the 6-digit code? Enter code"
            },
            color = AccentSpotify,
            fontSize = 13.sp
        )
    }

    /**
     * Pin is the only icon here used by a single lambda. Person is also used once, by
     * signUpNameIcon.
     */
    internal val resetCodeIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Pin, null, tint = TextDim)
    }

    /**
     * This lambda repeats the Lock icon and tint of signInPasswordIcon and signUpPasswordIcon.
     * Each is its own val, so a style change must be made in all three.
     */
    internal val newPasswordIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Lock, null, tint = TextDim)
    }
}
