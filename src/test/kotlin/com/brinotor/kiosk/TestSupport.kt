package com.brinotor.kiosk

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.app.Service
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.WebView
import java.io.File
import java.net.InetAddress
import java.nio.ByteBuffer
import java.time.Duration
import java.util.UUID
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import stubs.PrintHub

/**
 * A getter, so each use fetches the application Robolectric created for the current test.
 */
val app: Application get() = RuntimeEnvironment.getApplication()

/** Starts the printhub stand-in on a fresh data file holding [data]; write to the file to change it. */
fun hub(data: JSONObject): File = File.createTempFile("printhub", ".json").apply {
    // The returned file stays the hub's live source: later writeText calls change what it serves.
    deleteOnExit(); writeText(data.toString()); PrintHub.start(this)
}

/** Runs the main looper, its clock going on with the real one, until [cond] holds; fails after [ms]. */
fun waitFor(ms: Long = 10_000, cond: () -> Boolean) {
    // The deadline uses the real clock, because the work being waited on includes real sockets and
    // threads.
    val end = System.currentTimeMillis() + ms
    while (!cond()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        // Each round advances the main looper by 20 ms, running posted callbacks, then sleeps 20
        // ms so background threads progress. With the default 10 000 ms that is at most about 500
        // rounds before "timed out" is thrown.
        idleFor(20)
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
    // The /24 prefix sets the subnet the sweep would cover. The default address is public, so
    // subnetHosts returns nothing and no probes go out.
    shadowOf(cm).setLinkProperties(net, LinkProperties().apply { addLinkAddress(LinkAddress(InetAddress.getByName(ip), 24)) })
}

/** Launches the kiosk as Android does; [bridge] then gives what the page sees under a name. */
fun launchKiosk(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

/**
 * The cast is unchecked, so asking for the wrong type fails with ClassCastException where the
 * caller uses the result.
 */
@Suppress("UNCHECKED_CAST")
fun <T> ActivityController<MainActivity>.bridge(name: String): T =
    shadowOf(get().findViewById<WebView>(R.id.web)).getJavascriptInterface(name) as T

/** Creates the service that the app last asked for with [cls], with that intent, as Android does. */
fun <T : Service> startService(cls: Class<T>): ServiceController<T> {
    // Drains every queued start intent, including those for other services, and keeps the last one
    // for cls. It throws if none matches.
    val i = generateSequence { shadowOf(app).nextStartedService }.last { it.component?.className == cls.name }
    // Creates the service and delivers that intent once with start id 1.
    return Robolectric.buildService(cls, i).create().startCommand(0, 1)
}

fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** The session cookies that the page's login leaves in the WebView. */
fun logIn(cookies: String = "sessionid=s1; csrftoken=c1") =
    cookies.split("; ").forEach { CookieManager.getInstance().setCookie("https://printhub.example/", it) }

/** A watch on Robolectric's Bluetooth shadows, paired and linked through LBWearable as a user does it. */
class Watch(kiosk: ActivityController<MainActivity>) {
    /** The phone's frames to the watch, as written in chunks and joined again. */
    val frames = mutableListOf<JSONObject>()
    /**
     * Every raw write in the order it came, before any frames are reassembled.
     */
    val chunks = mutableListOf<ByteArray>()
    /**
     * Bytes of a frame whose newline has not yet arrived.
     */
    private val bytes = mutableListOf<Byte>()
    val device: BluetoothDevice
    val gatt: BluetoothGatt
    private val link: BluetoothGattCallback
    private val tx: BluetoothGattCharacteristic

    init {
        // Scanning and connecting need both permissions and an enabled adapter before pair() is
        // called.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(true)
        device = adapter.getRemoteDevice("C0:FF:EE:00:00:01")
        // Its advert: the Nordic UART service and the name "LB-Watch".
        val advert = byteArrayOf(17, 7) + uuidBytes(NUS) + byteArrayOf(9, 9) + "LB-Watch".toByteArray()
        // The advert is queued on the shadow scanner, so the scan that pair() starts will report
        // it.
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, ScanRecord.parseFromBytes(advert), -50, 0))
        kiosk.bridge<WearableBridge>("LBWearable").pair()
        // Advances 4.1 s of looper time so the pairing flow reaches its picker dialog; item 0 is
        // the only watch offered.
        idleFor(4_100)
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        // single() requires exactly one GATT connection to the chosen device.
        gatt = shadowOf(device).bluetoothGatts.single()
        val service = BluetoothGattService(NUS, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        // uuid(2) is the write-without-response characteristic the phone writes to. uuid(3) is the
        // notify characteristic, with the descriptor a client writes to enable notifications.
        service.addCharacteristic(BluetoothGattCharacteristic(uuid(2), BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, 0))
        tx = BluetoothGattCharacteristic(uuid(3), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
        tx.addDescriptor(BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0))
        service.addCharacteristic(tx)
        shadowOf(gatt).addDiscoverableService(service)
        // Keeps the app's own callback, then installs a wrapper that forwards connection, MTU,
        // discovery and descriptor events to it but captures characteristic writes.
        link = shadowOf(gatt).gattCallback
        shadowOf(gatt).setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, state: Int) = link.onConnectionStateChange(g, status, state)
            override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) = link.onMtuChanged(g, mtu, status)
            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = link.onServicesDiscovered(g, status)
            override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) = link.onDescriptorWrite(g, d, status)
            override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                chunks += c.value
                bytes += c.value.toList()
                // Each newline closes one frame. Chunks {"a": and 1}\n{"b" give one frame,
                // {"a":1}, and leave {"b" waiting for its newline.
                while (10.toByte() in bytes) {
                    val end = bytes.indexOf(10.toByte())
                    frames += JSONObject(String(bytes.subList(0, end).toByteArray()))
                    bytes.subList(0, end + 1).clear()
                }
            }
        })
        // Reports the link as connected, then gives the app 500 ms of looper time to finish its
        // setup steps.
        shadowOf(gatt).notifyConnection(device.address)
        idleFor(500)
    }

    /** A line from the watch to the phone. */
    fun send(json: String) = link.onCharacteristicChanged(gatt, tx, (json + "\n").toByteArray())

    private companion object {
        val NUS = uuid(1)
        // n fills a single hex digit, so only 0 to 9 give a valid UUID; 1, 2 and 3 are used.
        fun uuid(n: Int) = UUID.fromString("6E40000$n-B5A3-F393-E0A9-E50E24DCCA9E")
        /** A 128-bit UUID as an advert carries it, least significant byte first. */
        fun uuidBytes(u: UUID) = ByteBuffer.allocate(16).putLong(u.leastSignificantBits).putLong(u.mostSignificantBits)
            .array().let { b -> ByteArray(16) { b[if (it < 8) 7 - it else 23 - it] } }
    }
}
