/*
 * Enumerates four authentication modes: sign-in, sign-up, password recovery and one-time-code
 * entry.
 */
package com.gallavia.nativeapp.ui.components

enum class AuthTab { SIGN_IN, SIGN_UP, FORGOT_PASSWORD, ENTER_OTP }
