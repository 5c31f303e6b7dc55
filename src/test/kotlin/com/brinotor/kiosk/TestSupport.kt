package com.brinotor.kiosk

import android.app.Application
import android.app.Service
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Looper
import android.webkit.WebView
import java.io.File
import java.net.InetAddress
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import stubs.PrintHub

val app: Application get() = RuntimeEnvironment.getApplication()

/** Starts the printhub stand-in on a fresh data file holding [data]; write to the file to change it. */
fun hub(data: JSONObject): File = File.createTempFile("printhub", ".json").apply {
    deleteOnExit(); writeText(data.toString()); PrintHub.start(this)
}

/** Runs the main looper until [cond] holds; fails after [ms]. */
fun waitFor(ms: Long = 10_000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + ms
    while (!cond()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** Puts the tablet on Wi-Fi at [ip]: a public address, so the printer sweep probes nothing. */
fun wifi(ip: String = "203.0.113.7") {
    val cm = app.getSystemService(ConnectivityManager::class.java)
    val net = ShadowNetwork.newInstance(777)
    shadowOf(cm).addNetwork(net, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
    shadowOf(cm).setNetworkCapabilities(net, ShadowNetworkCapabilities.newInstance().also {
        shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
    })
    shadowOf(cm).setLinkProperties(net, LinkProperties().apply { addLinkAddress(LinkAddress(InetAddress.getByName(ip), 24)) })
}

/** Launches the kiosk as Android does; [bridge] then gives what the page sees under a name. */
fun launchKiosk(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

@Suppress("UNCHECKED_CAST")
fun <T> ActivityController<MainActivity>.bridge(name: String): T =
    shadowOf(get().findViewById<WebView>(R.id.web)).getJavascriptInterface(name) as T

/** Creates the service that the app last asked for with [cls], with that intent, as Android does. */
fun <T : Service> startService(cls: Class<T>): ServiceController<T> {
    val i = generateSequence { shadowOf(app).nextStartedService }.last { it.component?.className == cls.name }
    return Robolectric.buildService(cls, i).create().startCommand(0, 1)
}
