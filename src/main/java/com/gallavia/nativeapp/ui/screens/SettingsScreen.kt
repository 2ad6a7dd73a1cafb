/*
 * Builds the settings tab as one scrolling column of card sections, plus the overlays it can open.
 * State comes from three places. First, flows on AuthManager, CloudSyncManager, AppLocaleManager
 * and the application's settingsManager, collected so the screen recomposes when they emit.
 * Second, the prism_settings SharedPreferences for the auto-download switch. Third, remembered
 * local state for storage sizes, dialog visibility and update checks. Buttons do their work
 * through coroutines on the screen's scope, on IO for storage clears and on Main for sync,
 * sign-out and update checks, and hand the relevant state holders to those helpers. The auth
 * sheet, sign-out dialog and update dialog are drawn after the column, each only while its flag or
 * value is set.
 */
package com.gallavia.nativeapp.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gallavia.nativeapp.PrismApplication
import com.gallavia.nativeapp.data.auth.AuthManager
import com.gallavia.nativeapp.data.settings.AppLanguage
import com.gallavia.nativeapp.data.settings.AppLocaleManager
import com.gallavia.nativeapp.data.settings.AudioQuality
import com.gallavia.nativeapp.data.settings.LocalAppStrings
import com.gallavia.nativeapp.data.settings.StorageStats
import com.gallavia.nativeapp.data.sync.CloudSyncManager
import com.gallavia.nativeapp.ui.components.AuthBottomSheet
import com.gallavia.nativeapp.ui.components.UpdateDialog
import com.gallavia.nativeapp.ui.theme.AccentSpotify
import com.gallavia.nativeapp.ui.theme.BgCard
import com.gallavia.nativeapp.ui.theme.PureOled
import com.gallavia.nativeapp.ui.theme.TextDim
import com.gallavia.nativeapp.ui.theme.TextMain
import com.gallavia.nativeapp.ui.theme.TextMuted
import com.gallavia.nativeapp.update.UpdateInfo
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Bytes of every file under [file], walking subdirectories; a missing folder is 0. */
internal fun getFolderSize(file: File): Long =
    if (file.isDirectory) file.listFiles()?.sumOf { getFolderSize(it) } ?: 0L else file.length()

/**
 * The settings tab: account, cloud backup, language, download quality and normalization,
 * auto-download of the whole library, storage, updates and the version.
 */
@Composable
fun SettingsScreen() {
    val context = LocalContext.current
    val strings = LocalAppStrings.current
    val isEs = AppLocaleManager.isSpanish()
    // Jobs launched on this scope are cancelled when SettingsScreen leaves composition, so a
    // clear, sync or update check started here ends if the user navigates away first.
    val scope = rememberCoroutineScope()
    // Both are read from the application singleton, so PrismApplication.instance must already be
    // set before this screen composes.
    val settingsManager = PrismApplication.instance.settingsManager
    val repository = PrismApplication.instance.repository

    // Each collectAsState subscribes for as long as the screen is composed and triggers
    // recomposition on every new value. The delegated vals always read the latest one.
    val currentUser by AuthManager.currentUser.collectAsState()
    val isSyncing by CloudSyncManager.isSyncing.collectAsState()
    val lastSyncedAt by CloudSyncManager.lastSyncedAt.collectAsState()
    val currentLanguage by AppLocaleManager.currentLanguage.collectAsState()
    val downloadQuality by settingsManager.downloadQuality.collectAsState()
    val audioNormalization by settingsManager.audioNormalization.collectAsState()

    // Read by PrismRepository.saveTrack / saveTracks when a song is saved.
    val prefs = remember { context.getSharedPreferences("prism_settings", Context.MODE_PRIVATE) }
    // Read once on first composition and then kept by remember. A change to the preference made
    // elsewhere while the screen stays composed is not seen, which is why the switch below writes
    // both the preference and this state.
    val autoDownloadAll = remember { mutableStateOf(prefs.getBoolean("auto_download_all_library", false)) }

    // These use plain remember, not rememberSaveable. Sizes, dialog flags and a found update all
    // go back to their defaults whenever the screen re-enters composition or the activity is
    // recreated.
    val musicStorageBytes = remember { mutableStateOf(0L) }
    val cacheStorageBytes = remember { mutableStateOf(0L) }
    val showAuthSheet = remember { mutableStateOf(false) }
    val showSignOutConfirmDialog = remember { mutableStateOf(false) }
    val isCheckingUpdates = remember { mutableStateOf(false) }
    val availableUpdate = remember { mutableStateOf<UpdateInfo?>(null) }

    // This is a lambda, not a single job. Each call launches a fresh IO coroutine that hands both
    // size states to refreshStorage, and the same lambda is passed to clearCache and
    // clearDownloads.
    val refreshStorageJob = { scope.launch(Dispatchers.IO) { refreshStorage(context, musicStorageBytes, cacheStorageBytes) } }
    // The Unit key runs this once per entry into composition, so the displayed sizes start from 0
    // on every visit.
    LaunchedEffect(Unit) { refreshStorageJob() }

    // Looks up this app's own package. versionName can be null, and in that case the version row
    // shows an empty value.
    val versionName = remember {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
    }
    // A single StorageStats, kept across recompositions, formats both byte counts.
    val formatter = remember { StorageStats() }

    // verticalScroll comes before the paddings, so the 16dp sides and the 120dp bottom sit inside
    // the scrolled content. The version row can therefore scroll up above that empty strip.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(PureOled)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp)
            .padding(bottom = 120.dp)
    ) {
        Text(
            text = strings.settingsTitle,
            color = TextMain,
            fontSize = 26.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(top = 20.dp, bottom = 12.dp)
        )

        // --- Account ---
        SettingsSection(strings.settingsAccountConcept) {
            // Copied to a local val because a delegated property cannot be smart-cast. This makes
            // user non-null in the else branch.
            val user = currentUser
            if (user == null) {
                Text(strings.authOfflineFallbackTitle, color = TextMuted, fontSize = 14.sp)
                Spacer(Modifier.height(10.dp))
                // This only raises the flag; the AuthBottomSheet itself is drawn after the column.
                SettingsButton(strings.authSignInTab) { showAuthSheet.value = true }
            } else {
                Text(user.displayName, color = TextMain, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                Text(user.email, color = TextMuted, fontSize = 14.sp)
                Spacer(Modifier.height(10.dp))
                // Sign-out takes two steps. This button only raises the confirmation dialog, and
                // signOutUser runs from that dialog's confirm button.
                OutlinedButton(
                    onClick = { showSignOutConfirmDialog.value = true },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp)
                ) {
                    Text(strings.authSignOutTab, color = TextMain)
                }
            }
        }

        // --- Cloud backup ---
        SettingsSection(strings.cloudBackupCardTitle) {
            Text(strings.cloudBackupCardDesc, color = TextMuted, fontSize = 13.sp)
            Text(
                text = when {
                    isSyncing -> strings.cloudBackupSyncing
                    lastSyncedAt > 0L -> strings.cloudBackupSynced
                    else -> strings.cloudBackupNotSynced
                },
                color = TextDim,
                fontSize = 13.sp,
                modifier = Modifier.padding(vertical = 6.dp)
            )
            // Signed out, the backup needs an account first.
            SettingsButton(strings.cloudBackupSyncAction, isLoading = isSyncing) {
                // currentUser is read at tap time, so a sign-in that finished while the screen was
                // open sends the tap to the sync branch. While isSyncing is true the button is
                // disabled and this never runs.
                if (currentUser == null) showAuthSheet.value = true
                else scope.launch(Dispatchers.Main) { syncAllAndToast(context, strings) }
            }
        }

        // --- Language ---
        SettingsSection(strings.settingsLanguage) {
            Text(strings.settingsLanguageSubtitle, color = TextMuted, fontSize = 13.sp)
            // There is one row per AppLanguage entry. The selected radio is the one equal to the
            // collected currentLanguage, so the selection follows whatever that flow emits next.
            AppLanguage.entries.forEach { language ->
                ChoiceRow(language.displayName, null, currentLanguage == language) {
                    AppLocaleManager.setLanguage(context, language)
                }
            }
        }

        // --- Audio ---
        SettingsSection(strings.settingsAudio) {
            Text(strings.settingsAudioBitrate, color = TextMuted, fontSize = 13.sp)
            Text(strings.qualityHighDesc, color = TextDim, fontSize = 12.sp)
            // Lists every AudioQuality with its bitrate as the right-hand text. The when below is
            // an expression, so adding an entry fails to compile until that entry gets a title
            // here.
            AudioQuality.entries.forEach { quality ->
                val title = when (quality) {
                    AudioQuality.HIGH -> strings.qualityHigh
                    AudioQuality.MEDIUM -> strings.qualityMedium
                    AudioQuality.LOW -> strings.qualityLow
                }
                // Selection comes from the collected downloadQuality, not local state, so the
                // radio moves only once settingsManager's flow emits the new value.
                ChoiceRow(title, quality.bitrate, downloadQuality == quality) {
                    settingsManager.setDownloadQuality(quality)
                }
            }
            // Unlike most labels this one is picked by isSpanish instead of coming from strings,
            // so any language other than Spanish gets the English text.
            SwitchRow(
                if (isEs) "Normalización de volumen" else "Audio normalization",
                audioNormalization
            ) { settingsManager.setAudioNormalization(it) }
        }

        // --- Data & storage ---
        SettingsSection(strings.settingsDataHeading) {
            // The preference is written first with apply, which updates memory at once and disk in
            // the background. The local state is then set so the switch redraws; without that step
            // it would keep showing the value read on first composition.
            SwitchRow(
                if (isEs) "Descargar automáticamente toda la biblioteca" else "Auto-download the whole library",
                autoDownloadAll.value
            ) { enabled ->
                prefs.edit().putBoolean("auto_download_all_library", enabled).apply()
                autoDownloadAll.value = enabled
            }
            Text(
                text = strings.settingsStorage,
                color = TextMain,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(top = 8.dp, bottom = 4.dp)
            )
            // Both values go through formatter.formatBytes. Before any refresh changes them, both
            // format a 0.
            StorageRow(strings.settingsOfflineSize, formatter.formatBytes(musicStorageBytes.value))
            StorageRow(strings.settingsCacheSize, formatter.formatBytes(cacheStorageBytes.value))
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Both clears run on IO and receive refreshStorageJob. The buttons are not
                // disabled while a clear runs, so repeated taps launch more jobs.
                OutlinedButton(
                    onClick = { scope.launch(Dispatchers.IO) { clearCache(context, refreshStorageJob, strings) } },
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(12.dp)
                ) { Text(strings.settingsClearCache, color = TextMain, fontSize = 13.sp) }
                // Only the offline-downloads clear also receives the repository.
                OutlinedButton(
                    onClick = { scope.launch(Dispatchers.IO) { clearDownloads(context, repository, refreshStorageJob, strings) } },
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(12.dp)
                ) { Text(strings.settingsClearOffline, color = TextMain, fontSize = 13.sp) }
            }
        }

        // --- Updates ---
        SettingsSection(strings.settingsUpdates) {
            // This notice and the UpdateDialog below share availableUpdate, so dismissing the
            // dialog also hides this line.
            if (availableUpdate.value != null) {
                Text(strings.settingsUpdateAvailable, color = AccentSpotify, fontSize = 13.sp)
                Spacer(Modifier.height(6.dp))
            }
            SettingsButton(
                if (isCheckingUpdates.value) strings.settingsUpdateChecking else strings.settingsUpdateCheck,
                isLoading = isCheckingUpdates.value
            ) {
                // Set before launching, so the button turns disabled with the checking label on
                // the next frame, before the check starts. checkForAppUpdates is handed this state
                // and availableUpdate.
                isCheckingUpdates.value = true
                scope.launch(Dispatchers.Main) { checkForAppUpdates(context, strings, isCheckingUpdates, availableUpdate) }
            }
        }

        // --- Version ---
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 16.dp),
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Text(strings.settingsVersion, color = TextMuted, fontSize = 14.sp)
            Text(versionName, color = TextDim, fontSize = 14.sp)
        }
    }

    // Drawn after the column so it sits over the page. A successful sign-in starts syncCloudData
    // on the screen scope, which is cancelled if the screen leaves composition.
    if (showAuthSheet.value) {
        AuthBottomSheet(
            onDismissRequest = { showAuthSheet.value = false },
            onAuthSuccess = { scope.launch { syncCloudData(context) } }
        )
    }

    if (showSignOutConfirmDialog.value) {
        // Only the confirm button signs out, by launching signOutUser on Main with the flag
        // holder. Tapping outside or Cancel only clears the flag.
        AlertDialog(
            onDismissRequest = { showSignOutConfirmDialog.value = false },
            containerColor = Color(0xFF14171E),
            title = { Text(strings.authSignOutTab, color = TextMain, fontWeight = FontWeight.Bold) },
            text = { Text(strings.authOfflineFallbackDesc, color = TextMuted) },
            confirmButton = {
                TextButton(onClick = { scope.launch(Dispatchers.Main) { signOutUser(context, strings, showSignOutConfirmDialog) } }) {
                    Text(strings.authSignOutTab, color = AccentSpotify, fontWeight = FontWeight.Bold)
                }
            },
            dismissButton = {
                TextButton(onClick = { showSignOutConfirmDialog.value = false }) {
                    // Cancel reuses the playlist dialog's cancel string.
                    Text(strings.createPlaylistCancel, color = TextDim)
                }
            }
        )
    }

    // The dialog shows whenever a found update is held. Its onDismiss clears that value, which
    // also hides the notice in the Updates section.
    availableUpdate.value?.let { info ->
        UpdateDialog(updateInfo = info, onDismiss = { availableUpdate.value = null })
    }
}

/**
 * The section title goes above the card in the accent color. Callers' content stacks in
 * ColumnScope inside the rounded card with a 16dp inset.
 */
@Composable
private fun SettingsSection(title: String, content: @Composable ColumnScope.() -> Unit) {
    Text(
        text = title,
        color = AccentSpotify,
        fontSize = 13.sp,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(top = 16.dp, bottom = 8.dp)
    )
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(BgCard)
            .padding(16.dp),
        content = content
    )
}

/**
 * Full-width accent button. isLoading both disables it and puts a 16dp spinner before the text,
 * which is what blocks a second sync or update check while one is running.
 */
@Composable
private fun SettingsButton(text: String, isLoading: Boolean = false, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        enabled = !isLoading,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(containerColor = AccentSpotify, contentColor = PureOled)
    ) {
        if (isLoading) {
            CircularProgressIndicator(color = TextMain, strokeWidth = 2.dp, modifier = Modifier.size(16.dp))
            Spacer(Modifier.size(8.dp))
        }
        Text(text, fontWeight = FontWeight.Bold)
    }
}

/**
 * The whole row is the selectable target. The RadioButton gets a null onClick, so it only shows
 * state and a tap anywhere on the row calls onClick once. A null subtitle leaves the right side
 * empty.
 */
@Composable
private fun ChoiceRow(title: String, subtitle: String?, selected: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .selectable(selected = selected, onClick = onClick)
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        RadioButton(
            selected = selected,
            onClick = null,
            colors = RadioButtonDefaults.colors(selectedColor = AccentSpotify, unselectedColor = TextDim)
        )
        Text(title, color = TextMain, fontSize = 15.sp, modifier = Modifier.weight(1f))
        if (subtitle != null) Text(subtitle, color = TextDim, fontSize = 13.sp)
    }
}

/**
 * toggleable on the row passes the flipped value; for example, checked false gives
 * onCheckedChange(true). The Switch has a null handler, so it only reflects checked and cannot
 * fire a second change.
 */
@Composable
private fun SwitchRow(title: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .toggleable(value = checked, onValueChange = onCheckedChange)
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(title, color = TextMain, fontSize = 15.sp, modifier = Modifier.weight(1f))
        Switch(
            checked = checked,
            onCheckedChange = null,
            colors = SwitchDefaults.colors(checkedThumbColor = PureOled, checkedTrackColor = AccentSpotify)
        )
    }
}

/**
 * The label takes the leftover width, so a long label wraps instead of pushing the value off the
 * right edge.
 */
@Composable
private fun StorageRow(label: String, value: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp),
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Text(label, color = TextMuted, fontSize = 13.sp, modifier = Modifier.weight(1f))
        Text(value, color = TextMain, fontSize = 13.sp)
    }
}
