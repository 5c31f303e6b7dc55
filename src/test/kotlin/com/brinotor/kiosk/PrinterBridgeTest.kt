/*
 * Robolectric tests of PrinterBridge's JSON string API as the page calls it. They cover validation
 * in check, configure and addStation with their exact error texts, Bluetooth gating, the contents
 * of status, removing stations, stopping, and mDNS printer discovery. Each test gets a fresh
 * activity when the class is constructed. Answers are compared verbatim as JSON text, and side
 * effects show up as start and stop intents for PrintService.
 */
package com.brinotor.kiosk

import android.Manifest
import android.bluetooth.BluetoothManager
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import java.net.InetAddress
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice

@RunWith(RobolectricTestRunner::class)
class PrinterBridgeTest {
    private val kiosk = launchKiosk()
    private val lb = kiosk.bridge<PrinterBridge>("LBPrinter")
    private val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter

    /**
     * Wraps a station object in the nested form addStation takes, with the same host, secret and
     * claim used throughout.
     */
    private fun pairing(station: String) =
        """{"host":"printhub.example","secret":"0123456789abcdef","claim":"kt-0000abcd","station":$station}"""

    /**
     * Drains every queued start intent and returns the action of the last one for PrintService. It
     * throws if there is none.
     */
    private fun nextPrintAction() = generateSequence { shadowOf(app).nextStartedService }
        .last { it.component!!.className == PrintService::class.java.name }.action

    @Test
    fun stationsArePairedCheckedAndRemoved() {
        wifi()
        // A truncated object yields "bad json" instead of an exception.
        assertEquals("""{"ok":false,"error":"bad json"}""", lb.check("{"))
        // A query or fragment would make the URL's real host the one before it.
        for (host in listOf("evil.example", "evil.example?.printhub.example", "evil.example#.printhub.example"))
            assertEquals("""{"ok":false,"error":"host must be a printhub.example address"}""", lb.check("""{"host":"$host"}"""))
        // Host and station id pass here, so the malformed MAC is the reported error.
        assertEquals("""{"ok":false,"error":"invalid printer address"}""", lb.check("""{"host":"printhub.example","station_id":5,"mac":"zz"}"""))
        assertEquals("""{"ok":true}""", lb.check("""{"host":"printhub.example","station_id":6,"kind":"net","ip":"127.0.0.1"}"""))
        // A Bluetooth station needs the permission and a working adapter first.
        assertEquals("""{"ok":false,"error":"permission"}""", lb.configure("""{"host":"printhub.example","secret":"0123456789abcdef","claim":"kt-0000abcd","station_id":5,"mac":"00:11:22:33:44:55"}"""))
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        // The permission is now granted, but a disabled adapter still blocks listing bonded
        // devices.
        assertEquals("""{"ok":false,"error":"bt_off"}""", lb.listPaired())
        shadowOf(adapter).setEnabled(true)
        shadowOf(adapter).setBondedDevices(setOf(ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")))
        assertEquals("00:11:22:33:44:55", JSONObject(lb.listPaired()).getJSONArray("devices").getJSONObject(0).getString("mac"))
        // The payload says kind net, yet status below lists station 5 as bt. In this flat form the
        // MAC decides the kind.
        assertEquals("""{"ok":true}""", lb.configure("""{"host":"printhub.example","secret":"0123456789abcdef","claim":"kt-0000abcd","station_id":5,"kind":"net","mac":"00:11:22:33:44:55"}"""))
        // A changed pairing reaches the running service as a RELOAD action, not as a fresh start.
        assertEquals("com.brinotor.kiosk.print.RELOAD", nextPrintAction())
        // An empty claim is refused even though everything else is valid.
        assertEquals("""{"ok":false,"error":"missing claim"}""", lb.addStation("""{"host":"printhub.example","secret":"0123456789abcdef","claim":"","station":{"station_id":6,"kind":"net","ip":"127.0.0.1"}}"""))
        assertEquals("""{"ok":true}""", lb.addStation(pairing("""{"station_id":6,"station_name":"Bar","kind":"net","ip":"127.0.0.1"}""")))
        var s = JSONObject(lb.status())
        assertTrue(s.getBoolean("configured"))
        // Stations are listed by id: 5 (bt) and then 6 (net).
        assertEquals(listOf("bt", "net"), (0..1).map { s.getJSONArray("stations").getJSONObject(it).getString("kind") })
        assertEquals(5, s.getLong("station_id"))
        // The tablet id is "kt-" plus eight hex digits, and repeated status calls return the same
        // value.
        assertTrue(s.getString("tablet_id").matches(Regex("kt-[0-9a-f]{8}")))
        assertEquals(s.getString("tablet_id"), JSONObject(lb.status()).getString("tablet_id"))
        assertEquals(2, lb.version())

        // Removing one of two stations reloads the service. Removing the last one stops it and
        // clears the config, so host disappears and testPrint reports "not configured".
        assertEquals("""{"ok":true}""", lb.removeStation(5))
        assertEquals("com.brinotor.kiosk.print.RELOAD", nextPrintAction())
        assertEquals(1, JSONObject(lb.status()).getJSONArray("stations").length())
        lb.removeStation(6)
        assertEquals(PrintService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        s = JSONObject(lb.status())
        assertFalse(s.getBoolean("configured")); assertFalse(s.has("host"))
        assertEquals("""{"ok":false,"error":"not configured"}""", lb.testPrint())
    }

    @Test
    fun stopDisablesThePairing() {
        assertEquals("""{"ok":true}""", lb.addStation(pairing("""{"station_id":6,"kind":"net","ip":"127.0.0.1"}""")))
        // Setting the flag first shows that stop() itself turns running back to false.
        PrintService.running = true
        lb.stop()
        assertEquals(PrintService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        val s = JSONObject(lb.status())
        assertFalse(s.getBoolean("configured")); assertFalse(s.getBoolean("running"))
        // After stop, tests answer "stopped", not "not configured", even though configured reads
        // false.
        assertEquals("""{"ok":false,"error":"stopped"}""", lb.testStation(6))
    }

    @Test
    fun findListsMdnsPrintersAndNeedsWifi() {
        // Discovery refuses to start off Wi-Fi.
        assertEquals("""{"ok":false,"error":"no_wifi"}""", lb.startFind())
        // wifi() uses a public address, so the subnet sweep finds nothing and mDNS is the only
        // source.
        wifi()
        assertEquals("""{"ok":true}""", lb.startFind())
        val nsd = shadowOf(app.getSystemService(NsdManager::class.java))
        waitFor { nsd.getDiscoveryListeners("_ipp._tcp.")?.isNotEmpty() == true }
        // A discovered service has no host or port yet; both come from the resolve step below.
        val hit = NsdServiceInfo().apply { serviceName = "Kitchen"; serviceType = "_ipp._tcp." }
        nsd.getDiscoveryListeners("_ipp._tcp.")!![0].onServiceFound(hit)
        waitFor { nsd.getResolveListeners(hit)?.isNotEmpty() == true }
        nsd.getResolveListeners(hit)!![0].onServiceResolved(NsdServiceInfo().apply {
            serviceName = "Kitchen"; serviceType = "_ipp._tcp."; port = 631; host = InetAddress.getByName("192.0.2.10")
        })
        // foundPrinters reports done only once discovery has finished. The single hit is then
        // listed with raw false and source mdns.
        waitFor { JSONObject(lb.foundPrinters()).getBoolean("done") }
        val found = JSONObject(lb.foundPrinters())
        assertTrue(found.getBoolean("ok"))
        assertEquals("""{"ip":"192.0.2.10","port":631,"name":"Kitchen","raw":false,"source":"mdns"}""",
            found.getJSONArray("printers").getJSONObject(0).toString())
        assertEquals(1, found.getJSONArray("printers").length())
    }
}
