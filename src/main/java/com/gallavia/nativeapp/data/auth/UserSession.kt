package com.gallavia.nativeapp.data.auth

import kotlinx.serialization.Serializable

/**
 * Sesión activa del usuario.
 */
@Serializable
data class UserSession(
    val userId: String,
    val email: String,
    val displayName: String,
    val avatarUrl: String? = null,
    val accessToken: String,
    val refreshToken: String = "",
    val expiresAt: Long = 0L,
)
