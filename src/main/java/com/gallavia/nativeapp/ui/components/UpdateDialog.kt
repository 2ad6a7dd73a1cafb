/*
 * Presents an UpdateInfo in an AlertDialog. The version always shows; the notes show only when
 * they are not blank. The download button sends an ACTION_VIEW intent for downloadUrl and reports
 * the outcome in a toast. It does not close the dialog, which goes away only through onDismiss,
 * from the later button or an outside dismiss.
 */
package com.gallavia.nativeapp.ui.components

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gallavia.nativeapp.data.settings.LocalAppStrings
import com.gallavia.nativeapp.ui.theme.AccentSpotify
import com.gallavia.nativeapp.ui.theme.TextDim
import com.gallavia.nativeapp.ui.theme.TextMain
import com.gallavia.nativeapp.ui.theme.TextMuted
import com.gallavia.nativeapp.update.UpdateInfo

/**
 * The release the update feed announces: its version and notes. "Update now" hands the download
 * address to the browser; "later" only dismisses.
 */
@Composable
fun UpdateDialog(updateInfo: UpdateInfo, onDismiss: () -> Unit) {
    // Needed for startActivity and for the toasts in the confirm button.
    val context = LocalContext.current
    val strings = LocalAppStrings.current

    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = Color(0xFF14171E),
        title = {
            Text(strings.updateDialogTitle, color = TextMain, fontWeight = FontWeight.Bold)
        },
        text = {
            Column {
                Text(
                    text = updateInfo.versionName,
                    color = AccentSpotify,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(bottom = 8.dp)
                )
                if (updateInfo.notes.isNotBlank()) {
                    Text(updateInfo.notes, color = TextMuted, fontSize = 14.sp)
                }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                try {
                    // If no activity can handle the address, startActivity throws
                    // ActivityNotFoundException and the failure toast shows instead. The success
                    // toast is skipped in that case because it comes after the call.
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(updateInfo.downloadUrl)))
                    Toast.makeText(context, strings.downloadBrowserInitiated, Toast.LENGTH_SHORT).show()
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(context, strings.downloadOpenInBrowserFailed, Toast.LENGTH_SHORT).show()
                }
            }) {
                Text(strings.updateDialogDownloadAction, color = AccentSpotify, fontWeight = FontWeight.Bold)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(strings.updateDialogLaterAction, color = TextDim)
            }
        }
    )
}
