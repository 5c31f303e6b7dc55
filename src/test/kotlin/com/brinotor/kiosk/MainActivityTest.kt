/*
 * Robolectric tests that launch MainActivity and check what it wires into its WebView. They cover
 * the dashboard URL taken from the saved PrinterConfig, the four JavaScript bridges and the shared
 * Bridges holders, the services started at launch, the reconnect overlay driven by WebViewClient
 * callbacks, permission results routed by request code, and DriverBridge's start, stop and status
 * round trip. Each test builds a fresh activity through launch(). Destroying the controller is
 * what clears the Bridges holders. The app, hub and waitFor helpers come from TestSupport.
 */
package com.brinotor.kiosk

import android.Manifest
import android.bluetooth.BluetoothManager
import android.net.Uri
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.PrintHub

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Sends Robolectric's captured Log output to stdout, so the app's own log lines appear in the
     * test run.
     */
    init { org.robolectric.shadows.ShadowLog.stream = System.out }
    /**
     * setup() drives the activity through create, start and resume until it is visible, so the
     * WebView and its bridges exist when a test looks them up.
     */
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup()

    @Test
    fun startShowsDashboardWithBridgesAndStartsTheServices() {
        // An empty data file is enough here: the hub only has to exist so that AutoUpdater's
        // request is recorded.
        hub(JSONObject())
        // Saving a config with host printhub.example and one net station before launch is what
        // gives the expected dashboard URL and puts PrintService in the started list below.
        PrinterConfig("printhub.example", "0123456789abcdef", "kt-0000abcd",
            listOf(TabletStation(5, "Bar", "net", ip = "127.0.0.1"))).save(PrefsStore.of(app))
        val c = launch()
        val web = c.get().findViewById<WebView>(R.id.web)!!
        val sw = shadowOf(web)
        assertEquals("https://printhub.example/", sw.lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled)
        val printer = sw.getJavascriptInterface("LBPrinter") as PrinterBridge
        assertSame(web, printer.web)
        assertSame(Bridges.wearable, sw.getJavascriptInterface("LBWearable"))
        assertSame(web, Bridges.wearable!!.web)
        assertSame(Bridges.audio, sw.getJavascriptInterface("LBAudio"))
        assertTrue(sw.getJavascriptInterface("LBDriver") is DriverBridge)
        assertSame(web, Bridges.web)
        // generateSequence keeps taking queued start intents until the queue returns null. The
        // order is checked too: WaiterAlertService must come before PrintService.
        val started = generateSequence { shadowOf(app).nextStartedService }.map { it.component!!.className }.toList()
        assertEquals(listOf(WaiterAlertService::class.java.name, PrintService::class.java.name), started)
        // AutoUpdater asks the dashboard's origin after its first delay.
        waitFor { shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
            PrintHub.requests.any { it.path == "/api/kiosk-apk/latest/" && it.query["app_type"] == "business" } }
        // After destroy, all three static holders must be null, so nothing keeps the destroyed
        // activity's WebView reachable.
        c.destroy()
        assertNull(Bridges.web); assertNull(Bridges.wearable); assertNull(Bridges.audio)
    }

    @Test
    fun failedPageShowsReconnectOverlayUntilAGoodLoad() {
        val a = launch().get()
        val web = a.findViewById<WebView>(R.id.web)!!
        val overlay = a.findViewById<View>(R.id.reconnect_overlay)!!
        val client = shadowOf(web).webViewClient
        assertEquals(View.GONE, overlay.visibility)
        // A minimal fake request where only isForMainFrame varies: false stands for a failing
        // sub-resource, true for the page itself.
        fun request(main: Boolean) = object : WebResourceRequest {
            override fun getUrl() = Uri.parse("https://printhub.example/")
            override fun isForMainFrame() = main
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        val error = object : WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        // A sub-resource failure on its own must leave the overlay hidden.
        client.onReceivedError(web, request(false), error)
        assertEquals(View.GONE, overlay.visibility)
        client.onPageStarted(web, "https://printhub.example/", null)
        // A main-frame error between onPageStarted and onPageFinished is what makes onPageFinished
        // show the overlay.
        client.onReceivedError(web, request(true), error)
        client.onPageFinished(web, "https://printhub.example/")
        assertEquals(View.VISIBLE, overlay.visibility)
        // The retry button reloads the WebView exactly once.
        a.findViewById<View>(R.id.reconnect_retry_now)!!.performClick()
        assertEquals(1, shadowOf(web).reloadInvocations)
        // A later start and finish pair with no error in between hides the overlay again.
        client.onPageStarted(web, "https://printhub.example/", null)
        client.onPageFinished(web, "https://printhub.example/")
        assertEquals(View.GONE, overlay.visibility)
    }

    @Test
    fun permissionResultsReachTheirBridges() {
        val c = launch()
        val a = c.get()
        val web = a.findViewById<WebView>(R.id.web)!!
        // The adapter must be on for the wearable scan to begin once the permissions arrive.
        shadowOf(app.getSystemService(BluetoothManager::class.java)!!.adapter).setEnabled(true)
        // The watch picker waits for its permissions; their result resumes the scan.
        (shadowOf(web).getJavascriptInterface("LBWearable") as WearableBridge).pair()
        waitFor { shadowOf(a).lastRequestedPermission?.requestCode == WearableBridge.PERM_REQUEST }
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        // The result arrays are empty, yet a scan still starts below. The grant therefore comes
        // from the shadow's granted permissions, and the request code alone picks the bridge.
        a.onRequestPermissionsResult(WearableBridge.PERM_REQUEST, arrayOf(), intArrayOf())
        val scanner = app.getSystemService(BluetoothManager::class.java)!!.adapter.bluetoothLeScanner
        assertEquals(1, shadowOf(scanner).scanCallbacks.size)
        // PrinterBridge's request code must reach PrinterBridge, which tells the page through
        // evaluated JavaScript carrying detail:'permission'.
        a.onRequestPermissionsResult(PrinterBridge.PERM_REQUEST, arrayOf(), intArrayOf())
        waitFor { shadowOf(web).lastEvaluatedJavascript?.contains("detail:'permission'") == true }
        c.destroy()
    }

    @Test
    fun driverBridgeStartsStopsAndReportsTheService() {
        val a = launch().get()
        // Drops the services queued at launch, so the next started intent is DriverService's own.
        shadowOf(app).clearStartedServices()
        val driver = shadowOf(a.findViewById<WebView>(R.id.web)!!).getJavascriptInterface("LBDriver") as DriverBridge
        // One call must return ok, request DriverBridge's permission and start DriverService with
        // the feed, report, csrf and tenant extras copied from the JSON.
        val answer = driver.start("""{"feed_url":"/driver/feed/","report_url":"/driver/report/","csrf":"t1","tenant":"shop-1"}""")
        assertTrue(JSONObject(answer).getBoolean("ok"))
        assertEquals(DriverBridge.PERM_REQUEST, shadowOf(a).lastRequestedPermission.requestCode)
        val i = shadowOf(app).nextStartedService
        assertEquals(DriverService::class.java.name, i.component!!.className)
        assertEquals("/driver/feed/", i.getStringExtra(DriverService.EXTRA_FEED))
        assertEquals("/driver/report/", i.getStringExtra(DriverService.EXTRA_REPORT))
        assertEquals("t1", i.getStringExtra(DriverService.EXTRA_CSRF))
        assertEquals("shop-1", i.getStringExtra(DriverService.EXTRA_TENANT))
        // An empty object still starts the service without an error. Keys it lacks simply do not
        // become extras.
        assertFalse(JSONObject(driver.start("{}")).has("error"))
        assertFalse(shadowOf(app).nextStartedService.hasExtra(DriverService.EXTRA_CSRF))
        // Unparsable input answers ok:false instead of throwing into the page.
        assertFalse(JSONObject(driver.start("nope")).getBoolean("ok"))
        // status() reports these static fields on DriverService, so setting them directly is
        // enough to check the mapping.
        DriverService.lastPostCode = 403; DriverService.lastError = "HTTP 403"
        val s = JSONObject(driver.status())
        assertEquals(403, s.getInt("last_post_code")); assertEquals("HTTP 403", s.getString("last_error"))
        driver.stop()
        assertEquals(DriverService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }
}
