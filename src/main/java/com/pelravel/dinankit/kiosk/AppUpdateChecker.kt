/*
 * Fetches a JSON update manifest over HTTP and compares its version code with the installed one.
 * check runs on the IO dispatcher, sends an uncached GET, parses the body into AppUpdateInfo and
 * returns UpdateAvailable, UpToDate or Error. Exceptions thrown while fetching or parsing become
 * an Error carrying their message.
 */
package com.pelravel.dinankit.kiosk

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

class AppUpdateChecker {

    /**
     * The 15-second connect and read timeouts make a stalled server end in an Error instead of
     * hanging.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    suspend fun check(manifestUrl: String, currentVersionCode: Int): UpdateCheckOutcome = withContext(Dispatchers.IO) {
        try {
            val url = manifestUrl.trim()
            if (url.isBlank()) {
                return@withContext UpdateCheckOutcome.Error("Update URL not configured")
            }
            val request = Request.Builder()
                .url(url)
                .header("Cache-Control", "no-cache")
                .get()
                .build()
            // use closes the response on the early returns below as well.
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    return@withContext UpdateCheckOutcome.Error("Server returned ${response.code}. Is dinankit-kiosk-update.json deployed?")
                }
                val body = response.body?.string().orEmpty()
                if (body.isBlank()) {
                    return@withContext UpdateCheckOutcome.Error("Empty update manifest")
                }
                val ob = JSONObject(body)
                val info = AppUpdateInfo(
                    versionCode = ob.optInt("versionCode", 0),
                    versionName = ob.optString("versionName", "?"),
                    apkUrl = ob.optString("apkUrl", "").trim(),
                    releaseNotes = ob.optString("releaseNotes", "").trim(),
                    forceUpdate = ob.optBoolean("forceUpdate", false)
                )
                // Absent fields fall back to 0 and an empty string, so this rejects a manifest
                // without versionCode or apkUrl.
                if (info.versionCode <= 0 || info.apkUrl.isBlank()) {
                    return@withContext UpdateCheckOutcome.Error("Invalid update manifest on server")
                }
                // Strictly greater: manifest 12 against installed 12 gives UpToDate, while 13
                // gives UpdateAvailable.
                if (info.versionCode > currentVersionCode) {
                    UpdateCheckOutcome.UpdateAvailable(info)
                } else {
                    UpdateCheckOutcome.UpToDate
                }
            }
        } catch (e: Exception) {
            UpdateCheckOutcome.Error(e.message ?: "Could not check for updates")
        }
    }
}
