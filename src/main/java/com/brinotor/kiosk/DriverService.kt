package com.brinotor.kiosk

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import android.webkit.CookieManager
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class DriverService : Service() {

    private val prefs by lazy { getSharedPreferences("driver_svc", MODE_PRIVATE) }

    private var feedUrl = ""
    private var reportUrl = ""
    private var tenant = ""        // "which shop this phone serves" — see poll()
    private var csrf = ""          // token handed over by the app; blank means the cookie's token is used
    private var cursor = 0
    private var lastOffer = 0
    private var lastMsg = 0
    private var polling = false
    /** True while a poll's thread runs. */
    @Volatile private var busy = false
    private var listening = false
    private val handler = Handler(Looper.getMainLooper())

    /** Forwards every fix to the report endpoint off the main thread. */
    private val locListener = object : LocationListener {
        // Network I/O is not allowed on the main thread, so each fix is posted from its own
        // thread.
        override fun onLocationChanged(loc: Location) { Thread { postFix(loc) }.start() }
        override fun onProviderEnabled(p: String) {}
        override fun onProviderDisabled(p: String) {}
        @Deprecated("pre-30 callback")
        override fun onStatusChanged(p: String?, s: Int, e: Bundle?) {}
    }

    private val pollRunnable = object : Runnable {
        override fun run() {
            if (!polling) return
            // One poll at a time: a tick that finds the last one still running skips it.
            if (!busy) { busy = true; Thread { try { poll() } finally { busy = false } }.start() }
            // Rescheduled on the main looper whatever poll() does, so a failed or skipped poll
            // still leaves the next one 20 s later.
            handler.postDelayed(this, POLL_MS)
        }
    }

    override fun onCreate() {
        super.onCreate()
        createChannels()
        // If the service cannot go foreground it stops at once, and lastError records why.
        if (!startForegroundSafely()) {
            lastError = "foreground refused"
            stopSelf()
            return
        }
        running = true
        Log.i(TAG, "service up")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Persist whatever the shell handed us so a START_STICKY restart (process dead, intent gone)
        // can still poll. A missing extra keeps the old value.
        intent?.getStringExtra(EXTRA_FEED)?.let { prefs.edit().putString("feed_url", it).apply() }
        intent?.getStringExtra(EXTRA_REPORT)?.let { prefs.edit().putString("report_url", it).apply() }
        intent?.getStringExtra(EXTRA_CSRF)?.let { prefs.edit().putString("csrf", it).apply() }
        intent?.getStringExtra(EXTRA_TENANT)?.let { prefs.edit().putString("tenant", it).apply() }

        feedUrl = absolute(prefs.getString("feed_url", "") ?: "")
        reportUrl = absolute(prefs.getString("report_url", "") ?: "")
        csrf = prefs.getString("csrf", "") ?: ""
        tenant = prefs.getString("tenant", "") ?: ""
        // Without both URLs there is nothing to poll or report to. START_NOT_STICKY keeps the
        // system from restarting the service only to stop again.
        if (feedUrl.isBlank() || reportUrl.isBlank()) { stopSelf(); return START_NOT_STICKY }

        // Repeated start commands must not stack extra poll loops on the handler.
        if (!polling) { polling = true; handler.post(pollRunnable) }
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        running = false; polling = false
        // This only stops future ticks. A poll thread already running still finishes, but starts no
        // position updates.
        handler.removeCallbacks(pollRunnable)
        stopFixes()
        super.onDestroy()
    }

    private fun poll() {
        // A null body (non-200 or a network error) skips this round and leaves cursor and alerts
        // untouched.
        val body = httpGet("$feedUrl?since=$cursor") ?: return
        try {
            val d = JSONObject(body)
            if (!d.optBoolean("ok")) return
            // If the feed names another shop than the one this phone serves, drop the credentials
            // and stop. An empty tenant on either side can't be checked and is let through.
            val said = d.optString("tenant", "")
            if (tenant.isNotBlank() && said.isNotBlank() && said != tenant) {
                Log.w(TAG, "feed belongs to '$said' but we serve '$tenant' — stopping")
                forget()
                // forget() also clears the saved prefs, so a later START_STICKY restart finds
                // blank URLs and stops at the blank-URL check in onStartCommand.
                stopSelf(); return
            }
            // Captured before the cursor moves, so the first poll after a start (cursor 0) raises
            // no alert for the "new" backlog. Only polls after that one can fire.
            val fresh = cursor == 0
            // A missing "cursor" keeps the previous value, so the next request asks from the same
            // point.
            cursor = d.optInt("cursor", cursor)

            // The server decides whether position updates should flow.
            if (d.optBoolean("tracking")) startFixes() else stopFixes()

            val offer = d.optJSONObject("offer")
            // The offer is announced once per id.
            if (offer != null && offer.optInt("id") != lastOffer) {
                lastOffer = offer.optInt("id")
                val who = offer.optString("name"); val no = offer.optInt("ticket")
                alert("Παράδοση για εσένα — δέξου την",
                    "#$no${if (who.isBlank()) "" else " · $who"} · ${offer.optString("addr")}")
            }
            // Clearing the remembered id lets the same offer alert again if it disappears from the
            // feed and comes back.
            if (offer == null) lastOffer = 0

            // Alert only on message ids we haven't seen — and not for the first one seen, so old
            // chat history doesn't fire when the service starts.
            d.optJSONObject("msg")?.let { m ->
                if (m.optInt("id") != lastMsg) {
                    val firstLook = lastMsg == 0
                    lastMsg = m.optInt("id")
                    if (!firstLook && m.optInt("unread") > 0) {
                        alert("Μήνυμα από το μαγαζί", m.optString("text"))
                    }
                }
            }

            val list = d.optJSONArray("new") ?: return
            // An empty list gives no alert. The text names the first entry's address, and the
            // title shows the count when there are several.
            if (fresh || list.length() == 0) return
            val first = list.getJSONObject(0)
            val who = first.optString("addr")
            alert(if (list.length() > 1) "${list.length()} νέες παραδόσεις" else "Νέα παράδοση",
                if (who.isBlank()) "Δείτε τη λίστα στην εφαρμογή" else who)
        } catch (e: Exception) {
            Log.w(TAG, "poll failed: ${e.message}")
        }
    }

    private fun locationGranted(): Boolean =
        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED ||
        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    /** Run ON the main looper: requestLocationUpdates has to be called from a Looper thread. */
    private fun startFixes() {
        if (listening || !locationGranted()) return
        val lm = getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return
        // requestLocationUpdates needs a Looper thread, and startFixes is called from the poll
        // thread, so the work is posted to the main looper.
        handler.post {
            // A poll that answers after onDestroy attaches nothing.
            if (!polling) return@post
            try {
                var any = false
                for (p in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
                    if (lm.isProviderEnabled(p)) {
                        lm.requestLocationUpdates(p, FIX_MS, FIX_METERS, locListener); any = true
                    }
                }
                // With both providers off nothing listens, and the next poll tries again.
                if (!any) return@post
                listening = true
                listeningNow = true
                Log.i(TAG, "position updates on")
            } catch (e: Exception) {
                Log.w(TAG, "requestLocationUpdates refused: ${e.message}")
            }
        }
    }

    private fun stopFixes() {
        if (!listening) return
        val lm = getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        handler.post {
            // One call detaches the listener from both providers, since the same listener was
            // registered for each.
            try { lm?.removeUpdates(locListener) } catch (_: Exception) {}
            listening = false
            listeningNow = false
            Log.i(TAG, "position updates off")
        }
    }

    private fun postFix(loc: Location) {
        lastFixAt = System.currentTimeMillis()
        // Example: a fix stamped 3500 ms before now gives 3.5. A fix time ahead of this clock is
        // clamped to 0.
        val ageSec = ((System.currentTimeMillis() - loc.time) / 1000.0).coerceAtLeast(0.0)
        val json = JSONObject().apply {
            put("latitude", loc.latitude); put("longitude", loc.longitude)
            if (loc.hasAccuracy()) put("accuracy_m", loc.accuracy.toInt())
            // Speed arrives in m/s. For example, 10 m/s × 3.6 = 36 km/h.
            if (loc.hasSpeed()) put("speed_kmh", (loc.speed * 3.6).toInt())
            put("age_sec", ageSec)
        }
        httpPost(reportUrl, json.toString())
    }

    /** Drop the dispatch credentials. Called when the feed belongs to another shop. */
    fun forget() {
        try {
            prefs.edit().remove("feed_url").remove("report_url").remove("csrf").remove("tenant").apply()
        } catch (e: Exception) {
            Log.w(TAG, "forget failed", e)
        }
        feedUrl = ""; reportUrl = ""; csrf = ""; tenant = ""
    }

    /** Complete a server-relative url against the dashboard host, so the intent can carry a path. */
    private fun absolute(url: String): String {
        // startsWith("http") covers both http and https. A relative "api/feed" gets a leading
        // slash and becomes "<scheme>://<host>/api/feed". Only the scheme and host of the
        // dashboard URL are kept.
        if (url.isBlank() || url.startsWith("http")) return url
        return try {
            val origin = Uri.parse(getString(R.string.dashboard_url))
            "${origin.scheme}://${origin.host}${if (url.startsWith("/")) url else "/$url"}"
        } catch (e: Exception) { url }
    }

    private fun httpGet(url: String): String? {
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 8000; readTimeout = 8000
                // A background service has no WebView to ride on, so it borrows the cookies the app
                // holds for this host.
                CookieManager.getInstance().getCookie(url)?.let { setRequestProperty("Cookie", it) }
            }
            if (conn.responseCode == 200) conn.inputStream.bufferedReader().readText() else null
        } catch (_: Exception) {
            null
        } finally {
            conn?.disconnect()
        }
    }

    /**
     * Example: the cookie string "a=1; csrftoken=xyz" gives "xyz". Without a csrftoken entry the
     * result is "".
     */
    private fun cookieToken(url: String): String =
        CookieManager.getInstance().getCookie(url)
            ?.split(';')?.map { it.trim() }
            ?.firstOrNull { it.startsWith("csrftoken=") }
            ?.substringAfter('=') ?: ""

    /** POST the json to [url]; on a 403 with the stored token, retry once with the cookie's token. */
    private fun httpPost(url: String, json: String, tokenOverride: String? = null) {
        var conn: HttpURLConnection? = null
        try {
            conn = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"; doOutput = true
                connectTimeout = 8000; readTimeout = 8000
                setRequestProperty("Content-Type", "application/json")
                val t = tokenOverride ?: csrf
                // With no stored or override token, the csrftoken value from the app's cookies is
                // sent instead.
                setRequestProperty("X-CSRFToken", t.ifBlank { cookieToken(url) })
                setRequestProperty("Referer", url)
                CookieManager.getInstance().getCookie(url)?.let { setRequestProperty("Cookie", it) }
            }
            conn.outputStream.use { it.write(json.toByteArray()) }
            // Recorded before any retry, so after a retry these hold the retry's result.
            lastPostCode = conn.responseCode; lastPostAt = System.currentTimeMillis()
            // Retries at most once: the recursive call passes a non-null tokenOverride, so a
            // second 403 ends here. It is skipped when the cookie holds no token or the same token
            // as the stored one.
            if (conn.responseCode == 403 && tokenOverride == null) {
                val t = cookieToken(url)
                if (t.isNotBlank() && t != csrf) {
                    Log.i(TAG, "report refused — retrying with the cookie's token")
                    conn.disconnect()
                    // The first connection is closed before recursing. The finally block then
                    // calls disconnect on it again.
                    return httpPost(url, json, t)
                }
            }
            if (conn.responseCode != 200) {
                lastError = "HTTP ${conn.responseCode}"
                Log.w(TAG, "report HTTP ${conn.responseCode}")
            } else lastError = ""
        } catch (e: Exception) {
            lastError = (e.message ?: e.javaClass.simpleName).take(120)
            Log.w(TAG, "report failed: ${e.message}")
        } finally {
            conn?.disconnect()
        }
    }

    // ── surfaces ───────────────────────────────────────────────────────────────────────

    private fun startForegroundSafely(): Boolean {
        // Claim the location type only while a location permission is held; otherwise run as data sync.
        val type = when {
            // Before API 29 the type argument is not used, so 0 is passed.
            Build.VERSION.SDK_INT < 29 -> 0
            locationGranted() -> ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
            else -> ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
        }
        return try {
            ServiceCompat.startForeground(
                this,
                NOTIF_ID,
                buildOngoing(),
                type
            )
            true
        } catch (e: Exception) {
            // Log the refusal and let the caller stop the service.
            Log.w(TAG, "startForeground refused (type=$type)", e)
            false
        }
    }

    private fun createChannels() {
        // Notification channels exist only from API 26.
        if (Build.VERSION.SDK_INT < 26) return
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_RUN, "Παραδόσεις σε εξέλιξη", NotificationManager.IMPORTANCE_MIN).apply {
                description = "Στέλνει τη θέση σας στο κατάστημα όσο έχετε παραγγελίες"
            }
        )
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_ORDERS, "Νέες παραδόσεις", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "Ήχος όταν μπαίνει νέα παραγγελία για παράδοση"
                enableVibration(true)
            }
        )
    }

    /**
     * FLAG_IMMUTABLE is required for PendingIntents from API 31.
     */
    private fun openApp(): PendingIntent =
        PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )

    private fun buildOngoing(): Notification {
        val b = if (Build.VERSION.SDK_INT >= 26) Notification.Builder(this, CHANNEL_RUN)
        else @Suppress("DEPRECATION") Notification.Builder(this)
        return b.setContentTitle("Παραδόσεις σε εξέλιξη")
            .setContentText("Η θέση σας στέλνεται στο κατάστημα όσο έχετε παραγγελίες")
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentIntent(openApp())
            .setOngoing(true)
            .build()
    }

    private fun alert(title: String, text: String) {
        val b = if (Build.VERSION.SDK_INT >= 26) Notification.Builder(this, CHANNEL_ORDERS)
        else @Suppress("DEPRECATION") Notification.Builder(this)
        val n = b.setContentTitle(title)
            .setContentText(text)
            .setSmallIcon(android.R.drawable.ic_dialog_map)
            .setContentIntent(openApp())
            .setAutoCancel(true)
            .setDefaults(Notification.DEFAULT_SOUND or Notification.DEFAULT_VIBRATE)
            .build()
        // Every alert shares ALERT_ID, so a new alert replaces the previous one instead of piling
        // up.
        try {
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(ALERT_ID, n)
        } catch (e: Exception) { Log.w(TAG, "alert failed: ${e.message}") }
    }

    companion object {
        private const val TAG = "DriverSvc"
        const val EXTRA_FEED = "feed_url"
        const val EXTRA_REPORT = "report_url"
        const val EXTRA_CSRF = "csrf"
        const val EXTRA_TENANT = "tenant"
        private const val CHANNEL_RUN = "lb_driver_run"
        private const val CHANNEL_ORDERS = "lb_driver_orders"
        /**
         * Kept distinct from ALERT_ID so an alert never replaces the ongoing foreground
         * notification.
         */
        private const val NOTIF_ID = 42
        private const val ALERT_ID = 43
        private const val POLL_MS = 20_000L
        private const val FIX_MS = 15_000L
        private const val FIX_METERS = 25f

        /** Whether the service is up in the foreground. */
        @Volatile var running: Boolean = false
        /** Whether position listeners are attached NOW (vs. just the foreground service). */
        @Volatile var listeningNow: Boolean = false
        /** Wall-clock time of the last fix received. */
        @Volatile var lastFixAt: Long = 0
        /** Last HTTP status returned by the report endpoint; 0 = "haven't posted yet". */
        @Volatile var lastPostCode: Int = 0
        /** Wall-clock time of the last report that got a response. */
        @Volatile var lastPostAt: Long = 0
        /** Last failure of the service or the report endpoint. Cleared on 200. */
        @Volatile var lastError: String = ""
    }
}
