// Stand-in for the servers under printhub.example (the print API and the dashboard), which cannot
// be had here: an HTTPS server on 127.0.0.1:443 that answers from the JSON data file it is started
// with, read afresh on each request, and from what the app sends, which it keeps in memory and
// prints as one line each. The app reaches it through its own https URLs by the hosts file
// stubs/hosts and the self-signed key that the build makes; README.md gives the data file's format.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

object PrintHub {
    /** One request as the app sent it. */
    class Request(val at: Long, val method: String, val path: String, val query: Map<String, String>, val body: String)

    /** What the app sent since [start], oldest first. */
    val requests = CopyOnWriteArrayList<Request>()
    /** Acked print jobs by id: {status, note}. */
    val acks = ConcurrentHashMap<Long, JSONObject>()

    @Volatile private var dataFile: File? = null
    private var server: HttpsServer? = null

    /** Serves [data] from now on, with nothing kept of earlier requests. Binds the port once. */
    @Synchronized
    fun start(data: File) {
        dataFile = data
        requests.clear(); acks.clear()
        if (server != null) return
        val pass = System.getProperty("stub.keypass").toCharArray()
        val ks = KeyStore.getInstance("PKCS12")
        FileInputStream(System.getProperty("stub.keystore")).use { ks.load(it, pass) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, pass) }
        // The default provider: under Robolectric that is Conscrypt, beside which the JDK's own TLS
        // engine does not start.
        val ssl = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 50).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            executor = Executors.newCachedThreadPool { r -> Thread(r, "printhub").apply { isDaemon = true } }
            createContext("/") { ex -> try { serve(ex) } finally { ex.close() } }
            start()
        }
    }

    private fun serve(ex: HttpExchange) {
        val query = (ex.requestURI.rawQuery ?: "").split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        val req = Request(System.currentTimeMillis(), ex.requestMethod, ex.requestURI.path, query,
            ex.requestBody.readBytes().toString(Charsets.UTF_8))
        requests += req
        println("printhub: ${req.method} ${ex.requestURI} ${req.body}".trim())
        val data = JSONObject(dataFile!!.readText())
        when (req.path) {
            "/inventory/api/print/pending/" -> pending(ex, req, data)
            "/inventory/api/print/ack/" -> ack(ex, req)
            else -> reply(ex, 404, JSONObject().put("ok", false).put("msg", "not found"))
        }
    }

    /** The queued jobs of the listed stations that are not acked yet. */
    private fun pending(ex: HttpExchange, req: Request, data: JSONObject) {
        val h = ex.requestHeaders
        if (h.getFirst("X-Print-Secret") != data.optString("secret") || h.getFirst("X-Print-Claim") != data.optString("claim"))
            return reply(ex, 403, JSONObject().put("ok", false).put("msg", "bad secret or claim"))
        val stations = req.query["stations"].orEmpty().split(',').mapNotNull { it.toLongOrNull() }.toSet()
        val jobs = JSONArray()
        val all = data.optJSONArray("jobs") ?: JSONArray()
        for (i in 0 until all.length()) {
            val job = all.getJSONObject(i)
            if (job.optLong("station_id") in stations && !acks.containsKey(job.optLong("id"))) jobs.put(job)
        }
        reply(ex, 200, JSONObject().put("ok", true).put("jobs", jobs))
    }

    /** Marks one job printed or failed, keeping its note. */
    private fun ack(ex: HttpExchange, req: Request) {
        val o = try { JSONObject(req.body) } catch (_: Exception) { null }
        val status = o?.optString("status")
        if (req.method != "POST" || o == null || !o.has("job_id") || status !in setOf("PRINTED", "FAILED"))
            return reply(ex, 400, JSONObject().put("ok", false).put("msg", "bad ack"))
        acks[o.getLong("job_id")] = JSONObject().put("status", status).put("note", o.optString("note"))
        reply(ex, 200, JSONObject().put("ok", true))
    }

    private fun reply(ex: HttpExchange, code: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }
}
