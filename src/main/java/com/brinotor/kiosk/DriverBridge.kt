package com.brinotor.kiosk

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.webkit.JavascriptInterface
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import org.json.JSONObject

/**
 * JS → Android bridge for driver tracking ("LBDriver"): the page hands [DriverService] its feed
 * and report URLs, CSRF token and shop, and the service polls and reports from then on, also with
 * the page closed. A JSON string in, a JSON string out, like [PrinterBridge].
 */
class DriverBridge(private val activity: Activity) {

    private fun ok(extra: JSONObject.() -> Unit = {}): String =
        JSONObject().put("ok", true).apply(extra).toString()

    private fun granted(perm: String) =
        ContextCompat.checkSelfPermission(activity, perm) == PackageManager.PERMISSION_GRANTED

    /** {feed_url, report_url, csrf, tenant}: a key the page leaves out keeps the service's stored value. */
    @JavascriptInterface
    fun start(json: String): String {
        val o = try { JSONObject(json) } catch (_: Exception) {
            return JSONObject().put("ok", false).put("error", "bad json").toString()
        }
        // DriverService sends position fixes only with a location permission.
        if (!granted(Manifest.permission.ACCESS_FINE_LOCATION) && !granted(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            activity.runOnUiThread {
                ActivityCompat.requestPermissions(activity, arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
                ), PERM_REQUEST)
            }
        }
        val i = Intent(activity, DriverService::class.java)
        for (k in listOf(DriverService.EXTRA_FEED, DriverService.EXTRA_REPORT,
                DriverService.EXTRA_CSRF, DriverService.EXTRA_TENANT)) {
            if (o.has(k)) i.putExtra(k, o.optString(k))
        }
        ContextCompat.startForegroundService(activity, i)
        return ok()
    }

    @JavascriptInterface
    fun stop(): String {
        activity.stopService(Intent(activity, DriverService::class.java))
        return ok()
    }

    @JavascriptInterface
    fun status(): String = ok {
        put("running", DriverService.running)
        put("listening_now", DriverService.listeningNow)
        put("last_fix_at", DriverService.lastFixAt)
        put("last_post_code", DriverService.lastPostCode)
        put("last_post_at", DriverService.lastPostAt)
        put("last_error", DriverService.lastError)
    }

    companion object {
        /** Request code for the location permission prompt. */
        const val PERM_REQUEST = 4473
    }
}
