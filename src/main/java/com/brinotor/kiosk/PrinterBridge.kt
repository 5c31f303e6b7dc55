package com.brinotor.kiosk

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Build
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.core.app.ActivityCompat
import org.json.JSONArray
import org.json.JSONObject
import java.security.SecureRandom

/**
 * JS → Android bridge for the background print service: pairing stations, test
 * prints, network printer discovery and status. Every call answers with a JSON
 * string (`{ok:true,…}` or `{ok:false,error}`); work that finishes later reports
 * back through an `lbprinter` event fired into [web].
 */
class PrinterBridge(private val activity: Activity) {

    private val store by lazy { PrefsStore.of(activity) }
    @Volatile var web: WebView? = null
    @Volatile private var finding = false
    @Volatile private var findDone = false
    @Volatile private var found: List<PrinterDiscovery.Found> = emptyList()
    @Volatile private var findError = ""

    private fun ok(extra: JSONObject.() -> Unit = {}): String =
        JSONObject().put("ok", true).apply(extra).toString()

    private fun err(code: String): String =
        JSONObject().put("ok", false).put("error", code).toString()

    private fun requestPermission() {
        // Below Android 12 there is no runtime Bluetooth permission to request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return // legacy perms are install-time
        activity.runOnUiThread {
            ActivityCompat.requestPermissions(
                activity, arrayOf(Manifest.permission.BLUETOOTH_CONNECT), PERM_REQUEST
            )
        }
    }

    /** Fire an `lbprinter` event into the page currently shown in [web].
     *  [detail] is embedded directly in the JS string — callers pass only fixed
     *  tokens ("permission", "test", "found"). */
    // Reads the volatile field once so a concurrent change to it cannot null the view between
    // the check and the post.
    private fun event(detail: String) = event(web, detail)

    fun onPermissionsResult() {
        event("permission")
        PrintService.startIfConfigured(activity) // user just granted it — bring the service up now
    }

    private val tabletId: String get() = PrinterConfig.tabletId(store) { SecureRandom().nextInt() }

    @JavascriptInterface
    fun version(): Int = 2

    @JavascriptInterface
    fun listPaired(): String {
        if (!PrintService.bluetoothGranted(activity)) { requestPermission(); return err("permission") }
        val adapter = (activity.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)
            ?.adapter ?: return err("no_adapter")
        if (!adapter.isEnabled) return err("bt_off")
        return try {
            val arr = JSONArray()
            // Devices without a name are sorted by address.
            adapter.bondedDevices.sortedBy { it.name ?: it.address }.forEach {
                arr.put(JSONObject().put("name", it.name ?: "").put("mac", it.address))
            }
            ok { put("devices", arr) }
        } catch (e: SecurityException) { requestPermission(); err("permission") }
    }

    /**
     * A missing station_id becomes 0 and a blank kind becomes "bt". The MAC is trimmed and
     * uppercased so differently cased input gives the same value.
     */
    private fun stationFrom(o: JSONObject) = TabletStation(
        stationId = o.optLong("station_id"),
        stationName = o.optString("station_name"),
        kind = o.optString("kind").ifBlank { TabletStation.KIND_BT },
        mac = o.optString("mac").trim().uppercase(),
        ip = o.optString("ip").trim(),
        printerName = o.optString("printer_name"),
        language = o.optString("printer_language")
    )

    /** null = Bluetooth stack usable; otherwise the reason code. */
    private fun bluetoothProblem(): String? {
        if (!PrintService.bluetoothGranted(activity)) { requestPermission(); return "permission" }
        val adapter = (activity.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)
            ?.adapter ?: return "no_adapter"
        if (!adapter.isEnabled) return "bt_off"
        return null
    }

    // ---- Probe ----

    /** Probe a pairing BEFORE persisting anything. A network station needs no
     *  Bluetooth, only a local network; validation and permission prompting still run. */
    @JavascriptInterface
    fun check(json: String): String {
        // Missing keys read as empty strings or 0 through the opt* getters, so only unparsable
        // JSON is rejected here.
        val o = try { JSONObject(json) } catch (_: Exception) { return err("bad json") }
        if (!PrinterConfig.isAllowedHost(o.optString("host")))
            return err("host must be a printhub.example address")
        val st = stationFrom(o)
        st.problem()?.let { return err(it) }
        if (st.isNetwork()) {
            // A network station needs the tablet to have its own local IP.
            if (PrinterDiscovery(activity).ownIp() == null) return err("no_wifi")
        } else {
            bluetoothProblem()?.let { return err(it) }
        }
        return ok()
    }

    // ---- Configure service ----

    private fun upsert(host: String, secret: String, claim: String, st: TabletStation): String {
        // Existing stations are kept only when the stored pairing has the same host. A different
        // host starts a fresh pairing with no stations.
        val existing = PrinterConfig.load(store)
            ?.takeIf { it.host == host }
            ?: PrinterConfig(host, secret, claim, emptyList())
        // enabled=true means pairing again also re-enables a pairing left stopped by stop().
        val cfg = existing.copy(secret = secret, claim = claim, enabled = true).with(st)
        cfg.problem()?.let { return err(it) }
        // Network stations skip the Bluetooth checks because they need no adapter or permission.
        if (!st.isNetwork()) bluetoothProblem()?.let { return err(it) }
        // Saving comes after every check, so a rejected pairing leaves the stored config
        // untouched.
        cfg.save(store)
        PrintService.lastError = ""; PrintService.state(st.stationId).lastError = ""
        PrintService.startIfConfigured(activity, "com.brinotor.kiosk.print.RELOAD") // re-read + trigger
        return ok()
    }

    /** Bluetooth pairing: upserts the station described by [json] as a Bluetooth station. */
    @JavascriptInterface
    fun configure(json: String): String {
        val o = try { JSONObject(json) } catch (_: Exception) { return err("bad json") }
        val host = o.optString("host").trim()
        val secret = o.optString("secret")
        val claim = o.optString("claim")
        // The kind is forced to Bluetooth whatever the JSON says.
        val st = stationFrom(o).copy(kind = TabletStation.KIND_BT)
        return upsert(host, secret, claim, st)
    }

    /** Add or replace one station (by station_id) under a pairing. `station` holds
     *  the station fields {station_id,station_name,kind,…}. */
    @JavascriptInterface
    fun addStation(json: String): String {
        val o = try { JSONObject(json) } catch (_: Exception) { return err("bad json") }
        val st = o.optJSONObject("station") ?: return err("missing station")
        val host = o.optString("host").trim()
        val secret = o.optString("secret")
        val claim = o.optString("claim")
        return upsert(host, secret, claim, stationFrom(st))
    }

    @JavascriptInterface
    fun removeStation(stationId: Long): String {
        // With nothing stored there is nothing to remove, so repeated removals still succeed.
        val cfg = PrinterConfig.load(store) ?: return ok()
        val left = cfg.without(stationId)
        if (left.stations.isEmpty()) {
            // Last station gone → behave like stop(): no pairing means no service.
            PrinterConfig.setEnabled(store, false)
            try { activity.stopService(android.content.Intent(activity, PrintService::class.java)) }
            catch (_: Exception) {}
            PrintService.running = false; PrintService.connected = false
            left.copy(enabled = false).save(store)
        } else {
            left.save(store)
            PrintService.startIfConfigured(activity, "com.brinotor.kiosk.print.RELOAD")
        }
        // Runtime state is dropped in both branches, so a re-added station starts with fresh
        // counters.
        PrintService.stationState.remove(stationId)
        return ok()
    }

    // ---- Tests ----

    /** Single-pairing test: station 0, falling back to the first station. */
    @JavascriptInterface
    fun testPrint(): String = testStation(0L)

    @JavascriptInterface
    fun testStation(stationId: Long): String {
        val cfg = PrinterConfig.load(store) ?: return err("not configured")
        if (!cfg.enabled) return err("stopped")
        // An unknown id falls back to the first station, which is how testPrint's id 0 reaches a
        // single pairing.
        val st = cfg.station(stationId) ?: cfg.stations.firstOrNull() ?: return err("not configured")
        if (!st.isNetwork() && !PrintService.bluetoothGranted(activity)) {
            requestPermission(); return err("permission")
        }
        // Clearing the previous result lets the page tell a new outcome from a stale one.
        PrintService.lastTest = ""
        PrintService.startIfConfigured(activity, "com.brinotor.kiosk.print.TEST", st.stationId)
        return ok()
    }

    /** Test print to an arbitrary ip:port without saving anything; it prints directly
     *  on a background thread. Result lands in status().last_test like the other tests. */
    @JavascriptInterface
    fun testIp(json: String): String {
        val o = try { JSONObject(json) } catch (_: Exception) { return err("bad json") }
        val ip = o.optString("ip").trim()
        if (!PrinterConfig.isValidIpv4(ip)) return err("invalid network address")
        // A missing or out-of-range port falls back to 9100; for example 0 or 70000 both become
        // 9100.
        val port = o.optInt("port", 9100).let { if (it in 1..65535) it else 9100 }
        val st = TabletStation(
            stationId = 0L, stationName = "test", kind = TabletStation.KIND_NET, ip = ip,
            language = o.optString("printer_language")
        )
        // The TCP send blocks, so it runs off the bridge thread. The call returns at once and the
        // outcome is read later from status().last_test.
        Thread {
            PrintService.lastTest = try {
                PrintService.sendTcp(activity, ip, port, PrintService.testPage(st, ip))
                "OK $ip"
            } catch (e: Exception) { "ERROR $ip: ${e.message}" }
            event("test")
        }.start()
        return ok()
    }

    // ---- Find printers (network scan) ----

    /** Scan the local network NOW (see [PrinterDiscovery]). Non-blocking —
     *  the page polls [foundPrinters] for the list. Network-only: returns `no_wifi`
     *  with no changes when the tablet has no own IP on a local network. */
    @JavascriptInterface
    fun startFind(): String {
        // A call made while a scan is still running reports success without starting a second
        // scan.
        if (finding) return ok()
        val disc = PrinterDiscovery(activity)
        if (disc.ownIp() == null) return err("no_wifi")
        // Flags are reset before the thread starts, so a poll straight after this call already
        // shows running=true and done=false.
        finding = true; findDone = false; findError = ""
        Thread {
            try {
                found = disc.find()
            } catch (e: Exception) {
                findError = e.message ?: "failed"
            } finally {
                // Done and the event are set in finally, so the page stops waiting even when
                // find() throws.
                finding = false; findDone = true
                event("found")
            }
        }.start()
        return ok()
    }

    /** Result poll for [startFind]: {ok, running, done, printers:[{ip,port,name,raw,source}], error?} */
    @JavascriptInterface
    fun foundPrinters(): String = JSONObject().apply {
        // ok depends only on whether the last scan recorded an error, not on whether any printers
        // were found.
        put("ok", findError.isEmpty())
        put("running", finding)
        put("done", findDone)
        put("printers", JSONArray().apply {
            found.forEach {
                put(JSONObject().put("ip", it.ip).put("port", it.port)
                    .put("name", it.name).put("raw", it.raw).put("source", it.source))
            }
        })
        if (findError.isNotEmpty()) put("error", findError)
    }.toString()

    // ---- Status ----

    @JavascriptInterface
    fun status(): String {
        val cfg = PrinterConfig.load(store)
        return JSONObject().apply {
            put("configured", cfg?.enabled == true)   // a stopped service reports not-configured
            put("running", PrintService.running)
            put("bt_permission", PrintService.bluetoothGranted(activity))
            put("app_version", BuildConfig.VERSION_CODE)
            put("bridge", 2)
            put("tablet_id", tabletId)
            val arr = JSONArray()
            // When there is no pairing or it is stopped, host is omitted and stations is an empty
            // array.
            if (cfg?.enabled == true) {
                put("host", cfg.host)
                cfg.stations.forEach { st ->
                    val ss = PrintService.state(st.stationId)
                    arr.put(JSONObject().put("station_id", st.stationId).put("station_name", st.stationName)
                        .put("kind", st.kind).put("mac", st.mac).put("ip", st.ip)
                        .put("printer_name", st.printerName).put("printer_language", st.language)
                        .put("up", ss.up).put("last_print_at", ss.lastPrintAt)
                        .put("printed_count", ss.printedCount).put("last_error", ss.lastError))
                }
                // Flat single-pairing fields: describe the first Bluetooth station if any.
                cfg.stations.firstOrNull { !it.isNetwork() }?.let {
                    put("station_id", it.stationId)
                    put("station_name", it.stationName)
                    put("printer_name", it.printerName)
                    put("mac", it.mac)
                    put("printer_language", it.language)
                }
            }
            put("stations", arr)
            put("connected", PrintService.connected)
            put("last_poll_at", PrintService.lastPollAt)
            put("last_poll_code", PrintService.lastPollCode)
            put("last_print_at", PrintService.lastPrintAt)
            put("printed_count", PrintService.printedCount)
            put("last_error", PrintService.lastError)
            put("last_error_at", PrintService.lastErrorAt)
            put("last_test", PrintService.lastTest)
        }.toString()
    }

    @JavascriptInterface
    fun stop(): String {
        PrinterConfig.setEnabled(store, false)
        try { activity.stopService(android.content.Intent(activity, PrintService::class.java)) } catch (_: Exception) {}
        PrintService.running = false; PrintService.connected = false
        return ok()
    }

    companion object {
        /** Request code for the runtime BLUETOOTH_CONNECT permission prompt. */
        const val PERM_REQUEST = 4472
        /** Fires an `lbprinter` event into the page shown in [view]; PrintService fires 'test' too. */
        fun event(view: WebView?, detail: String) {
            val w = view ?: return
            // Bridge methods run off the UI thread, and evaluateJavascript must run on the view's
            // thread, so the call is posted there.
            w.post {
                // The view may already be torn down when the post runs; failures are dropped because
                // the event is only a hint to the page.
                try {
                    w.evaluateJavascript(
                        "try{window.dispatchEvent(new CustomEvent('lbprinter',{detail:'$detail'}))}catch(e){}",
                        null
                    )
                } catch (_: Exception) {}
            }
        }
    }
}
