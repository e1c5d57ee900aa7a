/*
 * Downloads a JSON version description from VERSION_URL on the IO dispatcher and turns it into an
 * UpdateInfo. It then compares version_code with the installed BuildConfig.VERSION_CODE. Any
 * failure (HTTP status, parsing or network) becomes an Error with a message rather than an
 * exception.
 */
package com.briberia.angelguard.net

import com.briberia.angelguard.BuildConfig
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/** Compara la versión publicada en el repo de descargas con la instalada. */
object UpdateChecker {

    const val VERSION_URL = "https://updates.example/descargas/version.json"

    /**
     * Built lazily, on the first check.
     */
    private val client by lazy {
        OkHttpClient.Builder()
            .connectTimeout(12, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build()
    }

    suspend fun check(): UpdateCheckResult = withContext(Dispatchers.IO) {
        try {
            client.newCall(Request.Builder().url(VERSION_URL).build()).execute().use { resp ->
                if (!resp.isSuccessful) return@withContext UpdateCheckResult.Error("HTTP ${resp.code}")
                // A missing version_code, version_name or apk_url throws a JSONException, which
                // the catch below turns into Error. A missing notes key becomes an empty string.
                val o = JSONObject(resp.body?.string().orEmpty())
                val remote = UpdateInfo(
                    versionCode = o.getInt("version_code"),
                    versionName = o.getString("version_name"),
                    notes = o.optString("notes"),
                    apkUrl = o.getString("apk_url"),
                )
                // Strictly newer only: remote 12 against installed 12 gives UpToDate, and remote
                // 13 gives Available.
                if (remote.versionCode > BuildConfig.VERSION_CODE) {
                    UpdateCheckResult.Available(remote)
                } else {
                    UpdateCheckResult.UpToDate(remote)
                }
            }
        } catch (e: Exception) {
            // An exception without a message gets a generic text instead.
            UpdateCheckResult.Error(e.message ?: "error de red")
        }
    }
}
