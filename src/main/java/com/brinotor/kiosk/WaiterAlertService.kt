package com.brinotor.kiosk

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.util.Base64
import android.util.Log
import android.webkit.CookieManager
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * Native waiter-standby polling, active only while the screen is OFF. This process
 * polls independently of the web page and triggers the watch (WearableBridge) and the
 * phone's own TTS/audio (AudioBridge) from the same parsed response.
 *
 * It only fetches while the screen is off, so an open app is never double-called.
 */
class WaiterAlertService : Service() {

    private val handler = Handler(Looper.getMainLooper())
    private val prefs: SharedPreferences by lazy { getSharedPreferences("waiter_alerts", MODE_PRIVATE) }
    private var polling = false
    /** True while a poll's thread runs. */
    @Volatile private var busy = false

    private val screenReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent?) {
            // SCREEN_OFF: start polling. SCREEN_ON: stop immediately and re-baseline the web page.
            when (intent?.action) {
                Intent.ACTION_SCREEN_OFF -> startPolling()
                Intent.ACTION_SCREEN_ON -> {
                    stopPolling()
                    rebaselinePage()
                }
            }
        }
    }

    private val pollRunnable = object : Runnable {
        override fun run() {
            // stopPolling clears the flag, so a tick already dequeued exits without fetching.
            if (!polling) return
            // Fetch off the main thread, one poll at a time: a tick that finds the last fetch still
            // running skips it, so two polls never read the same cursors.
            if (!busy) { busy = true; Thread { try { pollOnce() } finally { busy = false } }.start() }
            // The next tick is scheduled every 20 s whether or not the fetch thread started above
            // has finished.
            handler.postDelayed(this, POLL_MS)
        }
    }

    /** API 31+: true if either BLUETOOTH_CONNECT or BLUETOOTH_SCAN is granted. */
    private fun bluetoothGranted(): Boolean {
        // Below API 31 these Bluetooth permissions are not runtime permissions.
        if (Build.VERSION.SDK_INT < 31) return true
        return ContextCompat.checkSelfPermission(
            this, android.Manifest.permission.BLUETOOTH_CONNECT
        ) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(
                this, android.Manifest.permission.BLUETOOTH_SCAN
            ) == PackageManager.PERMISSION_GRANTED
    }

    /** Start foreground with the best type we're allowed, degrading safely (no crash). */
    private fun startForegroundSafely(): Boolean {
        val type = when {
            // Below API 29 no foreground service type is passed.
            Build.VERSION.SDK_INT < 29 -> 0
            bluetoothGranted() -> ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
            else -> ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
        }
        return try {
            ServiceCompat.startForeground(this, NOTIF_ID, buildNotification(), type)
            true
        } catch (e: Exception) {
            // A refusal is logged, not thrown; the caller stops the service.
            Log.w(TAG, "startForeground refused (type=$type) — standby alerts off this session", e)
            false
        }
    }

    override fun onCreate() {
        super.onCreate()
        createChannel()
        // Without foreground status the service does not keep running, so it stops itself instead.
        if (!startForegroundSafely()) {
            stopSelf()
            return
        }
        // SCREEN_OFF/SCREEN_ON are only delivered to receivers registered at runtime.
        val f = IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_OFF)
            addAction(Intent.ACTION_SCREEN_ON)
        }
        registerReceiver(screenReceiver, f)

        // If we're started while the screen is already off, begin polling at once.
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        // Screen broadcasts only report changes, so the current state is checked once here.
        if (!pm.isInteractive) startPolling()
        Log.i(TAG, "service up")
    }

    /**
     * START_STICKY makes the system recreate the service after it is killed, and onCreate then
     * runs again.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        stopPolling()
        // When startForeground was refused, onCreate returned before registering, so unregistering
        // throws and the exception is swallowed.
        try { unregisterReceiver(screenReceiver) } catch (_: Exception) {}
        super.onDestroy()
    }

    private fun startPolling() {
        // Both onCreate and SCREEN_OFF can call this, and the guard keeps pollRunnable from being
        // posted twice.
        if (polling) return
        polling = true
        // The first fetch comes 3 s after the screen goes off, then every POLL_MS.
        handler.postDelayed(pollRunnable, 3000)
        Log.i(TAG, "screen OFF — native polling started")
    }

    private fun stopPolling() {
        polling = false
        handler.removeCallbacks(pollRunnable)
        Log.i(TAG, "screen ON — native polling stopped")
    }

    /**
     * Screen came back: reset the waiter page's watch dedup state and drop the stored
     * poll cursors.
     */
    private fun rebaselinePage() {
        // Each reset is inside try/catch, so globals the page has not defined cannot throw.
        val js = "try{_wearSeenSales=null;_wearSeenCalls=null;_wearKitchenPrev=null;" +
            "_wearCardFailPrev=null;_wearSeenResIds=null;_wearTableChatPrev=null;_wearSeenClips=null;}" +
            "catch(e){}"
        // evaluateJavascript must run on the WebView's thread, hence the post. Nothing runs when
        // no WebView is registered.
        Bridges.web?.let { w -> w.post { w.evaluateJavascript(js, null) } }
        // With the prefs cleared, every cursor reads as 0, so the next poll asks from the start.
        prefs.edit().clear().apply()
    }

    /** One poll: fetch new alerts since the stored cursors and announce them. */
    private fun pollOnce() {
        val origin = baseOrigin() ?: return
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        // PARTIAL_WAKE_LOCK keeps the CPU alive (the screen stays off). Bounded + released in
        // a finally so a stuck poll can never drain the battery.
        val wl = pm.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK, "lb:waiterAlerts"
        )
        try {
            // The 15 s timeout bounds the lock even if the finally is never reached. A release
            // after the timeout throws, which is swallowed below.
            wl.acquire(15_000)
            val q = "since_sale=${prefs.getInt("sale", 0)}" +
                "&since_chat=${prefs.getInt("chat", 0)}" +
                "&since_kchat=${prefs.getInt("kchat", 0)}" +
                "&since_svc=${prefs.getInt("svc", 0)}" +
                "&since_clip=${prefs.getInt("clip", 0)}" +
                "&since_ready=${prefs.getLong("ready", 0L)}"
            val body = httpGet("$origin/manage/restaurant/api/waiter-alerts/?$q") ?: return
            val d = JSONObject(body)
            // A response without ok leaves the cursors untouched, so the next poll asks for the
            // same range again.
            if (!d.optBoolean("ok")) return
            val cur = d.optJSONObject("cursors") ?: return
            // Cursors are saved before any alert is announced, so an exception while announcing
            // never replays those alerts on the next poll. A cursor missing from the response is
            // stored as 0.
            prefs.edit()
                .putInt("sale", cur.optInt("sale"))
                .putInt("chat", cur.optInt("chat"))
                .putInt("kchat", cur.optInt("kchat"))
                .putInt("svc", cur.optInt("svc"))
                .putInt("clip", cur.optInt("clip"))
                .putLong("ready", cur.optLong("ready", 0))        // long cursor — never cast to Int
                .apply()
            // A baseline response only advances the cursors and announces nothing.
            if (!d.optBoolean("baseline")) {
                // Announce synchronously and in order on the polling thread, while the wake
                // lock is held.
                val alerts = d.optJSONArray("alerts")
                if (alerts != null) {
                    for (i in 0 until alerts.length()) {
                        announce(alerts.getJSONObject(i), origin)
                    }
                }
            }
            // Tell the watch which items are still open.
            d.optJSONObject("open")?.let { Bridges.wearable?.keep(openIds(it)) }
        } catch (e: Exception) {
            Log.w(TAG, "poll failed: ${e.message}")
        } finally {
            try { wl.release() } catch (_: Exception) { /* already released by timeout */ }
        }
    }

    private fun announce(a: JSONObject, origin: String) {
        val kind = a.optString("kind")
        val table = a.optString("table")
        val speak = a.optString("speak")
        // Voice note: show a card on the watch, then download and play the recording on the phone.
        if (kind == "clip") {
            val url = a.optString("url")
            if (url.isNotBlank()) {
                Bridges.wearable?.push(
                    JSONObject().put("t", "info").put("id", "v:${a.optLong("id")}")
                        .put("title", "Ασύρματος").put("icon", "mic").put("act", "ok")
                        .put("buzz", 1)
                )
                // Runs on the polling thread. readTimeout for audio is 15 s, longer than the 8 s
                // for JSON.
                fetchClipB64("$origin$url")?.let { Bridges.audio?.playAudio(it) }
            }
            return
        }
        // Watch (only when linked).
        Bridges.wearable?.push(watchCard(a, kind, table, speak))
        // Phone audio.
        if (speak.isNotBlank()) Bridges.audio?.speak(speak, "el-GR")
    }

    /** Map a server alert to the watch's compact text-card protocol (title/body/icon/act). */
    private fun watchCard(a: JSONObject, kind: String, table: String, speak: String): JSONObject {
        val id = a.optLong("id")
        // An empty table falls back to the product name. The title is limited to 30 chars, and the
        // kchat case overrides it below.
        val baseTitle = if (table.isNotBlank()) table else "BrinoTor"
        val o = JSONObject().put("title", baseTitle.take(30))
        when (kind) {
            "order" -> o.put("t", "order").put("id", "s:$id").put("icon", "order")
                .put("body", watchCardLines(a, speak)).put("total", a.optString("total"))
                .put("act", "accept").put("sale", id).put("buzz", 3)
            "kchat" -> o.put("t", "chat").put("id", "k:$id").put("title", "Κουζίνα").put("icon", "chat")
                .put("body", speak.removePrefix("Κουζίνα: ").take(160)).put("act", "ok").put("buzz", 2)
            "ready" -> o.put("t", "ready").put("id", "r:$id").put("icon", "dish")
                .put("body", watchCardLines(a, speak)).put("act", "take")
                .put("sale", id).put("buzz", 2)
            "svc" -> {
                val kindTxt = when (a.optString("call_kind")) {
                    "water" -> "Θέλει νερό"
                    "bill" -> "Ζητάει λογαριασμό"
                    "cutlery" -> "Μαχαιροπίρουνα"
                    "review" -> "Χαμηλή βαθμολογία"
                    else -> "Κλήση σερβιτόρου"
                }
                val ico = when (a.optString("call_kind")) {
                    "water" -> "drop"; "bill" -> "receipt"; "cutlery" -> "fork"; else -> "bell"
                }
                o.put("t", "call").put("id", "c:$id").put("icon", ico)
                    .put("body", kindTxt).put("act", "go").put("call", id).put("buzz", 2)
            }
            else -> o.put("t", "chat").put("id", "m:$id").put("icon", "chat")
                .put("body", speak.take(160)).put("act", "ok").put("buzz", 2)
        }
        return o
    }

    /** Lines → compact body joined by '|' (at most 8 lines of 40 chars). */
    private fun watchCardLines(a: JSONObject, speak: String): String {
        // With no lines array the body falls back to the spoken text, cut to 140 chars.
        val arr = a.optJSONArray("lines") ?: return speak.take(140)
        // Example: 10 lines of 50 chars give the first 8 lines, each cut to 40 chars, joined as
        // "l1|l2|…|l8".
        return (0 until minOf(arr.length(), 8)).joinToString("|") { arr.optString(it).take(40) }
    }

    /** Pack the open holds, pending, calls and ready ids as prefixed strings. */
    private fun openIds(open: JSONObject): JSONArray {
        val out = JSONArray()
        fun add(key: String, prefix: String) {
            val a = open.optJSONArray(key) ?: return
            // A non-numeric entry becomes 0, giving for example "c:0".
            for (i in 0 until a.length()) out.put("$prefix:${a.optLong(i)}")
        }
        // Holds and pending both use the "s" prefix, the same one order cards use ("s:$id"), so
        // the watch matches them.
        add("holds", "s"); add("pending", "s"); add("calls", "c"); add("ready", "r")
        return out
    }

    private fun baseOrigin(): String? = try {
        // Only scheme and host are kept, so any port or path in dashboard_url is dropped.
        val u = Uri.parse(getString(R.string.dashboard_url))
        "${u.scheme}://${u.host}"
    } catch (_: Exception) { null }

    /** Plain GET carrying the WebView session cookie. */
    private fun httpGet(url: String): String? {
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 8_000; readTimeout = 8_000
                // The WebView's cookies for this URL are sent, so the request uses the page's
                // logged-in session.
                CookieManager.getInstance().getCookie(url)?.let { setRequestProperty("Cookie", it) }
            }
            // Any non-200 status yields null, which ends the poll before the cursors are read or
            // changed.
            if (conn.responseCode == 200) conn.inputStream.bufferedReader().readText() else null
        } catch (_: Exception) {
            null
        } finally {
            conn?.disconnect()
        }
    }

    /** Fetch an audio clip as base64, or null on any failure. */
    private fun fetchClipB64(url: String): String? {
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 8_000; readTimeout = 15_000
                CookieManager.getInstance().getCookie(url)?.let { setRequestProperty("Cookie", it) }
            }
            if (conn.responseCode == 200) {
                // NO_WRAP keeps the base64 on one line without newlines.
                Base64.encodeToString(conn.inputStream.readBytes(), Base64.NO_WRAP)
            } else null
        } catch (_: Exception) {
            null
        } finally {
            conn?.disconnect()
        }
    }

    private fun createChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val ch = NotificationChannel(
                CHANNEL_ID, "Ειδοποιήσεις σερβιτόρου",
                NotificationManager.IMPORTANCE_MIN
            ).apply { description = "Κρατά ζωντανές τις ειδοποιήσεις με κλειστή οθόνη" }
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(ch)
        }
    }

    private fun buildNotification(): Notification {
        // FLAG_IMMUTABLE is required for PendingIntents on API 31+.
        val pi = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )
        val b = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            Notification.Builder(this, CHANNEL_ID) else Notification.Builder(this)
        return b.setContentTitle("BrinoTor ενεργό")
            .setContentText("Ειδοποιήσεις παραγγελιών και μηνυμάτων σε λειτουργία")
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentIntent(pi)
            .setOngoing(true)
            .build()
    }

    companion object {
        private const val TAG = "WaiterAlertSvc"
        private const val CHANNEL_ID = "lb_waiter_alerts"
        private const val NOTIF_ID = 41
        private const val POLL_MS = 20_000L
    }
}
