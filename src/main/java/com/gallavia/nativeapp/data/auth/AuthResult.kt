package com.gallavia.nativeapp.data.auth

/** Resultado de acciones de autenticación. */
sealed class AuthResult {
    /**
     * Success always carries a session; message is optional and defaults to null.
     */
    data class Success(val session: UserSession, val message: String? = null) : AuthResult()
    /** [isNetworkError] = true → error de conectividad. */
    data class Error(val message: String, val isNetworkError: Boolean = false) : AuthResult()
}
