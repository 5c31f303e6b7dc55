/*
 * Plain JUnit tests of pure rules with no Android runtime. They cover PrinterConfig persistence
 * through a KeyValueStore, including reading an older flat record, the order in which problem()
 * reports faults, IPv4 and MAC shape checks, and creating and reusing the tablet id. They also
 * cover the private-subnet host list used by the sweep, ack JSON escaping and truncation, and
 * test-page bytes for each printer language. MapStore is an in-memory KeyValueStore so saves and
 * loads can be inspected directly.
 */
package com.brinotor.kiosk

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PrinterRulesTest {
    private class MapStore(val m: MutableMap<String, String> = mutableMapOf()) : KeyValueStore {
        override fun getString(key: String) = m[key]
        override fun putStrings(values: Map<String, String?>) {
            // A null value deletes the key, which is how save() can drop stale entries.
            for ((k, v) in values) if (v == null) m.remove(k) else m[k] = v
        }
    }

    private val bt = TabletStation(5, "Bar", "bt", mac = "00:11:22:aa:bb:cc", printerName = "TM", language = "escpos")
    /**
     * A Greek name checks that non-ASCII text survives a save and load.
     */
    private val net = TabletStation(6, "Κουζίνα", "net", ip = "192.168.1.50", language = "StarPRNT")
    private val cfg = PrinterConfig("printhub.example", "0123456789abcdef", "kt-0a1b2c3d", listOf(bt, net))

    @Test
    fun configSurvivesSaveAndLoadAndReadsTheLegacyRecord() {
        val store = MapStore(mutableMapOf("station_id" to "3"))
        // Saving over a store holding a stray "station_id" removes that key. The lowercase MAC
        // comes back uppercase, and enabled=false is kept.
        cfg.copy(enabled = false).save(store)
        assertEquals(cfg.copy(enabled = false, stations = listOf(bt.copy(mac = "00:11:22:AA:BB:CC"), net)), PrinterConfig.load(store))
        assertNull(store.getString("station_id"))
        // An older flat record with one set of station keys loads as a single bt station.
        val legacy = MapStore(mutableMapOf("host" to "printhub.example", "secret" to "0123456789abcdef",
            "claim" to "kt-0a1b2c3d", "station_id" to "3", "station_name" to "Bar", "mac" to "00:11:22:33:44:55"))
        assertEquals(listOf(TabletStation(3, "Bar", TabletStation.KIND_BT, mac = "00:11:22:33:44:55")),
            PrinterConfig.load(legacy)!!.stations)
        // An empty store loads as null, not as a default config.
        assertNull(PrinterConfig.load(MapStore()))
    }

    @Test
    fun problemsComeInOrder() {
        assertNull(cfg.problem())
        // Host and secret are both bad, but only the host is reported. Each later line breaks the
        // next field while keeping earlier ones valid, which pins the order: host, secret, claim,
        // stations, station id, MAC, IP, kind.
        assertEquals("host must be a printhub.example address", cfg.copy(host = "evil.example", secret = "").problem())
        assertEquals("missing print secret", cfg.copy(secret = "short", claim = "").problem())
        assertEquals("missing claim", cfg.copy(claim = "no").problem())
        assertEquals("no station", cfg.copy(stations = emptyList()).problem())
        assertEquals("missing station", cfg.with(bt.copy(stationId = 0, mac = "x")).problem())
        assertEquals("invalid printer address", cfg.with(bt.copy(mac = "00:11:22:33:44")).problem())
        assertEquals("invalid network address", cfg.with(net.copy(ip = "10.0.0.256")).problem())
        assertEquals("unknown printer kind", cfg.with(net.copy(kind = "NET")).problem())
        assertTrue(PrinterConfig.isAllowedHost("api.printhub.example"))
        // Subdomains pass, but a port suffix is refused.
        assertFalse(PrinterConfig.isAllowedHost("printhub.example:444"))
    }

    @Test
    fun addressesAreCheckedByShape() {
        // Surrounding spaces are tolerated. Each of the four parts must be a number from 0 to 255,
        // so "1000" fails.
        assertTrue(PrinterConfig.isValidIpv4(" 10.0.0.255 "))
        for (ip in listOf("10.0.0", "10.0.0.1.2", "10.0.0.x", "10.0..1", "1000.0.0.1")) assertFalse(ip, PrinterConfig.isValidIpv4(ip))
        assertTrue(PrinterConfig.isValidMac("aa:BB:cc:00:11:22"))
        // Only colon-separated pairs of hex digits pass.
        for (mac in listOf("aa-bb-cc-00-11-22", "aabbcc001122", "aa:bb:cc:00:11:2g")) assertFalse(mac, PrinterConfig.isValidMac(mac))
    }

    @Test
    fun tabletIdIsMadeOnceAndReused() {
        val store = MapStore()
        // The random int -2 becomes its unsigned eight-digit hex, fffffffe. The second call
        // returns the stored id and ignores its generator.
        assertEquals("kt-fffffffe", PrinterConfig.tabletId(store) { -2 })
        assertEquals("kt-fffffffe", PrinterConfig.tabletId(store) { 7 })
        val claimed = MapStore(mutableMapOf("claim" to "kt-0000abcd"))
        assertEquals("kt-0000abcd", PrinterConfig.tabletId(claimed) { 7 })
        // An existing claim in kt- form is reused. A claim in any other form is ignored, and a new
        // id is made from the generator: 7 gives kt-00000007.
        assertEquals("kt-00000007", PrinterConfig.tabletId(MapStore(mutableMapOf("claim" to "other-claim"))) { 7 })
    }

    @Test
    fun sweepCoversOnlyTheOwnPrivateSubnet() {
        val hosts = subnetHosts("192.168.4.20")
        assertEquals(253, hosts.size)
        assertEquals("192.168.4.1", hosts.first()); assertFalse("192.168.4.20" in hosts)
        assertEquals(253, subnetHosts("172.16.0.1").size)
        // 172.32.x lies outside the 172.16–172.31 private range. It yields no hosts, as do public
        // and unparsable addresses.
        assertTrue(subnetHosts("172.32.0.1").isEmpty())
        assertTrue(subnetHosts("203.0.113.7").isEmpty())
        assertTrue(subnetHosts("bogus").isEmpty())
    }

    @Test
    fun ackJsonEscapesTheNote() {
        assertEquals("""{"job_id":7,"status":"FAILED","note":"a\"b\\c\nd\re\tf\u0001"}""",
            printAckJson(7, "FAILED", "a\"b\\c\nd\re\tf\u0001"))
        // The note is cut to 300 characters. The text after note":" is those 300 plus the closing
        // quote and brace, hence minus 2.
        assertEquals(300, printAckJson(1, "x", "n".repeat(400)).substringAfter("note\":\"").length - 2)
        assertTrue(printAckJson(1, "x", "").contains("\"PRINTED\""))
    }

    @Test
    fun testPageIsFramedForEachPrinterLanguage() {
        // The non-ASCII "ά" is dropped and the ASCII text is kept. Both languages share the
        // opening bytes and the newline after each line, but end the page with different bytes.
        val esc = PrintBytes.testPage(false, listOf("Hi ά"))
        assertArrayEquals(byteArrayOf(0x1b, 0x40, 'H'.code.toByte(), 'i'.code.toByte(), ' '.code.toByte(), 10, 0x1d, 0x56, 0x41, 0x03), esc)
        val star = PrintBytes.testPage(true, listOf("A"))
        assertArrayEquals(byteArrayOf(0x1b, 0x40, 'A'.code.toByte(), 10, 0x1b, 0x64, 0x02), star)
    }
}
