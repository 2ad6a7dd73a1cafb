/*
 * The two public methods choose a subject and an HTML body from the spanish flag and put the name
 * into them. They then pass both to send, the one place that builds the JSON payload and posts it
 * through the shared client. A send finishes only after the response has been read and closed.
 * Nothing is queued or retried.
 */
package com.gallavia.nativeapp.data.email

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.add
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Sends the account emails through the Resend email API (POST /emails with from, to, subject and
 * html), in Spanish or English. It blocks, so callers run it off the main thread; a failed send
 * throws, and callers treat the email as best effort.
 */
object ResendEmailManager {
    private const val RESEND_URL = "https://api.resend.com/emails"
    private const val RESEND_API_KEY = "YOUR_RESEND_API_KEY"
    private const val FROM = "Prism Media <no-reply@prism-media.example>"

    /**
     * The payload is encoded as UTF-8 JSON under this media type.
     */
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()
    /**
     * One client is built once and reused for every send. A connect over 15 seconds or a read gap
     * over 20 seconds fails the call with an IOException, and every request also passes through
     * OutsideHosts.interceptor.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .addInterceptor(com.gallavia.nativeapp.data.network.OutsideHosts.interceptor)
        .build()

    /**
     * spanish picks one of the two fixed texts. The name is put unchanged into both the subject
     * and the heading.
     */
    fun sendWelcomeEmail(email: String, name: String, spanish: Boolean) {
        if (spanish) {
            send(email, "¡Bienvenido a Prism, $name!",
                "<h1>¡Hola, $name!</h1><p>Tu cuenta Prism está lista. Tu biblioteca y tus playlists se sincronizarán en todos tus dispositivos.</p>")
        } else {
            send(email, "Welcome to Prism, $name!",
                "<h1>Hi, $name!</h1><p>Your Prism account is ready. Your library and playlists will sync across all your devices.</p>")
        }
    }

    /**
     * Works the same way as sendWelcomeEmail, but here the name appears only in the body, not in
     * the subject.
     */
    fun sendPasswordChangedNotification(email: String, name: String, spanish: Boolean) {
        if (spanish) {
            send(email, "Tu contraseña de Prism ha cambiado",
                "<p>Hola, $name:</p><p>La contraseña de tu cuenta Prism se cambió correctamente. Si no fuiste tú, restablécela de inmediato.</p>")
        } else {
            send(email, "Your Prism password was changed",
                "<p>Hi, $name,</p><p>The password of your Prism account was changed successfully. If this wasn't you, reset it right away.</p>")
        }
    }

    /**
     * to is sent as a JSON array holding one address, so each call mails exactly one recipient.
     */
    private fun send(to: String, subject: String, html: String) {
        val payload = buildJsonObject {
            put("from", FROM)
            putJsonArray("to") { add(to) }
            put("subject", subject)
            put("html", html)
        }
        // The bearer token in the Authorization header is what the API uses to accept the call.
        val request = Request.Builder()
            .url(RESEND_URL)
            .header("Authorization", "Bearer $RESEND_API_KEY")
            .header("Content-Type", "application/json")
            .post(payload.toString().toRequestBody(jsonMediaType))
            .build()
        // execute waits on the calling thread. use closes the response on every path, and any
        // status outside 200 to 299 throws with the code in its message, so returning normally
        // means the API accepted the email.
        httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("Resend answered ${response.code}")
        }
    }
}
