/*
 * Holds compile-time constants for the Supabase authentication endpoint and key.
 */
package com.gallavia.nativeapp.data.auth

object SupabaseConfig {
    const val BASE_URL = "https://auth-backend.example"
    const val ANON_KEY = "YOUR_SUPABASE_ANON_KEY"
}
