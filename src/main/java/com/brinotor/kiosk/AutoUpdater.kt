/*
 * Checks a dashboard endpoint for a newer build, downloads that APK into the app cache and opens
 * the system package installer on it. start() posts a self-reposting main-looper Runnable that
 * first fires after 1.5 s and then every 30 minutes. stop() cancels it, and checkNow() runs a
 * single check without changing that schedule. Each check runs on a new Thread: fetchLatest, then
 * downloadApk, then promptInstall posted back to the main looper. Any exception is logged and ends
 * that check.
 */
package com.brinotor.kiosk

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

/**
 * In-app self-update for the kiosk. Polls the dashboard every 30 min for a
 * newer APK and, if found, downloads it to the app cache and fires the system
 * package installer.
 */
class AutoUpdater(private val activity: Activity, private val dashboardOrigin: String) {

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Reposts itself after each run to keep the cycle going; checkAsync only starts a thread, so
     * run returns at once.
     */
    private val periodic = object : Runnable {
        override fun run() {
            checkAsync()
            handler.postDelayed(this, CHECK_INTERVAL_MS)
        }
    }

    fun start() {
        // Removing first keeps repeated start() calls from stacking several copies of the loop.
        handler.removeCallbacks(periodic)
        handler.postDelayed(periodic, INITIAL_DELAY_MS)
    }

    fun stop() {
        handler.removeCallbacks(periodic)
    }

    fun checkNow() {
        Log.i(TAG, "checkNow() triggered manually")
        checkAsync()
    }

    private fun checkAsync() {
        Thread {
            try {
                val latest = fetchLatest() ?: return@Thread
                if (!latest.optBoolean("available", false)) return@Thread
                val remoteCode = latest.optInt("version_code", 0)
                val local = BuildConfig.VERSION_CODE
                // A missing version_code reads as 0 and never triggers an update; with local 12,
                // remote 12 stops here and remote 13 continues.
                if (remoteCode <= local) {
                    Log.i(TAG, "up to date: local=$local remote=$remoteCode")
                    return@Thread
                }
                // The ifBlank lambda returns from the thread, so an empty or absent apk_url ends
                // the check quietly.
                val apkUrl = latest.optString("apk_url", "").ifBlank { return@Thread }
                // Relative paths are appended directly to dashboardOrigin.
                val fullUrl = if (apkUrl.startsWith("http")) apkUrl else dashboardOrigin + apkUrl
                val name = latest.optString("version_name", "?")
                Log.i(TAG, "update available: local=$local remote=$remoteCode ($name)")
                val apk = downloadApk(fullUrl) ?: return@Thread
                // Hands off to the main looper, which launches the installer activity.
                handler.post { promptInstall(apk) }
            } catch (e: Exception) {
                Log.w(TAG, "auto-update check failed", e)
            }
        }.start()
    }

    private fun fetchLatest(): JSONObject? {
        val appType = activity.getString(R.string.app_type)
        // Trailing slashes are trimmed so the path starts with exactly one slash, and app_type is
        // URL-encoded as a query value.
        val url = URL(dashboardOrigin.trimEnd('/') + "/api/kiosk-apk/latest/?app_type=" +
                URLEncoder.encode(appType, "UTF-8"))
        Log.i(TAG, "GET $url")
        val conn = (url.openConnection() as HttpURLConnection).apply {
            connectTimeout = 5000
            readTimeout = 5000
            requestMethod = "GET"
        }
        // The finally block disconnects on every path, including the non-200 null return and JSON
        // parse errors.
        try {
            if (conn.responseCode != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, "latest returned ${conn.responseCode}")
                return null
            }
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            return JSONObject(body)
        } finally {
            conn.disconnect()
        }
    }

    private fun downloadApk(url: String): File? {
        val dir = File(activity.cacheDir, "update_apk").apply { mkdirs() }
        // The timestamp gives each download a distinct file name.
        val outFile = File(dir, "kiosk-${System.currentTimeMillis()}.apk")
        Log.i(TAG, "downloading $url${outFile.absolutePath}")
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15000
            readTimeout = 60000
            instanceFollowRedirects = true
        }
        try {
            if (conn.responseCode != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, "download returned ${conn.responseCode}")
                return null
            }
            // Copies in 64 KiB chunks, and use closes both streams even if the copy throws. That
            // exception reaches the catch in checkAsync.
            conn.inputStream.use { input ->
                FileOutputStream(outFile).use { out -> input.copyTo(out, 65536) }
            }
            Log.i(TAG, "download done: ${outFile.length()} bytes")
            return outFile
        } finally {
            conn.disconnect()
        }
    }

    private fun promptInstall(apk: File) {
        try {
            // The authority must match a FileProvider that covers the update_apk cache directory,
            // or this throws and the catch below logs it.
            val uri = FileProvider.getUriForFile(
                activity,
                "${activity.packageName}.fileprovider",
                apk
            )
            val install = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                // Grants the installer read access to the content URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            Log.i(TAG, "launching package installer")
            activity.startActivity(install)
        } catch (e: Exception) {
            Log.w(TAG, "install intent failed", e)
        }
    }

    companion object {
        private const val TAG = "AutoUpdater"
        private const val INITIAL_DELAY_MS = 1_500L
        /**
         * 30 × 60 × 1000 = 1,800,000 ms.
         */
        private const val CHECK_INTERVAL_MS = 30L * 60L * 1000L
    }
}
