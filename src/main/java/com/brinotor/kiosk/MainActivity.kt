package com.brinotor.kiosk

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.core.content.ContextCompat
import com.brinotor.kiosk.databinding.ActivityMainBinding

/**
 * The kiosk's one screen: the restaurant dashboard in a WebView, handed the native bridges it
 * calls. Also brings up the waiter standby service, the print service and the self-updater.
 */
class MainActivity : Activity() {

    private lateinit var binding: ActivityMainBinding
    private lateinit var printer: PrinterBridge
    private lateinit var wearable: WearableBridge
    private lateinit var audio: AudioBridge
    private lateinit var updater: AutoUpdater
    // Set by a failed main-frame load, so the end of that same load keeps the overlay up.
    private var loadFailed = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        printer = PrinterBridge(this)
        wearable = WearableBridge(this)
        audio = AudioBridge(this)
        val web = binding.web
        printer.web = web
        wearable.web = web
        Bridges.web = web
        Bridges.wearable = wearable
        Bridges.audio = audio

        web.settings.javaScriptEnabled = true
        web.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                loadFailed = false
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                // A failed image or script leaves the page usable; only the page itself counts.
                if (!request.isForMainFrame) return
                loadFailed = true
                binding.reconnectOverlay.visibility = View.VISIBLE
            }

            override fun onPageFinished(view: WebView, url: String?) {
                if (!loadFailed) binding.reconnectOverlay.visibility = View.GONE
            }
        }
        web.addJavascriptInterface(printer, "LBPrinter")
        web.addJavascriptInterface(wearable, "LBWearable")
        web.addJavascriptInterface(audio, "LBAudio")
        web.addJavascriptInterface(DriverBridge(this), "LBDriver")
        binding.reconnectRetryNow.setOnClickListener { web.reload() }
        val dashboard = getString(R.string.dashboard_url)
        web.loadUrl(dashboard)

        ContextCompat.startForegroundService(this, Intent(this, WaiterAlertService::class.java))
        PrintService.startIfConfigured(this)
        val u = Uri.parse(dashboard)
        updater = AutoUpdater(this, "${u.scheme}://${u.host}")
        updater.start()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            WearableBridge.PERM_REQUEST -> wearable.onPermissionsResult()
            PrinterBridge.PERM_REQUEST -> printer.onPermissionsResult()
        }
    }

    override fun onDestroy() {
        updater.stop()
        wearable.shutdown()
        audio.shutdown()
        Bridges.web = null
        Bridges.wearable = null
        Bridges.audio = null
        super.onDestroy()
    }
}
