package com.gallavia.nativeapp.data.network

import okhttp3.Interceptor

/**
 * The one setting that points every outside host the app names at this machine's stand-ins
 * (stubs/server). Its value is a base like "http://127.0.0.1:PORT", read at call time from the
 * system property "prism.outside.hosts", else the environment variable PRISM_OUTSIDE_HOSTS. Set, a
 * call to https://HOST/path?q goes to BASE/HOST/path?q; unset, the real hosts are used as written.
 */
object OutsideHosts {

    private fun base(): String? =
        (System.getProperty("prism.outside.hosts") ?: System.getenv("PRISM_OUTSIDE_HOSTS"))
            ?.trim()?.trimEnd('/')?.takeIf { it.isNotEmpty() }

    /** Rewrites each OkHttp request's https URL; a no-op when the setting is unset. */
    val interceptor: Interceptor = Interceptor { chain ->
        val request = chain.request()
        val original = request.url.toString()
        val target = url(original)
        if (target == original) chain.proceed(request)
        else chain.proceed(request.newBuilder().url(target).build())
    }

    /** The same rewrite for HttpURLConnection and plain strings. */
    fun url(url: String): String {
        val base = base() ?: return url
        if (!url.startsWith("https://")) return url
        return "$base/${url.removePrefix("https://")}"
    }
}
