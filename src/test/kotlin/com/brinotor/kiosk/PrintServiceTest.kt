package com.brinotor.kiosk

import android.Manifest
import android.bluetooth.BluetoothManager
import java.util.Base64
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import stubs.PrintHub
import stubs.RawPrinter

@RunWith(RobolectricTestRunner::class)
class PrintServiceTest {
    private val printer = RawPrinter()
    private var service: ServiceController<PrintService>? = null
    private val kiosk by lazy { launchKiosk() }
    private val lb by lazy { kiosk.bridge<PrinterBridge>("LBPrinter") }

    @After
    fun tearDown() {
        // The service goes first, so it is no longer printing when the listener closes.
        service?.destroy()
        printer.close()
    }

    /**
     * Job payloads travel as base64; the service decodes them before printing.
     */
    private fun b64(s: String) = Base64.getEncoder().encodeToString(s.toByteArray())

    private fun job(id: Long, data: String, station: Long = 5) =
        JSONObject().put("id", id).put("station_id", station).put("data", data).put("port", printer.port)

    /**
     * The secret and claim match those pair() sends. A test that overrides the secret makes the
     * hub answer 403.
     */
    private fun data(vararg jobs: JSONObject) =
        JSONObject().put("secret", "0123456789abcdef").put("claim", "kt-0000abcd").put("jobs", JSONArray(jobs.toList()))

    /** Pairs station 5 as the page does, then starts the service the bridge asked for. */
    private fun pair(station: JSONObject) {
        wifi()
        val answer = lb.addStation(JSONObject().put("host", "printhub.example").put("secret", "0123456789abcdef")
            .put("claim", "kt-0000abcd").put("station", station.put("station_id", 5).put("station_name", "Bar")).toString())
        assertEquals("""{"ok":true}""", answer)
        // The bridge only asked Android to start the service; this builds it from that exact
        // intent.
        service = startService(PrintService::class.java)
    }

    private fun netStation() = JSONObject().put("kind", "net").put("ip", "127.0.0.1")

    @Test
    fun networkStationPrintsEachJobOnceAndAcksIt() {
        val file = hub(data(job(1, b64("one")), job(2, b64("two"))))
        pair(netStation())
        // Waits for both prints and both acks, since the printing and acking run off the test
        // thread.
        waitFor { PrintHub.acks.size == 2 && printer.received.size == 2 }
        assertEquals(listOf("one", "two"), printer.received.map { String(it) })
        assertEquals(setOf("PRINTED"), PrintHub.acks.values.map { it.getString("status") }.toSet())
        val s = JSONObject(lb.status())
        assertTrue(s.getBoolean("running")); assertTrue(s.getBoolean("connected"))
        assertEquals(2, s.getInt("printed_count"))
        assertEquals(2, s.getJSONArray("stations").getJSONObject(0).getInt("printed_count"))
        // The acks went missing: the jobs come again and are acked again, not printed again.
        PrintHub.acks.clear()
        // Jobs 1 and 2 return as if their acks were lost, and job 3's "@@" cannot be
        // base64-decoded. Only new acks appear, the printer count stays 2, and job 3 is acked
        // FAILED with a "b64 decode" note.
        file.writeText(data(job(1, b64("one")), job(2, b64("two")), job(3, "@@")).toString())
        waitFor { PrintHub.acks.size == 3 }
        assertEquals(2, printer.received.size)
        assertEquals("PRINTED", PrintHub.acks[1]!!.getString("status"))
        assertEquals("FAILED", PrintHub.acks[3]!!.getString("status"))
        assertTrue(PrintHub.acks[3]!!.getString("note").startsWith("b64 decode"))
    }

    @Test
    fun bluetoothStationJobReachesTheSerialPort() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(true)
        hub(data(job(7, b64("ticket"))))
        // A bt station is addressed by MAC. Job 7 is therefore written through Bluetooth instead
        // of TCP.
        pair(JSONObject().put("kind", "bt").put("mac", "00:11:22:33:44:55"))
        waitFor { PrintHub.acks.containsKey(7) }
        // Reads what was written through the RFCOMM socket for this device and service UUID.
        val socket = adapter.getRemoteDevice("00:11:22:33:44:55")
            .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
        val sink = shadowOf(socket).outputStreamSink
        assertEquals("ticket", String(ByteArray(sink.available()).also { sink.read(it) }))
    }

    @Test
    fun unreachablePrinterKeepsTheJobAndHoldsItsStation() {
        // With the listener closed, every connection to the station's port is refused.
        printer.close()
        hub(data(job(9, b64("x"))))
        pair(netStation())
        // The poll asks the hub to hold station 5's jobs while its printer is down. Job 9
        // therefore stays unacked, and the station shows up as false with an error text.
        waitFor { PrintHub.requests.any { it.query["hold"] == "5" } }
        assertTrue(PrintHub.acks.isEmpty())
        val st = JSONObject(lb.status()).getJSONArray("stations").getJSONObject(0)
        assertFalse(st.getBoolean("up"))
        assertTrue(st.getString("last_error").isNotEmpty())
    }

    @Test
    fun failedPollWaitsAsPrintTimingSaysAndASuccessRestoresTheCadence() {
        // A secret the hub does not know makes it answer 403.
        val file = hub(data().put("secret", "another-secret-0000"))
        pair(netStation())
        waitFor { !JSONObject(lb.status()).getBoolean("connected") && JSONObject(lb.status()).getInt("last_poll_code") == 403 }
        // Restores the matching secret as soon as the 403 is seen, so the next poll succeeds.
        file.writeText(data().toString())
        val polls = { PrintHub.requests.filter { it.path == "/inventory/api/print/pending/" }.map { it.at } }
        // Twelve seconds, to cover the backoff wait as well as one normal interval.
        waitFor(12_000) { polls().size >= 3 }
        val at = polls()
        // The gap after the failed poll must be at least one first-step backoff and under the
        // second step. The gap after the good poll falls back to POLL_MS, below the first backoff.
        // The 50 ms slack absorbs timer jitter.
        assertTrue(at[1] - at[0] in PrintTiming.backoffMs(1) - 50 until PrintTiming.backoffMs(2))
        assertTrue(at[2] - at[1] in PrintTiming.POLL_MS - 50 until PrintTiming.backoffMs(1))
        assertTrue(JSONObject(lb.status()).getBoolean("connected"))
    }

    @Test
    fun testPrintsFillLastTest() {
        hub(data())
        pair(netStation())
        lb.testIp(JSONObject().put("ip", "127.0.0.1").put("port", printer.port).toString())
        waitFor { JSONObject(lb.status()).getString("last_test") == "OK 127.0.0.1" && printer.received.isNotEmpty() }
        assertArrayEquals(PrintService.testPage(TabletStation(0, "test", "net", ip = "127.0.0.1"), "127.0.0.1"), printer.received[0])
        // The station's own route is 9100, where nothing listens here.
        lb.testStation(5)
        // testStation only queued a start intent, so it is fed into the running service by hand
        // with start id 2.
        service!!.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        waitFor { JSONObject(lb.status()).getString("last_test").startsWith("ERROR Bar:") }
        // A non-IPv4 address is refused at once, before anything is printed.
        assertEquals("""{"ok":false,"error":"invalid network address"}""", lb.testIp("""{"ip":"printer"}"""))
    }
}
