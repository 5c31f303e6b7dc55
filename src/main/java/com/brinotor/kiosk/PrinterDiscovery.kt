/*
 * Discovers network printers by running an mDNS listener on a background thread while the calling
 * thread probes TCP port 9100 across the local subnet, both writing into one shared
 * ConcurrentHashMap keyed by IPv4 address. find() first needs a wifi or ethernet IPv4 from ownIp()
 * and throws otherwise; it then waits for the mDNS thread with a bounded join and returns the
 * merged entries in numeric address order. When both paths report a host, merge combines the
 * entries instead of replacing one.
 */
package com.brinotor.kiosk

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.util.Log
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Finds receipt printers on the wifi, two ways at once:
 *
 * 1. mDNS/Bonjour (NsdManager): listen for the printing service types in
 *    [TYPES], resolve each hit to an IPv4 address.
 * 2. Subnet sweep: TCP-probe port 9100 on every host of our own subnet.
 */
class PrinterDiscovery(private val ctx: Context) {
    /**
     * raw marks a host treated as accepting raw jobs on port 9100; source names the path that
     * first added the entry, since both merges copy the existing value.
     */
    data class Found(val ip: String, val port: Int, val name: String, val raw: Boolean, val source: String)

    companion object {
        private const val TAG = "LBPrinterFind"
        private val TYPES = listOf("_pdl-datastream._tcp.", "_printer._tcp.", "_ipp._tcp.")
        /**
         * Bounds the mDNS polling loop; find() waits up to this plus two seconds for that thread.
         */
        private const val NSD_MS = 4_000L
        private const val SWEEP_CONNECT_MS = 400
    }

    /** Our own IPv4 on wifi/ethernet, or null if there's no LAN. */
    fun ownIp(): String? {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        for (n in cm.allNetworks) {
            val caps = cm.getNetworkCapabilities(n) ?: continue
            if (!caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
                !caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) continue
            // The first IPv4 link address of the first qualifying network is returned; a network
            // with no IPv4 address is skipped and the loop moves on.
            cm.getLinkProperties(n)?.linkAddresses
                ?.map { it.address }
                ?.firstOrNull { it is Inet4Address }
                ?.let { return it.hostAddress }
        }
        return null
    }

    fun find(): List<Found> {
        val own = ownIp() ?: throw IllegalStateException("no_wifi")
        val byIp = ConcurrentHashMap<String, Found>()
        val nsd = Thread { discoverNsd(byIp) }.apply { start() }
        sweep(own, byIp)
        // The join is bounded, so a slow mDNS thread delays find() by at most this long.
        nsd.join(NSD_MS + 2_000)
        // Sort numerically by IPv4 address
        return byIp.values.sortedBy { f -> f.ip.split(".").map { it.toIntOrNull() ?: 0 }
            .fold(0L) { acc, o -> acc * 256 + o } }
    }

    private fun sweep(own: String, byIp: ConcurrentHashMap<String, Found>) {
        // Up to 48 probes run at once, each limited by SWEEP_CONNECT_MS.
        val pool = Executors.newFixedThreadPool(48)
        for (host in subnetHosts(own)) {
            pool.execute {
                try {
                    Socket().use { s ->
                        PrintService.bindToWifi(ctx, s)
                        s.connect(InetSocketAddress(host, 9100), SWEEP_CONNECT_MS)
                    }
                    // Only a completed connect reaches here; an existing mDNS entry keeps its name
                    // and port and gets raw forced to true.
                    byIp.merge(host, Found(host, 9100, "", true, "scan")) { a, _ -> a.copy(raw = true) }
                } catch (e: Exception) { /* closed / filtered — not a printer */ }
            }
        }
        pool.shutdown()
        // Queued probes get up to eight seconds to finish; shutdownNow then interrupts any still
        // running.
        pool.awaitTermination(8, TimeUnit.SECONDS)
        pool.shutdownNow()
    }

    private fun discoverNsd(byIp: ConcurrentHashMap<String, Found>) {
        val nsd = ctx.getSystemService(Context.NSD_SERVICE) as? NsdManager ?: return
        // Listener callbacks only queue found services; resolution happens one at a time on this
        // thread.
        val pending = LinkedBlockingQueue<NsdServiceInfo>()
        val listeners = mutableListOf<NsdManager.DiscoveryListener>()
        for (type in TYPES) {
            val l = object : NsdManager.DiscoveryListener {
                override fun onDiscoveryStarted(serviceType: String) {}
                override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {}
                override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}
                override fun onDiscoveryStopped(serviceType: String) {}
                override fun onServiceLost(service: NsdServiceInfo) {}
                override fun onServiceFound(service: NsdServiceInfo) { pending.offer(service) }
            }
            try {
                nsd.discoverServices(type, NsdManager.PROTOCOL_DNS_SD, l)
                // Only listeners whose discovery call did not throw are stopped at the end.
                listeners += l
            } catch (e: Exception) { Log.w(TAG, "$type: ${e.message}") }
        }
        val deadline = System.currentTimeMillis() + NSD_MS
        while (System.currentTimeMillis() < deadline) {
            // The 200 ms poll timeout lets the loop re-check the deadline when nothing arrives.
            val svc = pending.poll(200, TimeUnit.MILLISECONDS) ?: continue
            val r = resolve(nsd, svc) ?: continue
            val ip = (r.host as? Inet4Address)?.hostAddress ?: continue
            // Example: an _ipp._tcp. service on port 631 stays non-raw with port 631, while one on
            // port 9100 or of the pdl-datastream type is stored as raw on 9100.
            val raw = r.serviceType.contains("pdl-datastream") || r.port == 9100
            val port = if (raw) 9100 else r.port
            // On a duplicate IP, the earlier name is kept unless blank, and raw stays true if
            // either entry had it.
            byIp.merge(ip, Found(ip, port, r.serviceName ?: "", raw, "mdns")) { a, b ->
                a.copy(name = a.name.ifBlank { b.name }, raw = a.raw || b.raw)
            }
        }
        listeners.forEach { l ->
            try {
                nsd.stopServiceDiscovery(l)
            } catch (e: Exception) {}
        }
    }

    private fun resolve(nsd: NsdManager, svc: NsdServiceInfo): NsdServiceInfo? {
        // Blocks up to 1.5 seconds; returns null on resolve failure, timeout or a thrown
        // exception.
        val done = CountDownLatch(1)
        var out: NsdServiceInfo? = null
        try {
            nsd.resolveService(svc, object : NsdManager.ResolveListener {
                override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) { done.countDown() }
                override fun onServiceResolved(serviceInfo: NsdServiceInfo) { out = serviceInfo; done.countDown() }
            })
            done.await(1_500, TimeUnit.MILLISECONDS)
        } catch (e: Exception) { Log.w(TAG, "resolve ${svc.serviceName}: ${e.message}") }
        return out
    }
}
