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
import java.util.Base64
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
    /** The watch's actions by "sales:12", "calls:3" or "tables:7": what was done. */
    val applied = ConcurrentHashMap<String, String>()
    /** The driver's position fixes that were taken. */
    val fixes = CopyOnWriteArrayList<JSONObject>()

    @Volatile private var dataFile: File? = null
    private var server: HttpsServer? = null

    /** Serves [data] from now on, with nothing kept of earlier requests. Binds the port once. */
    @Synchronized
    fun start(data: File) {
        dataFile = data
        requests.clear(); acks.clear(); applied.clear(); fixes.clear()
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
        val driver = data.optJSONObject("driver") ?: JSONObject().put("feed", "-").put("report", "-")
        when {
            req.path == "/inventory/api/print/pending/" -> pending(ex, req, data)
            req.path == "/inventory/api/print/ack/" -> ack(ex, req)
            req.path == "/api/kiosk-apk/latest/" -> latestBuild(ex, req, data)
            req.path.startsWith("/api/kiosk-apk/download/") -> download(ex, req, data)
            req.path == "/manage/restaurant/api/wearable/act/" -> act(ex, req, data)
            req.path == driver.optString("report") -> report(ex, req, driver)
            !loggedIn(ex, data) -> {
                ex.responseHeaders.add("Location", "/accounts/login/")
                reply(ex, 302, JSONObject().put("ok", false).put("msg", "login"))
            }
            req.path == "/manage/restaurant/api/waiter-alerts/" -> waiterAlerts(ex, req, data)
            req.path.startsWith("/manage/restaurant/api/waiter-alerts/clip/") -> clip(ex, req, data)
            req.path == "/manage/restaurant/api/wearable/tables/" -> tables(ex, req, data)
            req.path == driver.optString("feed") -> feed(ex, req, driver)
            else -> reply(ex, 404, JSONObject().put("ok", false).put("msg", "not found"))
        }
    }

    private fun cookie(ex: HttpExchange, name: String): String? = ex.requestHeaders.getFirst("Cookie")
        ?.split(';')?.map { it.trim() }?.firstOrNull { it.startsWith("$name=") }?.substringAfter('=')

    /** The dashboard's own endpoints need the session cookie that the data file names. */
    private fun loggedIn(ex: HttpExchange, data: JSONObject) =
        data.optString("session").isNotEmpty() && cookie(ex, "sessionid") == data.optString("session")

    private fun objects(a: JSONArray?) = (0 until (a?.length() ?: 0)).map { a!!.getJSONObject(it) }

    /** The newest build listed for the app type asked for. */
    private fun newest(data: JSONObject, appType: String?) = objects(data.optJSONArray("builds"))
        .filter { it.optString("app_type") == appType }.maxByOrNull { it.optInt("version_code") }

    private fun latestBuild(ex: HttpExchange, req: Request, data: JSONObject) {
        val b = newest(data, req.query["app_type"])
            ?: return reply(ex, 200, JSONObject().put("available", false))
        reply(ex, 200, JSONObject().put("available", true).put("version_code", b.getInt("version_code"))
            .put("version_name", b.optString("version_name"))
            .put("apk_url", "/api/kiosk-apk/download/${b.getString("app_type")}/${b.getInt("version_code")}/"))
    }

    /** /api/kiosk-apk/download/<app type>/<version code>/: that build's bytes. */
    private fun download(ex: HttpExchange, req: Request, data: JSONObject) {
        val (type, code) = req.path.removePrefix("/api/kiosk-apk/download/").trim('/').split('/') + listOf("", "")
        val b = objects(data.optJSONArray("builds"))
            .firstOrNull { it.optString("app_type") == type && it.optInt("version_code").toString() == code }
            ?: return reply(ex, 404, JSONObject().put("ok", false))
        bytes(ex, Base64.getDecoder().decode(b.getString("data")), "application/vnd.android.package-archive")
    }

    private val alertKinds = listOf("order", "kchat", "ready", "svc", "chat", "clip")
    private val cursorOf = mapOf("order" to "sale", "kchat" to "kchat", "ready" to "ready", "svc" to "svc", "chat" to "chat", "clip" to "clip")

    /** The alerts newer than the app's cursors, the new cursors, and what is still open. */
    private fun waiterAlerts(ex: HttpExchange, req: Request, data: JSONObject) {
        val all = objects(data.optJSONArray("alerts"))
        val since = cursorOf.values.associateWith { req.query["since_$it"]?.toLongOrNull() ?: 0L }
        val cursors = JSONObject()
        for ((kind, c) in cursorOf) cursors.put(c, all.filter { it.optString("kind") == kind }.maxOfOrNull { it.getLong("id") } ?: 0L)
        val alerts = JSONArray()
        all.filter { it.getLong("id") > since.getValue(cursorOf[it.optString("kind")] ?: return@filter false) }
            .sortedWith(compareBy({ alertKinds.indexOf(it.optString("kind")) }, { it.getLong("id") }))
            .forEach { a ->
                val out = JSONObject(a.toString()).apply { remove("audio") }
                if (a.optString("kind") == "clip") out.put("url", "/manage/restaurant/api/waiter-alerts/clip/${a.getLong("id")}/")
                alerts.put(out)
            }
        reply(ex, 200, JSONObject().put("ok", true).put("cursors", cursors).put("baseline", since.values.all { it == 0L })
            .put("alerts", alerts).put("open", data.optJSONObject("open") ?: JSONObject()))
    }

    /** A voice clip's audio. */
    private fun clip(ex: HttpExchange, req: Request, data: JSONObject) {
        val id = req.path.trimEnd('/').substringAfterLast('/').toLongOrNull()
        val a = objects(data.optJSONArray("alerts")).firstOrNull { it.optString("kind") == "clip" && it.getLong("id") == id }
            ?: return reply(ex, 404, JSONObject().put("ok", false))
        bytes(ex, Base64.getDecoder().decode(a.getString("audio")), "audio/mp4")
    }

    /** accept or take a sale, go to a call, fire a table's next course: kept in [applied]. */
    private fun act(ex: HttpExchange, req: Request, data: JSONObject) {
        val csrf = ex.requestHeaders.getFirst("X-CSRFToken")
        if (!loggedIn(ex, data) || csrf.isNullOrEmpty() || csrf != cookie(ex, "csrftoken"))
            return reply(ex, 403, JSONObject().put("ok", false).put("msg", "CSRF: ξαναφορτώστε τη σελίδα"))
        val o = try { JSONObject(req.body) } catch (_: Exception) { JSONObject() }
        val a = o.optString("a")
        val (list, id) = when (a) {
            "accept", "take" -> "sales" to o.optLong("sale")
            "go" -> "calls" to o.optLong("call")
            "fire" -> "tables" to o.optLong("table")
            else -> return reply(ex, 400, JSONObject().put("ok", false).put("msg", "άγνωστη ενέργεια"))
        }
        if (objects(data.optJSONArray(list)).none { it.optLong("id") == id })
            return reply(ex, 200, JSONObject().put("ok", false).put("msg", "Δεν βρέθηκε #$id"))
        applied["$list:$id"] = if (a == "fire") "fire ${o.optInt("course")}" else a
        reply(ex, 200, JSONObject().put("ok", true).put("msg", "Έγινε: $a #$id"))
    }

    /** The tables, only the waiter's own for scope=mine. */
    private fun tables(ex: HttpExchange, req: Request, data: JSONObject) {
        val mineOnly = req.query["scope"] != "all"
        val rows = JSONArray()
        for (t in objects(data.optJSONArray("tables"))) {
            val mine = t.optString("waiter") == data.optString("waiter")
            if (mine || !mineOnly) rows.put(JSONObject(t.toString()).apply { remove("waiter") }.put("mine", mine))
        }
        reply(ex, 200, JSONObject().put("ok", true).put("mine_only", mineOnly).put("tables", rows))
    }

    /** The driver's feed: the shop, the newest delivery, whether any is under way, the open offer,
     *  the last message and the deliveries after ?since. */
    private fun feed(ex: HttpExchange, req: Request, driver: JSONObject) {
        val all = objects(driver.optJSONArray("deliveries"))
        val since = req.query["since"]?.toLongOrNull() ?: 0L
        val out = JSONObject().put("ok", true).put("tenant", driver.optString("tenant"))
            .put("cursor", all.maxOfOrNull { it.getLong("id") } ?: 0L)
            .put("tracking", all.any { it.optString("status") == "on_the_way" })
            .put("new", JSONArray(all.filter { it.getLong("id") > since }))
        driver.optJSONObject("offer")?.let { out.put("offer", it) }
        driver.optJSONObject("msg")?.let { out.put("msg", it) }
        reply(ex, 200, out)
    }

    /** A position fix: kept in [fixes] when the CSRF token is the driver's. */
    private fun report(ex: HttpExchange, req: Request, driver: JSONObject) {
        if (req.method != "POST" || ex.requestHeaders.getFirst("X-CSRFToken") != driver.optString("csrf"))
            return reply(ex, 403, JSONObject().put("ok", false).put("msg", "CSRF"))
        fixes += JSONObject(req.body)
        reply(ex, 200, JSONObject().put("ok", true))
    }

    private fun bytes(ex: HttpExchange, body: ByteArray, type: String) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(200, body.size.toLong())
        ex.responseBody.write(body)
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
