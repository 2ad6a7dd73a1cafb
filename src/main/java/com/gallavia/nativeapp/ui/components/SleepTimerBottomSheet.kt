/*
 * Shows a modal bottom sheet of sleep-timer choices and passes the chosen one to PlayerController.
 * A fixed list of label/minute pairs produces one clickable row per entry. Positive minutes call
 * setSleepTimer, the end-of-track entry calls setSleepTimerUntilTrackEnd, and a separate last row
 * calls cancelSleepTimer. Every row shows a short Toast confirming the choice and then calls
 * onDismiss, so the caller decides when the sheet leaves composition. Option labels and toast
 * texts choose Spanish or English from one AppLocaleManager.isSpanish() check made during
 * composition.
 */
package com.gallavia.nativeapp.ui.components

import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccessTime
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gallavia.nativeapp.data.settings.AppLocaleManager
import com.gallavia.nativeapp.data.settings.LocalAppStrings
import com.gallavia.nativeapp.player.PlayerController
import com.gallavia.nativeapp.ui.theme.AccentSpotify
import com.gallavia.nativeapp.ui.theme.TextDim
import com.gallavia.nativeapp.ui.theme.TextMain

/**
 * The sheet keeps no open/closed flag of its own, so it stays on screen while the caller composes
 * it; onDismiss is how a row tap, swipe or outside tap asks the caller to remove it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SleepTimerBottomSheet(onDismiss: () -> Unit) {
    val context = LocalContext.current
    val strings = LocalAppStrings.current
    // Read once per composition; every label and toast branch below depends on this single flag.
    val isEs = AppLocaleManager.isSpanish()
    // skipPartiallyExpanded = true opens the sheet straight to full height instead of stopping at
    // a half-expanded state first.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // Duration in minutes; -1 means stop at the end of the current track
    val options = listOf(
        (if (isEs) "15 minutos" else "15 minutes") to 15,
        (if (isEs) "30 minutos" else "30 minutes") to 30,
        (if (isEs) "45 minutos" else "45 minutes") to 45,
        (if (isEs) "60 minutos" else "60 minutes") to 60,
        (if (isEs) "Al finalizar esta canción" else "End of current track") to -1
    )

    // onDismissRequest is the same callback the rows call, so swiping down or tapping outside
    // closes the sheet without changing the timer.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = Color(0xFF14171E),
        dragHandle = `ComposableSingletons$SleepTimerBottomSheetKt`.dragHandle
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .padding(bottom = 36.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "Temporizador de apagado",
                color = TextMain,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(bottom = 16.dp)
            )

            // Each Pair is destructured into label, shown as text, and minutes, which picks the
            // action; the list order is the on-screen order.
            options.forEach { (label, minutes) ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .clickable {
                            // Any positive value takes this branch, e.g. 30 calls
                            // setSleepTimer(30) and the toast reads "Sleep timer set: stopping in
                            // 30 minutes". Zero or any negative value would take the else branch,
                            // but the list only holds -1 there.
                            if (minutes > 0) {
                                PlayerController.setSleepTimer(minutes)
                                Toast.makeText(
                                    context,
                                    if (isEs) "Temporizador activado: apagado en $minutes minutos" 
                                    else "Sleep timer set: stopping in $minutes minutes",
                                    Toast.LENGTH_SHORT
                                ).show()
                            } else {
                                PlayerController.setSleepTimerUntilTrackEnd()
                                Toast.makeText(
                                    context,
                                    if (isEs) "La música se apagará al finalizar esta canción" 
                                    else "Music will stop when current track ends",
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                            // Runs after the timer call and toast, so the sheet asks to close only
                            // once the request has been handed to PlayerController.
                            onDismiss()
                        }
                        .padding(horizontal = 10.dp, vertical = 14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // contentDescription is null because the label beside the icon already names
                    // the row for accessibility.
                    Icon(
                        imageVector = Icons.Filled.AccessTime,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = AccentSpotify
                    )
                    Spacer(modifier = Modifier.width(14.dp))
                    Text(
                        text = label,
                        color = TextMain,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
            }

            // The cancel row sits outside the options list because it calls a different
            // PlayerController method and takes its toast from strings.playerSleepOff instead of
            // an isEs branch.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .clickable {
                        // Dismisses through the same path as the duration rows: controller call,
                        // toast, then onDismiss.
                        PlayerController.cancelSleepTimer()
                        Toast.makeText(context, strings.playerSleepOff, Toast.LENGTH_SHORT).show()
                        onDismiss()
                    }
                    .padding(horizontal = 10.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // TextDim tint, matching the label colour, sets this row apart from the
                // accent-tinted duration rows above.
                Icon(
                    imageVector = Icons.Filled.Close,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = TextDim
                )
                Spacer(modifier = Modifier.width(14.dp))
                Text(
                    text = "Desactivar temporizador",
                    color = TextDim,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium
                )
            }
        }
    }
}
