/*
 * Keeps a BLE link between the kiosk and one paired watch and relays traffic between that watch,
 * the dashboard page in the WebView and the restaurant HTTP API. A scan starts from pair, connect,
 * notify2, the permission result or a disconnect retry. A match leads to connectTo, then MTU
 * negotiation, service discovery, the TX subscription and a hello frame. Outbound frames go
 * through writeLine, which cuts them into MTU-sized chunks on outQueue for the pump runnable to
 * drain on the main looper. Inbound notifications are rebuilt into lines by onTxData, which
 * updates watch status, runs act and req work on worker threads, and forwards anything else to the
 * page.
 */
package com.brinotor.kiosk

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.util.Log
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.Toast

import androidx.core.app.ActivityCompat

import java.net.HttpURLConnection
import java.net.URL
import java.util.ArrayDeque
import java.util.LinkedHashMap
import java.util.TimeZone
import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

/**
 * Links the kiosk to a smartwatch over BLE (Nordic UART Service).
 *
 * The dashboard runs in the app's WebView, so this bridge does the two jobs
 * the page can't: scan for / hold a BLE link to the watch, and run restaurant
 * actions for the watch through the API with the WebView's session cookie.
 *
 * Frames are newline-terminated JSON:
 *   phone → watch: {"t":"time"}{"t":"user"}{"t":"done"}{"t":"tbl_begin"}{"t":"tbl"}{"t":"tbl_end"}
 *                  {"t":"keep"} and the frames the page hands to notify / notify2
 *   watch → phone: {"t":"hi"}{"t":"bat"}{"t":"act",...}{"t":"req",...}
 * "act" frames are proxied here and answered back to the watch with {"t":"done"}.
 *
 * JS API: version / isConnected / status / pair / forget / notify / notify2 /
 * connect / setUser / lastRx. Status and unhandled watch lines are also
 * dispatched into the page as CustomEvent("lbwearable").
 */
class WearableBridge(private val activity: Activity) {

    companion object {
        private const val TAG = "LBWearable"

        // Nordic UART Service.
        private val NUS_SERVICE = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E")
        /**
         * The phone writes outbound chunks to RX, and the watch sends its lines back as
         * notifications on TX.
         */
        private val NUS_RX      = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E") // write
        private val NUS_TX      = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E") // notify
        /**
         * Standard Client Characteristic Configuration Descriptor; writing the enable value to it
         * is what makes the watch start sending TX notifications.
         */
        private val CCCD        = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        // Longest line (in bytes, newline included) sent to the watch.
        private const val MAX_LINE = 880

        /**
         * Request code passed to requestPermissions; it is public so the host activity can match
         * it in its permission result callback and then call onPermissionsResult.
         */
        const val PERM_REQUEST = 4471
    }

    // ── Watch link state ────────────────────────────────────────────────────
    private var gatt: BluetoothGatt? = null
    /**
     * The watch's RX characteristic; while it is null, writeLine drops frames and the pump stops;
     * it is reset on disconnect, pair, forget and shutdown.
     */
    private var rxChar: BluetoothGattCharacteristic? = null
    /**
     * Volatile because the JavascriptInterface methods read it on the WebView's binder thread,
     * while GATT callbacks and the main handler write it.
     */
    @Volatile private var connected = false
    @Volatile private var scanning = false
    /**
     * While set, scan results are collected for the picker rather than matched to the paired
     * address, and the scan timeout is 4 s instead of 20 s.
     */
    private var picking = false      // first-run / re-pair scan → picker opens
    private var wantLink = false     // auto-reconnect intent
    /**
     * 23 is the BLE default ATT MTU; onMtuChanged replaces it, and writeLine sends mtu minus the
     * 3-byte ATT header per chunk.
     */
    @Volatile private var mtu = 23

    /**
     * Filled from the watch's hi and bat frames and reported through status(); a battery of -1
     * means no reading yet.
     */
    @Volatile private var watchFw = ""
    @Volatile private var watchCode = ""
    @Volatile private var watchBat = -1
    @Volatile private var watchCharging = false
    /**
     * Last watch line that was not handled here, with its arrival time in ms; lastRx() reads the
     * pair.
     */
    @Volatile private var lastRxLine = ""
    @Volatile private var lastRxAt = 0L
    /**
     * Set by setUser and sent to the watch in the hello and on change, cut to 30 characters.
     */
    @Volatile private var userName = ""

    // Outbound chunk queue, drained by the pump runnable.
    private val outQueue = ArrayDeque<ByteArray>()
    /**
     * True while a pump run is scheduled, so writeLine never posts a second pump alongside a
     * running one.
     */
    private var pumping = false
    /**
     * Holds inbound text until a newline completes a line; onTxData consumes complete lines and
     * keeps the rest.
     */
    private val txBuf = StringBuilder()

    /**
     * Main-looper handler; the JS API, scan timeouts, retries and HTTP results post here so link
     * state changes on one thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Stores the paired watch under "addr" and "name"; lazy, so SharedPreferences is opened only
     * on first use.
     */
    private val prefs by lazy {
        activity.getSharedPreferences("lb_wearable", Context.MODE_PRIVATE)
    }

    /**
     * Null means no watch is paired, which stops auto-scans and reconnect retries.
     */
    private val pairedAddr: String? get() = prefs.getString("addr", null)
    private val pairedName: String get() = prefs.getString("name", "") ?: ""

    /**
     * Page that receives lbwearable events; toPage does nothing while it is null.
     */
    @Volatile var web: WebView? = null

    private val adapter: BluetoothAdapter?
        get() = (activity.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)
            ?.adapter

    /**
     * From API 31 scanning and connecting need the runtime BLUETOOTH_SCAN and BLUETOOTH_CONNECT
     * grants; older releases gate BLE scans on fine location.
     */
    private fun hasPerms(): Boolean =
        if (Build.VERSION.SDK_INT >= 31) {
            ActivityCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_SCAN) ==
                    PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT) ==
                    PackageManager.PERMISSION_GRANTED
        } else {
            ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED
        }

    private fun requestPerms() {
        val perms = if (Build.VERSION.SDK_INT >= 31)
            arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        else arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        ActivityCompat.requestPermissions(activity, perms, PERM_REQUEST)
    }

    /**
     * Resumes whatever was waiting on the grant: a picker scan if pair() asked, or a reconnect if
     * a link is wanted and a watch is paired.
     */
    fun onPermissionsResult() {
        if (hasPerms() && (picking || (wantLink && pairedAddr != null))) startScan()
    }

    // ── Scanning ────────────────────────────────────────────────────────────
    private val found = LinkedHashMap<String, ScanResult>()

    /**
     * Guards run in order: adapter present, Bluetooth on, no scan or link already, and something
     * to look for. The filter makes only devices advertising the UART service appear in scanCb.
     */
    private fun startScan() {
        val ad = adapter ?: return
        // picking is cleared here so a later permission result or disconnect does not reopen the
        // picker.
        if (!ad.isEnabled) { if (picking) toast("Ανοίξτε το Bluetooth για να συνδεθεί το ρολόι"); picking = false; return }
        if (scanning || connected) return
        if (!picking && pairedAddr == null) return   // nothing to auto-link to
        val scanner = ad.bluetoothLeScanner ?: return
        scanning = true
        // The picker lists only devices seen in this scan.
        found.clear()
        val filter = ScanFilter.Builder().setServiceUuid(ParcelUuid(NUS_SERVICE)).build()
        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        // If the scanner throws, scanning is reset and no timeout is posted, so a later call can
        // try again.
        try { scanner.startScan(listOf(filter), settings, scanCb) } catch (e: Exception) { scanning = false; return }
        handler.postDelayed(scanTimeout, if (picking) 4000 else 20000)
        Log.i(TAG, if (picking) "looking for watches…" else "scanning for $pairedName…")
    }

    /** Ends the running scan; stopScan cancels it, so an older scan's timeout never ends a newer one. */
    private val scanTimeout = Runnable { stopScan(); if (picking) showPicker() }

    /**
     * Idempotent through the scanning flag; removing the pending timeout keeps a stale timeout
     * from ending a newer scan.
     */
    private fun stopScan() {
        if (!scanning) return
        scanning = false
        handler.removeCallbacks(scanTimeout)
        try { adapter?.bluetoothLeScanner?.stopScan(scanCb) } catch (_: Exception) {}
    }

    private val scanCb = object : ScanCallback() {
        // In pick mode each address keeps its latest result, so repeated adverts refresh the RSSI.
        // Otherwise the first advert from the paired address (case-insensitive) stops the scan and
        // connects at once, without waiting for the timeout.
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val addr = result.device.address ?: return
            val want = pairedAddr
            if (picking || want == null) {
                found[addr] = result
            } else if (addr.equals(want, true)) {
                stopScan(); connectTo(result.device)
            }
        }
    }

    /**
     * Devices are sorted strongest signal first and labelled with one of three proximity buckets:
     * RSSI -50 is above -55, the first bucket; -60 falls in the second (above -72); -80 falls in
     * the third.
     */
    private fun showPicker() {
        picking = false
        val list = found.values.sortedByDescending { it.rssi }
        if (list.isEmpty()) {
            toast("Δεν βρέθηκε ρολόι — ανοίξτε το και φέρτε το κοντά στο κινητό")
            return
        }
        val labels = list.map { r ->
            val nm = r.scanRecord?.deviceName ?: r.device.name ?: r.device.address
            val near = if (r.rssi > -55) "πολύ κοντά" else if (r.rssi > -72) "κοντά" else "μακριά"
            "$nm  ·  $near"
        }.toTypedArray()
        try {
            AlertDialog.Builder(activity)
                .setTitle("Διαλέξτε το ρολόι σας (ο κωδικός φαίνεται στην οθόνη του)")
                .setItems(labels) { _, idx ->
                    val r = list[idx]
                    val nm = r.scanRecord?.deviceName ?: r.device.name ?: r.device.address
                    // The choice is saved before connecting, so status() and later reconnects use
                    // it; apply() writes to disk asynchronously.
                    prefs.edit().putString("addr", r.device.address).putString("name", nm).apply()
                    wantLink = true
                    connectTo(r.device)
                    toast("Σύνδεση με $nm…")
                }
                .setNegativeButton("Άκυρο", null)
                .show()
        } catch (e: Exception) { Log.w(TAG, "picker failed: $e") }
    }

    // ── Connection ──────────────────────────────────────────────────────────
    private fun connectTo(device: BluetoothDevice) {
        Log.i(TAG, "connecting to ${device.address}")
        try {
            // Any previous GATT client is closed first so only one connection is held; autoConnect
            // false makes a direct connection attempt.
            gatt?.let { try { it.disconnect(); it.close() } catch (_: Exception) {} }
            gatt = device.connectGatt(activity, false, gattCb, BluetoothDevice.TRANSPORT_LE)
        } catch (e: Exception) { }
    }

    private val gattCb = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    // If the MTU request can't be started, discovery begins now; otherwise
                    // onMtuChanged starts it.
                    if (!g.requestMtu(185)) g.discoverServices()
                }
                BluetoothProfile.STATE_DISCONNECTED -> {
                    // Queued chunks are dropped so parts of an old frame never reach the next
                    // link.
                    connected = false
                    rxChar = null
                    synchronized(outQueue) { outQueue.clear() }
                    try { g.close() } catch (_: Exception) {}
                    // The field is cleared only if it still holds this client, so a late callback
                    // from a replaced connection leaves the newer one in place.
                    if (gatt === g) gatt = null
                    pushStatusToPage()
                    // Auto-reconnect runs only while a link is wanted and a watch is paired. pair,
                    // forget and shutdown clear wantLink to stop it, also a retry already pending.
                    if (wantLink && pairedAddr != null)
                        // wantLink is checked again when the delay fires, so pair, forget or
                        // shutdown in the meantime cancels the retry.
                        handler.postDelayed({ if (wantLink) startScan() }, 4000)   // retry soon
                }
                else -> {}
            }
        }

        override fun onMtuChanged(g: BluetoothGatt, newMtu: Int, status: Int) {
            // On failure the previous mtu stays, and discovery goes ahead anyway.
            if (status == BluetoothGatt.GATT_SUCCESS) mtu = newMtu
            g.discoverServices()
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            val svc = g.getService(NUS_SERVICE)
            // A device without the UART service is disconnected, which runs the STATE_DISCONNECTED
            // path above.
            if (svc == null) { try { g.disconnect() } catch (_: Exception) {}; return }
            rxChar = svc.getCharacteristic(NUS_RX)
            // The link counts as up once RX exists, even if the TX subscription below fails; the
            // phone can then send but not receive.
            connected = rxChar != null
            val tx = svc.getCharacteristic(NUS_TX)
            var subscribed = false
            if (tx != null) {
                try {
                    // setCharacteristicNotification only routes notifications locally; the CCCD
                    // write is what turns them on at the watch.
                    g.setCharacteristicNotification(tx, true)
                    val cccd = tx.getDescriptor(CCCD)
                    if (cccd != null) {
                        subscribed = true
                        // API 33 takes the value as an argument; older releases set it on the
                        // descriptor and then write it.
                        if (Build.VERSION.SDK_INT >= 33)
                            g.writeDescriptor(cccd, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                        else {
                            @Suppress("DEPRECATION")
                            cccd.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                            @Suppress("DEPRECATION")
                            g.writeDescriptor(cccd)
                        }
                    }
                } catch (e: Exception) { Log.w(TAG, "TX subscribe failed: $e"); subscribed = false }
            }
            Log.i(TAG, "watch linked = $connected")
            // Hello (clock sync); otherwise it follows the descriptor write.
            if (!subscribed) handler.postDelayed({ sendHello() }, 300)
        }

        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
            // Runs whatever the write status is, so the hello goes out once the subscription has
            // been tried.
            handler.postDelayed({ sendHello() }, 150)
        }

        // notification from the watch
        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray) {
            // API 33 and later deliver the value here; the overload below serves older releases,
            // and both feed onTxData.
            onTxData(value)
        }
        @Suppress("DEPRECATION")
        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic) {
            onTxData(c.value ?: return)
        }
    }

    /**
     * The time frame carries epoch seconds and the UTC offset in minutes at this instant, DST
     * included: an offset of 7 200 000 ms gives tz 120. caps tells the watch that table maps are
     * supported.
     */
    private fun sendHello() {
        if (!connected) return
        val now = System.currentTimeMillis()
        val tzMin = TimeZone.getDefault().getOffset(now) / 60000
        writeLine(JSONObject()
            .put("t", "time")
            .put("epoch", now / 1000)
            .put("tz", tzMin)
            .put("caps", JSONArray().put("tables"))
            .toString())
        if (userName.isNotBlank())
            writeLine(JSONObject().put("t", "user").put("name", userName.take(30)).toString())
        pushStatusToPage()
    }

    // Reassemble watch → phone frames (split across notifies at the ATT MTU).
    private fun onTxData(bytes: ByteArray) {
        txBuf.append(String(bytes, Charsets.UTF_8))
        // Takes out each complete line; text after the last newline waits for the next notify.
        while (true) {
            val nl = txBuf.indexOf("\n")
            if (nl < 0) break
            val line = txBuf.substring(0, nl).trim()
            txBuf.delete(0, nl + 1)
            if (line.isEmpty()) continue
            Log.i(TAG, "watch says: $line")
            // Text that isn't JSON gives j null and falls through to the page, as does an unknown
            // t.
            val j = try { JSONObject(line) } catch (_: Exception) { null }
            val t = j?.optString("t")
            if (j != null && t != null) {
                when (t) {
                    "hi"   -> { watchFw = j.optString("fw"); watchCode = j.optString("code")
                                watchBat = j.optInt("bat", -1); watchCharging = j.optBoolean("chg")
                                pushStatusToPage(); continue }
                    "bat"  -> { watchBat = j.optInt("bat", -1); watchCharging = j.optBoolean("chg")
                                pushStatusToPage(); continue }
                    "act"  -> { handleAct(j); continue }
                    "req"  -> { if (j.optString("what") == "tables") requestTables(j.optString("scope")); continue }
                }
            }
            // Anything else is surfaced in the page.
            lastRxLine = line
            lastRxAt = System.currentTimeMillis()
            toPage(line)
        }
        // If 2000 characters build up with no newline, the buffer is discarded so it can't grow
        // without bound.
        if (txBuf.length > 2000) txBuf.setLength(0)
    }

    private fun toPage(line: String) {
        val w = web ?: return
        // JSONObject.quote turns the line into a quoted, escaped JS string literal; errors thrown
        // by page listeners are swallowed by the try.
        val js = "try{window.dispatchEvent(new CustomEvent('lbwearable',{detail:" +
                JSONObject.quote(line) + "}))}catch(e){}"
        // evaluateJavascript is posted to the main thread, which WebView calls require.
        handler.post { try { w.evaluateJavascript(js, null) } catch (_: Exception) {} }
    }

    private fun pushStatusToPage() {
        // The page receives {"t":"status","status":{…}}, with the same fields as status().
        toPage(JSONObject().put("t", "status").put("status", JSONObject(status())).toString())
    }

    // ── Watch → phone actions, proxied to the dashboard (cookie session) ─
    private fun handleAct(j: JSONObject) {
        val id = j.optString("id")
        val a = j.optString("a")
        // Any other action is dropped silently, with no done reply to the watch.
        if (a !in listOf("accept", "take", "go", "fire")) return
        // Network I/O runs on its own thread because Android forbids it on the main thread.
        Thread {
            var ok = false
            var msg = "Χωρίς σύνδεση με τον server"
            try {
                val base = baseOrigin()
                if (base != null) {
                    // Ids missing from the watch frame are sent as 0.
                    val body = JSONObject().put("a", a)
                        .put("sale", j.optLong("sale", 0))
                        .put("call", j.optLong("call", 0))
                        .put("table", j.optLong("table", 0))
                        .put("course", j.optInt("course", 0))
                        .toString()
                    val r = httpPostJson("$base/manage/restaurant/api/wearable/act/", body, base)
                    // A null body (no server, a 5xx or an exception) keeps ok false and the
                    // no-connection message; 4xx bodies are parsed like successes.
                    if (r != null) {
                        val jr = JSONObject(r)
                        ok = jr.optBoolean("ok")
                        msg = jr.optString("msg", if (ok) "Έγινε" else "Απέτυχε")
                    }
                }
            } catch (e: Exception) { Log.w(TAG, "act failed: $e") }
            // Answer on the watch and on the page.
            val done = JSONObject().put("t", "done").put("id", id).put("ok", ok)
                .put("msg", msg.take(60))
            // The reply is written from the main thread and only if the link is still up; the page
            // event also gets a, sale and call.
            handler.post { if (connected) writeLine(done.toString()) }
            toPage(JSONObject(done.toString()).put("a", a)
                .put("sale", j.optLong("sale", 0)).put("call", j.optLong("call", 0)).toString())
        }.start()
    }

    // ── On-wrist table map ──────────────────────────────────────────────────
    //    Fetched with the WebView's session cookie; the result streams back
    //    as tbl_begin / tbl … / tbl_end frames. tbl_end always follows
    //    tbl_begin, even on failure.
    private var tablesBusy = false
    /**
     * Both are touched only on the main handler: one fetch runs at a time, and requests that
     * arrive meanwhile overwrite tablesNext, so only the latest scope runs next.
     */
    private var tablesNext: String? = null

    private fun requestTables(scopeIn: String) {
        // Any scope other than "all" becomes "mine".
        val scope = if (scopeIn == "all") "all" else "mine"
        handler.post {
            if (tablesBusy) { tablesNext = scope; return@post }   // coalesce to latest
            tablesBusy = true
            Thread {
                var rows: JSONArray? = null
                var mineOnly = false
                var err = "Χωρίς σύνδεση με τον server"
                try {
                    val base = baseOrigin()
                    if (base != null) {
                        val r = httpGet("$base/manage/restaurant/api/wearable/tables/?scope=$scope", base)
                        when {
                            // "login" marks an auth redirect or denial from httpGet; null keeps
                            // the default no-connection message.
                            r == "login" -> err = "Συνδεθείτε ξανά στο app"
                            r == null -> {}
                            else -> {
                                val jr = JSONObject(r)
                                if (jr.optBoolean("ok")) {
                                    // A success with no tables array counts as an empty map.
                                    rows = jr.optJSONArray("tables") ?: JSONArray()
                                    mineOnly = jr.optBoolean("mine_only")
                                } else err = jr.optString("msg", "Δεν φορτώθηκαν τα τραπέζια")
                            }
                        }
                    }
                } catch (e: Exception) { Log.w(TAG, "tables failed: $e") }
                handler.post {
                    tablesBusy = false
                    // If the watch went away, the result is dropped, but a pending request still
                    // runs below.
                    if (connected) {
                        writeLine(JSONObject().put("t", "tbl_begin").toString())
                        val arr = rows
                        if (arr == null) {
                            writeLine(JSONObject().put("t", "tbl_end").put("n", 0)
                                .put("err", err.take(60)).toString())
                        } else {
                            // At most 30 rows are sent: 45 tables give 30 tbl frames and tbl_end
                            // with n 30.
                            val n = arr.length().coerceAtMost(30)
                            for (i in 0 until n) {
                                val o = arr.optJSONObject(i) ?: continue
                                // Strings are cut to fixed lengths to bound the frame size;
                                // writeLine drops any frame over MAX_LINE.
                                writeLine(JSONObject()
                                    .put("t", "tbl").put("id", o.optLong("id"))
                                    .put("name", o.optString("name").take(24))
                                    .put("due", o.optString("due").take(14))
                                    .put("mins", o.optInt("mins"))
                                    .put("rdy", o.optInt("rdy"))
                                    .put("nc", o.optInt("nc"))
                                    .put("ncl", o.optString("ncl").take(20))
                                    .put("ncq", o.optInt("ncq"))
                                    .put("mine", o.optBoolean("mine"))
                                    .toString())
                            }
                            writeLine(JSONObject().put("t", "tbl_end").put("n", n)
                                .put("mine_only", mineOnly).toString())
                        }
                    }
                    // The pending scope goes through requestTables again, which posts a fresh
                    // fetch after this one has cleared tablesBusy.
                    tablesNext?.let { tablesNext = null; requestTables(it) }
                }
            }.start()
        }
    }

    /** Origin (scheme://host) derived from the dashboard URL the app loads. */
    private fun baseOrigin(): String? = try {
        // Only scheme and host are kept, so any port or path in the dashboard URL is dropped.
        val u = Uri.parse(activity.getString(R.string.dashboard_url))
        "${u.scheme}://${u.host}"
    } catch (_: Exception) { null }

    /**
     * Returns the body for 2xx (input stream) and 4xx (error stream), and null for other codes or
     * any exception; the connection is disconnected in every case.
     */
    private fun httpPostJson(url: String, body: String, base: String): String? {
        var conn: HttpURLConnection? = null
        return try {
            conn = URL(url).openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.connectTimeout = 8000
            conn.readTimeout = 12000
            conn.doOutput = true
            // The WebView's cookies are reused, so the request carries the page's login session.
            val cookie = CookieManager.getInstance().getCookie(url) ?: ""
            if (cookie.isNotEmpty()) conn.setRequestProperty("Cookie", cookie)
            // CSRF double-submit: mirror the csrftoken cookie into the header.
            val csrf = cookie.split(";").map { it.trim() }
                .firstOrNull { it.startsWith("csrftoken=") }?.substringAfter("=") ?: ""
            conn.setRequestProperty("X-CSRFToken", csrf)
            conn.setRequestProperty("Content-Type", "application/json")
            conn.setRequestProperty("Referer", "$base/")
            conn.setRequestProperty("Origin", base)
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            val s = if (code in 200..499)
                (if (code < 400) conn.inputStream else conn.errorStream)
            else null
            s?.let { stream -> stream.bufferedReader().readText() }
        } catch (e: Exception) { null } finally { conn?.disconnect() }
    }

    /** GET returns "login" on an auth redirect/denial so the caller can say so. */
    private fun httpGet(url: String, base: String): String? {
        var conn: HttpURLConnection? = null
        return try {
            conn = URL(url).openConnection() as HttpURLConnection
            // Redirects are not followed, so a login redirect shows up as a 3xx code here.
            conn.instanceFollowRedirects = false
            conn.connectTimeout = 8000
            conn.readTimeout = 12000
            val cookie = CookieManager.getInstance().getCookie(url) ?: ""
            if (cookie.isNotEmpty()) conn.setRequestProperty("Cookie", cookie)
            conn.setRequestProperty("Referer", "$base/")
            conn.setRequestProperty("Accept", "application/json")
            val code = conn.responseCode
            if (code in 300..399 || code == 401 || code == 403) "login"
            else if (code in 200..299)
                conn.inputStream.bufferedReader().readText()
            else null
        } catch (e: Exception) { null } finally { conn?.disconnect() }
    }

    // ── Phone → watch writes ───────────────────────────────────────────────
    @SuppressLint("MissingPermission")
    private fun writeChunk(g: BluetoothGatt, c: BluetoothGattCharacteristic, bytes: ByteArray) {
        // Writes without response; API 33 passes the bytes directly, older releases set them on
        // the characteristic first.
        if (Build.VERSION.SDK_INT >= 33)
            g.writeCharacteristic(c, bytes, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE)
        else {
            @Suppress("DEPRECATION")
            c.value = bytes
            c.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
            @Suppress("DEPRECATION")
            g.writeCharacteristic(c)
        }
    }

    private fun writeLine(json: String) {
        if (rxChar == null) return
        // The newline ends the frame for the watch, and the size limit counts UTF-8 bytes, not
        // characters.
        val frame = (json + "\n").toByteArray(Charsets.UTF_8)
        if (frame.size > MAX_LINE) { Log.w(TAG, "line too long for the watch (${frame.size}) — dropped"); return }
        // With mtu 185 a chunk is 182 bytes, so a 400-byte frame queues 182, 182 and 36; at the
        // default 23 it is 20.
        val chunk = (mtu - 3).coerceAtLeast(20)
        // Synchronized because the disconnect callback clears the queue from a binder thread.
        synchronized(outQueue) {
            var off = 0
            while (off < frame.size) {
                val end = minOf(off + chunk, frame.size)
                outQueue.addLast(frame.copyOfRange(off, end))
                off = end
            }
        }
        if (!pumping) { pumping = true; handler.post(pump) }
    }

    private val pump = object : Runnable {
        override fun run() {
            // One chunk is sent per run; the pump stops and clears pumping when the queue is empty
            // or the link is gone.
            val part = synchronized(outQueue) { outQueue.pollFirst() }
            val g = gatt
            val c = rxChar
            if (part == null || g == null || c == null) { pumping = false; return }
            try { writeChunk(g, c, part) } catch (_: Exception) {}
            // Space writes ~25 ms apart.
            handler.postDelayed(this, 25)
        }
    }

    // ── JS API ──────────────────────────────────────────────────────────────
    @JavascriptInterface
    fun version(): Int = 4

    @JavascriptInterface
    fun isConnected(): Boolean = connected

    @JavascriptInterface
    fun status(): String = JSONObject()
        .put("paired", pairedAddr != null)
        .put("name", pairedName)
        .put("connected", connected)
        .put("fw", watchFw)
        .put("code", watchCode)
        .put("bat", watchBat)
        .put("charging", watchCharging)
        .toString()

    // Last watch line not handled here, as "<ms>|<line>", or "" if none yet.
    @JavascriptInterface
    fun lastRx(): String = if (lastRxAt == 0L) "" else lastRxAt.toString() + "|" + lastRxLine

    /** Kiosk → watch. One JSON frame; fire-and-forget. */
    @JavascriptInterface
    fun notify2(json: String) {
        // Posted so link state is changed only on the main thread; while disconnected the frame is
        // dropped, not queued.
        handler.post {
            if (!connected) {
                // Quiet reconnect so the next push lands (if we have a watch).
                if (pairedAddr != null && hasPerms()) { wantLink = true; startScan() }
                return@post
            }
            writeLine(json)
        }
    }

    /** Open the watch picker: drops any current link and scans for watches nearby. */
    @JavascriptInterface
    fun pair() {
        handler.post {
            // wantLink is cleared before the teardown so the disconnect callback doesn't schedule
            // an auto-reconnect.
            stopScan()
            wantLink = false
            gatt?.let { try { it.disconnect(); it.close() } catch (_: Exception) {} }
            gatt = null; rxChar = null; connected = false
            synchronized(outQueue) { outQueue.clear() }
            picking = true
            // Without permission the scan waits; picking stays set, so onPermissionsResult starts
            // it after the grant.
            if (!hasPerms()) { requestPerms(); return@post }
            startScan()
        }
    }

    /** Start/retry the link to the paired watch. */
    @JavascriptInterface
    fun connect() {
        handler.post {
            // Does nothing until a watch has been paired.
            if (pairedAddr == null) return@post
            wantLink = true
            if (!hasPerms()) { requestPerms(); return@post }
            if (!connected) startScan()
        }
    }

    @JavascriptInterface
    fun forget() {
        handler.post {
            wantLink = false
            // Removes the pairing and resets the watch fields, then tells the page, which now sees
            // paired false.
            prefs.edit().remove("addr").remove("name").apply()
            stopScan()
            gatt?.let { try { it.disconnect(); it.close() } catch (_: Exception) {} }
            gatt = null; rxChar = null; connected = false
            watchFw = ""; watchCode = ""; watchBat = -1; watchCharging = false
            pushStatusToPage()
        }
    }

    @JavascriptInterface
    fun setUser(name: String) {
        // Stored at once so a hello sent in the meantime already uses it; the write itself is
        // posted to the main thread.
        userName = name.trim()
        handler.post {
            if (connected && userName.isNotBlank())
                writeLine(JSONObject().put("t", "user").put("name", userName.take(30)).toString())
        }
    }

    @JavascriptInterface
    fun notify(kind: String, title: String, body: String, buzz: Int) {
        // Any kind besides order or ready becomes info; buzz is clamped to 0..6, so 9 becomes 6
        // and -1 becomes 0.
        val j = JSONObject()
            .put("t", if (kind == "order" || kind == "ready") kind else "info")
            .put("title", title.take(60))
            .put("body", body.take(140))
            .put("buzz", buzz.coerceIn(0, 6))
        notify2(j.toString())
    }

    /** In-process convenience: sends one frame to the watch. */
    fun push(o: JSONObject) = notify2(o.toString())

    /** Sends the given ids to the watch in a {"t":"keep"} frame. */
    fun keep(ids: JSONArray) {
        notify2(JSONObject().put("t", "keep").put("ids", ids).toString())
    }

    private fun toast(msg: String) {
        handler.post { try { Toast.makeText(activity, msg, Toast.LENGTH_LONG).show() } catch (_: Exception) {} }
    }

    fun shutdown() {
        // Runs on the caller's thread and clears wantLink first so the disconnect callback won't
        // rescan; the saved pairing is kept.
        wantLink = false
        stopScan()
        try { gatt?.disconnect(); gatt?.close() } catch (_: Exception) {}
        gatt = null; rxChar = null; connected = false
    }
}
