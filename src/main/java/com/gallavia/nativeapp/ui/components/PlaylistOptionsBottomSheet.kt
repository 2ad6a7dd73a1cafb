/*
 * Shows a modal bottom sheet of actions for one playlist: rename it, turn auto-download on or off,
 * or delete it. The sheet switches between a menu and an inline rename form based on the
 * isRenaming flag. A delete confirmation dialog is composed next to the sheet whenever
 * showDeleteConfirmDialog is set. Each repository write runs in a coroutine from the composition's
 * scope and goes through a helper that gets the repository, playlist, context and strings, plus
 * onDismiss or the state holders it must update. currentName and isAutoDownloadEnabled hold what
 * the sheet displays, so the display can change without a new playlist object being passed in.
 */
package com.gallavia.nativeapp.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gallavia.nativeapp.PrismApplication
import com.gallavia.nativeapp.data.local.entity.PlaylistEntity
import com.gallavia.nativeapp.data.settings.LocalAppStrings
import com.gallavia.nativeapp.ui.theme.AccentSpotify
import com.gallavia.nativeapp.ui.theme.BgCard
import com.gallavia.nativeapp.ui.theme.BorderSubtle
import com.gallavia.nativeapp.ui.theme.PureOled
import com.gallavia.nativeapp.ui.theme.TextDim
import com.gallavia.nativeapp.ui.theme.TextMain
import com.gallavia.nativeapp.ui.theme.TextMuted
import kotlinx.coroutines.launch

/**
 * The caller controls visibility: the sheet stays shown only while the caller keeps composing this
 * function. onDismiss goes both to the sheet's dismiss request and to the rename and delete
 * helpers.
 */
@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
fun PlaylistOptionsBottomSheet(
    playlist: PlaylistEntity,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    val strings = LocalAppStrings.current
    // The repository is read from the application-wide instance rather than passed in, so every
    // sheet writes through that same object.
    val repository = PrismApplication.instance.repository
    // Coroutines launched from this scope are cancelled once this composable leaves the
    // composition, so a write still running when the sheet is removed is cancelled with it.
    val scope = rememberCoroutineScope()
    
    // Internal state for UI workflow
    val isRenaming = remember { mutableStateOf(false) }
    // Keyed on playlist.name, so if the caller passes a playlist with a different name the draft
    // resets to that name; otherwise the draft survives recompositions.
    val newName = remember(playlist.name) { mutableStateOf(playlist.name) }
    // This flag alone decides whether the confirmation dialog is composed. The delete card sets
    // it, the dialog's Cancel and outside-tap clear it, and it is also handed to the delete
    // helper.
    val showDeleteConfirmDialog = remember { mutableStateOf(false) }
    // Name shown in the sheet header, updated after a successful rename
    val currentName = remember { mutableStateOf(playlist.name) }
    
    // Reactive local representation of auto-download toggle
    val isAutoDownloadEnabled = remember { mutableStateOf(playlist.autoDownload) }
    
    // skipPartiallyExpanded makes the sheet open straight to full height, with no half-open
    // resting state.
    val sheetState = androidx.compose.material3.rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // Tapping the scrim or dragging the sheet down calls onDismiss directly, with no extra
    // confirmation, even while a rename draft is open.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = Color(0xFF14171E),
        scrimColor = PureOled.copy(alpha = 0.85f),
        dragHandle = `ComposableSingletons$PlaylistOptionsBottomSheetKt`.dragHandle
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp)
                .padding(bottom = 36.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Both modes live in the same Column, so switching modes replaces the content in place
            // while the sheet stays open.
            if (isRenaming.value) {
                // Inline renaming workflow
                Text(
                    text = strings.playlistRenameTitle,
                    color = TextMain,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(bottom = 16.dp)
                )

                // Edits only change the newName draft. Nothing is written until Save is pressed.
                OutlinedTextField(
                    value = newName.value,
                    onValueChange = { newName.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(strings.createPlaylistPlaceholder, color = TextDim) },
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = TextMain,
                        unfocusedTextColor = TextMain,
                        focusedBorderColor = AccentSpotify,
                        unfocusedBorderColor = BorderSubtle,
                        focusedLabelColor = AccentSpotify,
                        unfocusedLabelColor = TextDim
                    )
                )

                Spacer(modifier = Modifier.height(20.dp))

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Cancel only leaves rename mode. The edited text stays in newName, but the
                    // rename card copies currentName over it before reopening, so an abandoned
                    // draft never reappears.
                    TextButton(
                        onClick = { isRenaming.value = false }
                    ) {
                        Text(strings.createPlaylistCancel, color = TextDim, fontSize = 14.sp)
                    }
                    Spacer(modifier = Modifier.width(12.dp))
                    // The name is trimmed before the blank check, so "  Road Trip  " is saved as
                    // "Road Trip". An input of only spaces trims to empty, and the tap then does
                    // nothing and shows no message.
                    Button(
                        onClick = {
                            val trimmedName = newName.value.trim()
                            if (trimmedName.isNotBlank()) {
                                scope.launch {
                                    // The helper receives currentName and isRenaming, so it, not
                                    // this click handler, decides when the header name changes and
                                    // when rename mode ends.
                                    renamePlaylistAndDismiss(repository, playlist, trimmedName, context, strings, onDismiss, currentName, isRenaming)
                                }
                            }
                        },
                        shape = RoundedCornerShape(20.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = AccentSpotify
                        )
                    ) {
                        Text(
                            text = strings.playlistRenameSave,
                            color = PureOled,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }

            } else {
                // Main Contextual Actions Menu
                Text(
                    text = currentName.value,
                    color = TextMain,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // This subtitle is a fixed string and does not depend on the playlist.
                Text(
                    text = strings.autoPlaylistOrganizeAction,
                    color = TextMuted,
                    fontSize = 13.sp,
                    modifier = Modifier.padding(top = 2.dp, bottom = 16.dp)
                )

                // A filled Box 1dp high draws the divider line under the header.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(1.dp)
                        .background(BorderSubtle)
                )

                Spacer(modifier = Modifier.height(16.dp))

                // Action 1: Rename Playlist
                PlaylistActionCard(
                    icon = Icons.Default.Edit,
                    text = strings.playlistRename,
                    onClick = {
                        newName.value = currentName.value
                        isRenaming.value = true
                    }
                )

                Spacer(modifier = Modifier.height(10.dp))

                // Action 2: Auto-Download toggle
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(BgCard)
                        .border(1.dp, BorderSubtle, RoundedCornerShape(12.dp))
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The icon tint follows the local switch state, so it changes colour the
                    // moment the switch flips.
                    Icon(
                        imageVector = Icons.Default.Download,
                        contentDescription = null,
                        tint = if (isAutoDownloadEnabled.value) AccentSpotify else TextMain,
                        modifier = Modifier.size(22.dp)
                    )
                    Spacer(modifier = Modifier.width(14.dp))
                    // weight(1f) lets the label take the remaining width, which pushes the switch
                    // to the end of the row.
                    Column(modifier = Modifier.weight(1f)) {
                        // The label names the action the switch would take, so it shows the
                        // disable text while enabled and the enable text while off.
                        Text(
                            text = if (isAutoDownloadEnabled.value) strings.playlistOfflineDisable else strings.playlistOfflineEnable,
                            color = TextMain,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Medium
                        )
                    }
                    // The local state flips at once, so the switch moves without waiting for the
                    // write. The toast only shows after setPlaylistAutoDownload returns.
                    Switch(
                        checked = isAutoDownloadEnabled.value,
                        onCheckedChange = { enabled ->
                            isAutoDownloadEnabled.value = enabled
                            scope.launch {
                                // The value comes from the lambda argument, not from the state, so
                                // each flip launches its own coroutine carrying exactly the value
                                // that flip set.
                                setPlaylistAutoDownloadAndToast(repository, playlist, enabled, context, strings)
                            }
                        },
                        colors = SwitchDefaults.colors(
                            checkedThumbColor = PureOled,
                            checkedTrackColor = AccentSpotify,
                            uncheckedThumbColor = TextDim,
                            uncheckedTrackColor = BgCard
                        )
                    )
                }

                Spacer(modifier = Modifier.height(10.dp))

                // Action 3: Delete Playlist
                PlaylistActionCard(
                    icon = Icons.Default.Delete,
                    text = strings.playlistDelete,
                    iconTint = Color(0xFFFF3B30),
                    textColor = Color(0xFFFF3B30),
                    onClick = { showDeleteConfirmDialog.value = true }
                )
            }
        }
    }

    // AlertDialog explicit deletion confirmation (triggered by delete card)
    if (showDeleteConfirmDialog.value) {
        // The dialog is composed outside ModalBottomSheet's content, so it appears over the sheet.
        // Tapping outside it or pressing Cancel only hides the dialog and leaves the sheet open.
        AlertDialog(
            onDismissRequest = { showDeleteConfirmDialog.value = false },
            title = { Text(strings.playlistDelete, color = TextMain, fontSize = 18.sp, fontWeight = FontWeight.Bold) },
            text = { Text(strings.deleteConfirm, color = TextMuted, fontSize = 14.sp) },
            containerColor = BgCard,
            confirmButton = {
                TextButton(
                    onClick = {
                        scope.launch {
                            // The dialog stays up until the repository delete finishes. It is
                            // hidden and the sheet dismissed only after that. One onDismiss closes
                            // both the dialog and the sheet, because the dialog is only composed
                            // inside this function.
                            deletePlaylistAndDismiss(repository, playlist, context, strings, onDismiss, showDeleteConfirmDialog)
                        }
                    }
                ) {
                    // The dialog title and the confirm button both use the delete label, in the
                    // same red as the delete card.
                    Text(strings.playlistDelete, color = Color(0xFFFF3B30), fontWeight = FontWeight.Bold)
                }
            },
            dismissButton = {
                TextButton(
                    onClick = { showDeleteConfirmDialog.value = false }
                ) {
                    // Uses the same cancel string as the rename form.
                    Text(strings.createPlaylistCancel, color = TextDim)
                }
            }
        )
    }
}

/**
 * Clickable card row used for the rename and delete actions, showing an icon and a label. Tint and
 * text colour default to TextMain, and only the delete card overrides them. The switch row above
 * repeats this card's shape, fill and border by hand instead of using this function.
 */
@Composable
private fun PlaylistActionCard(
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    iconTint: Color = TextMain,
    textColor: Color = TextMain,
    text: String,
    onClick: () -> Unit
) {
    // clip comes before background and clickable, so both the fill and the press ripple follow the
    // rounded corners. padding comes after clickable, so the padded area is still tappable.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(BgCard)
            .border(1.dp, BorderSubtle, RoundedCornerShape(12.dp))
            .clickable { onClick() }
            .padding(horizontal = 16.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // contentDescription is null, so accessibility services read only the text label.
        Icon(
            imageVector = icon,
            contentDescription = null,
            tint = iconTint,
            modifier = Modifier.size(22.dp)
        )
        Spacer(modifier = Modifier.width(14.dp))
        Text(
            text = text,
            color = textColor,
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium
        )
    }
}
