/*
 * Downloads the update APK into the cache dir and hands it to the package installer through the
 * app's FileProvider (res/xml/file_paths).
 */
package com.pelravel.dinankit.kiosk

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

object AppUpdateInstaller {

    /**
     * One client is shared by every download. The 60 s read timeout limits each wait for data from
     * the socket, not the whole transfer, so a large APK may take longer as long as bytes keep
     * arriving.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    /**
     * Before Android O (API 26) there is no per-app install permission to check, so the answer is
     * true. From O on, the package manager reports whether this app may request package installs.
     */
    fun canInstallPackages(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O || context.packageManager.canRequestPackageInstalls()

    /** Fetches [url] off the main thread; [onProgress] gets 0..100 on the main thread. */
    suspend fun download(url: String, dir: File, versionCode: Int, onProgress: (Int) -> Unit): File =
        withContext(Dispatchers.IO) {
            client.newCall(Request.Builder().url(url).get().build()).execute().use { response ->
                if (!response.isSuccessful) throw IOException("Download failed: server returned ${response.code}")
                val body = response.body ?: throw IOException("Download failed: empty response")
                // contentLength() is -1 when the server sends no length. The percentage then stays
                // 0 until the final onProgress(100).
                val total = body.contentLength()
                // The file name carries the version code, so a second download of the same version
                // overwrites the earlier file.
                val file = File(dir, "dinankit-kiosk-$versionCode.apk")
                var done = 0L
                // shown starts at -1 so that the first chunk always reports its percent, even 0.
                var shown = -1
                body.byteStream().use { input ->
                    file.outputStream().use { out ->
                        val buffer = ByteArray(8192)
                        while (true) {
                            val n = input.read(buffer)
                            if (n < 0) break
                            out.write(buffer, 0, n)
                            done += n
                            // Example: with total 2,000,000 and done 1,000,000, percent is 50. The
                            // Long product is divided before toInt, so it cannot overflow Int. The
                            // callback fires only when the whole percent changes, so there are at
                            // most 101 hops to Main.
                            val percent = if (total > 0) (done * 100 / total).toInt() else 0
                            if (percent != shown) {
                                shown = percent
                                // withContext suspends the read loop until onProgress has run on
                                // the main thread.
                                withContext(Dispatchers.Main) { onProgress(percent) }
                            }
                        }
                    }
                }
                // A successful response with no bytes would leave an empty APK behind, so it is
                // deleted before failing.
                if (done == 0L) {
                    file.delete()
                    throw IOException("Download failed: empty file")
                }
                // Reports completion even when the length was unknown or the last chunk rounded
                // below 100.
                withContext(Dispatchers.Main) { onProgress(100) }
                file
            }
        }

    fun launchInstall(activity: Activity, apk: File) {
        // The authority is the package name plus ".fileprovider". getUriForFile throws
        // IllegalArgumentException when the file lies outside the provider's configured paths.
        val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", apk)
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        activity.startActivity(intent)
    }
}
