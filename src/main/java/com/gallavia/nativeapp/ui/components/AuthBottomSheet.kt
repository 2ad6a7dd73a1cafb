/*
 * Shows the account sheet and sends its forms to sign-in, sign-up and password-reset helpers.
 * currentTab picks which of the four AuthTab forms is shown. The text fields, loading flag and
 * messages are remembered once and shared by all tabs. Each form's button goes through submit,
 * which checks for blank fields and an optional message, sets isLoading and launches the helper on
 * the sheet's coroutine scope. The helpers get the state holders and callbacks they need instead
 * of returning a result. Google sign-in skips submit and opens the browser.
 */
package com.gallavia.nativeapp.ui.components

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gallavia.nativeapp.data.auth.AuthManager
import com.gallavia.nativeapp.data.auth.SupabaseConfig
import com.gallavia.nativeapp.data.network.OutsideHosts
import com.gallavia.nativeapp.data.settings.AppLocaleManager
import com.gallavia.nativeapp.data.settings.LocalAppStrings
import com.gallavia.nativeapp.ui.theme.AccentDanger
import com.gallavia.nativeapp.ui.theme.AccentSpotify
import com.gallavia.nativeapp.ui.theme.BorderSubtle
import com.gallavia.nativeapp.ui.theme.PureOled
import com.gallavia.nativeapp.ui.theme.TextDim
import com.gallavia.nativeapp.ui.theme.TextMain
import com.gallavia.nativeapp.ui.theme.TextMuted
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** The address the app's Google sign-in returns to; MainActivity hands it to AuthManager.handleOAuthCallback. */
private const val LOGIN_CALLBACK = "com.gallavia.nativeapp://login-callback"

/**
 * The account sheet: sign in, sign up, forgot password and enter code (the four AuthTab values),
 * Google sign-in through the browser, and "continue as guest", which only closes the sheet.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AuthBottomSheet(
    onDismissRequest: () -> Unit,
    onAuthSuccess: () -> Unit = {}
) {
    val context = LocalContext.current
    val strings = LocalAppStrings.current
    // isEs only chooses the two messages written inline below; every other text comes from
    // strings.
    val isEs = AppLocaleManager.isSpanish()
    val scope = rememberCoroutineScope()
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // State is remembered without keys. It lasts while the sheet stays composed, and the sheet
    // starts again on SIGN_IN with empty fields each time it enters composition.
    val currentTab = remember { mutableStateOf(AuthTab.SIGN_IN) }
    // email is shared by all four tabs. ENTER_OTP shows no email field but still submits email, so
    // the address must already be typed on another tab; if it is blank, the fill-all message
    // shows.
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val displayName = remember { mutableStateOf("") }
    val otpCode = remember { mutableStateOf("") }
    val newPassword = remember { mutableStateOf("") }
    // submit sets it to true and nothing in this composable sets it back. While the sheet stays
    // open, it returns to false only through the helpers that receive it.
    val isLoading = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val infoMessage = remember { mutableStateOf<String?>(null) }

    val fillAllFields = if (isEs) "Completa todos los campos" else "Please fill in all fields"

    // Clearing both messages stops one form's error or notice from showing under another; the
    // typed fields are kept.
    fun switchTab(tab: AuthTab) {
        errorMessage.value = null
        infoMessage.value = null
        currentTab.value = tab
    }

    /** Runs [action] unless a field is empty or [invalid] gives a message. */
    fun submit(vararg fields: MutableState<String>, invalid: String? = null, action: suspend () -> Unit) {
        // Checks run in order: blank fields first, then invalid. With a blank email and code
        // "123", the fill-all message shows instead of the short-code one. With every field filled
        // and code "12345", the short-code message shows and nothing launches.
        errorMessage.value = null
        when {
            fields.any { it.value.isBlank() } -> errorMessage.value = fillAllFields
            invalid != null -> errorMessage.value = invalid
            else -> {
                // isLoading turns true before the launch, so the button is disabled while the
                // action runs.
                isLoading.value = true
                // The scope from rememberCoroutineScope is cancelled when the sheet leaves
                // composition, and that also cancels an action still running.
                scope.launch(Dispatchers.Main) { action() }
            }
        }
    }

    ModalBottomSheet(
        onDismissRequest = onDismissRequest,
        sheetState = sheetState,
        containerColor = Color(0xFF14171E)
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp)
                .padding(bottom = 36.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = strings.authAccountTitle,
                color = TextMain,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(bottom = 16.dp)
            )

            // The sign-in and sign-up tabs share a header with the Google button; the two reset
            // tabs show the reset title instead.
            if (currentTab.value == AuthTab.SIGN_IN || currentTab.value == AuthTab.SIGN_UP) {
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    listOf(AuthTab.SIGN_IN to strings.authSignInTab, AuthTab.SIGN_UP to strings.authSignUpTab).forEach { (tab, label) ->
                        val selected = currentTab.value == tab
                        TextButton(onClick = { switchTab(tab) }, modifier = Modifier.weight(1f)) {
                            Text(
                                text = label,
                                color = if (selected) AccentSpotify else TextDim,
                                fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal
                            )
                        }
                    }
                }
                Spacer(Modifier.height(8.dp))
                // The whole callback, with the state from AuthManager.newOAuthState as its query,
                // goes through Uri.encode, so its ':', '/', '?' and '=' stay inside the single
                // redirect_to value. This button neither sets isLoading nor closes the sheet.
                OutlinedButton(
                    onClick = {
                        val url = OutsideHosts.url(
                            "${SupabaseConfig.BASE_URL}/auth/v1/authorize?provider=google&redirect_to=${Uri.encode("$LOGIN_CALLBACK?state=${AuthManager.newOAuthState()}")}"
                        )
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp)
                ) {
                    Text(strings.authGoogleAction, color = TextMain)
                }
                Text(
                    text = strings.authOrEmail,
                    color = TextDim,
                    fontSize = 13.sp,
                    modifier = Modifier.padding(vertical = 12.dp)
                )
            } else {
                Text(strings.authResetTitle, color = TextMain, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                Text(
                    text = strings.authResetSubtitle,
                    color = TextMuted,
                    fontSize = 13.sp,
                    modifier = Modifier.padding(top = 4.dp, bottom = 12.dp)
                )
            }

            when (currentTab.value) {
                AuthTab.SIGN_IN -> {
                    AuthField(email, strings.authEmailHint, `ComposableSingletons$AuthBottomSheetKt`.signInEmailIcon, KeyboardType.Email)
                    AuthField(password, strings.authPasswordHint, `ComposableSingletons$AuthBottomSheetKt`.signInPasswordIcon, KeyboardType.Password)
                    TextButton(onClick = { switchTab(AuthTab.FORGOT_PASSWORD) }, modifier = Modifier.align(Alignment.End)) {
                        Text(strings.authForgotPassAction, color = TextMuted, fontSize = 13.sp)
                    }
                    AuthSubmitButton(strings.authSignInTab, isLoading.value) {
                        // Sign-in needs only email and password to be non-blank.
                        submit(email, password) {
                            signIn(context, onAuthSuccess, onDismissRequest, email, password, isLoading, errorMessage)
                        }
                    }
                    TextButton(onClick = { switchTab(AuthTab.SIGN_UP) }) {
                        Text(strings.authSwitchToSignup, color = AccentSpotify, fontSize = 13.sp)
                    }
                }
                AuthTab.SIGN_UP -> {
                    AuthField(displayName, strings.authNameHint, `ComposableSingletons$AuthBottomSheetKt`.signUpNameIcon, KeyboardType.Text)
                    AuthField(email, strings.authEmailHint, `ComposableSingletons$AuthBottomSheetKt`.signUpEmailIcon, KeyboardType.Email)
                    AuthField(password, strings.authPasswordHint, `ComposableSingletons$AuthBottomSheetKt`.signUpPasswordIcon, KeyboardType.Password)
                    Spacer(Modifier.height(12.dp))
                    AuthSubmitButton(strings.authSignUpTab, isLoading.value) {
                        // Only email and password are checked, so sign-up can go ahead with a
                        // blank displayName.
                        submit(email, password) {
                            signUp(context, onAuthSuccess, onDismissRequest, email, password, displayName, isLoading, errorMessage)
                        }
                    }
                    TextButton(onClick = { switchTab(AuthTab.SIGN_IN) }) {
                        Text(strings.authSwitchToLogin, color = AccentSpotify, fontSize = 13.sp)
                    }
                }
                AuthTab.FORGOT_PASSWORD -> {
                    AuthField(email, strings.authEmailHint, `ComposableSingletons$AuthBottomSheetKt`.resetEmailIcon, KeyboardType.Email)
                    Spacer(Modifier.height(12.dp))
                    AuthSubmitButton(strings.authSendResetAction, isLoading.value) {
                        submit(email) {
                            // resetPassword also gets infoMessage and currentTab, so it can show a
                            // notice and change the form after sending.
                            resetPassword(email, isLoading, infoMessage, currentTab, errorMessage)
                        }
                    }
                    // Opens the code form without sending again, for a code already received.
                    TextButton(
                        onClick = { switchTab(AuthTab.ENTER_OTP) },
                        content = `ComposableSingletons$AuthBottomSheetKt`.enterCodeLink
                    )
                    TextButton(onClick = { switchTab(AuthTab.SIGN_IN) }) {
                        Text(strings.authSwitchToLogin, color = TextMuted, fontSize = 13.sp)
                    }
                }
                AuthTab.ENTER_OTP -> {
                    AuthField(otpCode, strings.authResetTokenHint, `ComposableSingletons$AuthBottomSheetKt`.resetCodeIcon, KeyboardType.Number)
                    AuthField(newPassword, strings.authNewPassHint, `ComposableSingletons$AuthBottomSheetKt`.newPasswordIcon, KeyboardType.Password)
                    Spacer(Modifier.height(12.dp))
                    AuthSubmitButton(strings.authFinishResetAction, isLoading.value) {
                        // Only the trimmed length is checked: "12345" fails, while "123456" and
                        // "1234567" pass. The message is passed as invalid, so it shows only when
                        // no field is blank.
                        val shortCode = if (otpCode.value.trim().length < 6) {
                            if (isEs) "El código debe tener 6 dígitos" else "The code must have 6 digits"
                        } else null
                        submit(email, otpCode, newPassword, invalid = shortCode) {
                            resetPasswordWithOtp(context, onAuthSuccess, onDismissRequest, email, otpCode, newPassword, isLoading, errorMessage)
                        }
                    }
                    TextButton(onClick = { switchTab(AuthTab.SIGN_IN) }) {
                        Text(strings.authSwitchToLogin, color = TextMuted, fontSize = 13.sp)
                    }
                }
            }

            // Notices show above errors. submit clears only errorMessage, so a notice can stay on
            // screen until switchTab clears it.
            infoMessage.value?.let {
                Text(it, color = AccentSpotify, fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp))
            }
            errorMessage.value?.let {
                Text(it, color = AccentDanger, fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp))
            }

            // Continuing as a guest only dismisses the sheet; no account state is touched here.
            TextButton(onClick = onDismissRequest, modifier = Modifier.padding(top = 8.dp)) {
                Text(strings.authGuestAction, color = TextDim, fontSize = 14.sp)
            }
        }
    }
}

/**
 * Draws one labelled field bound to a shared MutableState; typing writes straight back into it.
 */
@Composable
private fun AuthField(
    value: MutableState<String>,
    label: String,
    leadingIcon: @Composable () -> Unit,
    keyboardType: KeyboardType
) {
    // A Password keyboard type also masks the text, so passing KeyboardType.Password is what hides
    // a field's contents.
    val secret = keyboardType == KeyboardType.Password
    OutlinedTextField(
        value = value.value,
        onValueChange = { value.value = it },
        label = { Text(label) },
        leadingIcon = leadingIcon,
        singleLine = true,
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = TextMain,
            unfocusedTextColor = TextMain,
            focusedBorderColor = AccentSpotify,
            unfocusedBorderColor = BorderSubtle,
            focusedLabelColor = AccentSpotify,
            unfocusedLabelColor = TextDim
        ),
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
    )
}

/**
 * Draws a form's full-width submit button. While isLoading is true, it is disabled and a spinner
 * replaces its label.
 */
@Composable
private fun AuthSubmitButton(text: String, isLoading: Boolean, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        enabled = !isLoading,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(containerColor = AccentSpotify, contentColor = PureOled)
    ) {
        if (isLoading) {
            CircularProgressIndicator(color = PureOled, strokeWidth = 2.dp, modifier = Modifier.size(18.dp))
        } else {
            Text(text, fontWeight = FontWeight.Bold)
        }
    }
}
