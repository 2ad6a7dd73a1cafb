/*
 * The update check runs one blocking HTTP GET on the IO dispatcher and parses the body as a plain
 * JSON object. It then compares the feed's versionCode with the installed long version code and
 * builds an UpdateInfo only when the feed is strictly newer. A single OkHttp client, with
 * ten-second timeouts and the OutsideHosts interceptor, serves every call. Any exception, from the
 * network, parsing or a missing key, is logged and becomes null.
 */
package com.gallavia.nativeapp.update

import android.content.Context
import android.util.Log
import androidx.core.content.pm.PackageInfoCompat
import com.gallavia.nativeapp.data.network.OutsideHosts
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Reads the OTA update feed, a small JSON document
 * {"versionCode":N,"versionName":"x","notes":"..","downloadUrl":".."}, and offers the release when
 * its versionCode is above the installed one. A feed that cannot be read counts as no update.
 */
object UpdateManager {
    private const val TAG = "UpdateManager"
    private const val FEED_URL = "https://updates.gallavia.example/latest.json"

    private val json = Json { ignoreUnknownKeys = true }
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .addInterceptor(OutsideHosts.interceptor)
        .build()

    suspend fun checkForUpdates(context: Context): UpdateInfo? = withContext(Dispatchers.IO) {
        try {
            // execute() blocks, which is why the whole check runs on Dispatchers.IO; use closes
            // the response even on the early null return for a non-2xx status.
            val feed = httpClient.newCall(Request.Builder().url(FEED_URL).get().build()).execute().use { response ->
                if (!response.isSuccessful) return@withContext null
                // A body that is missing or is not a JSON object throws here and ends in the catch
                // below.
                json.parseToJsonElement(response.body?.string() ?: "").jsonObject
            }
            val installed = context.packageManager.getPackageInfo(context.packageName, 0)
            // getValue throws when versionCode is absent, and long throws when it is not a number.
            // Equal codes count as no update: with installed 42, a feed of 42 returns null and a
            // feed of 43 returns the info.
            if (feed.getValue("versionCode").jsonPrimitive.long <= PackageInfoCompat.getLongVersionCode(installed)) {
                return@withContext null
            }
            // versionName and notes fall back to empty strings when absent, but downloadUrl is
            // required, so without it getValue throws and the result is null.
            UpdateInfo(
                versionName = feed["versionName"]?.jsonPrimitive?.content ?: "",
                notes = feed["notes"]?.jsonPrimitive?.content ?: "",
                downloadUrl = feed.getValue("downloadUrl").jsonPrimitive.content,
            )
        } catch (e: Exception) {
            Log.w(TAG, "Update check failed: ${e.message}")
            null
        }
    }
}
