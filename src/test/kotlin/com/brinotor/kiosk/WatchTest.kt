/*
 * Tests the kiosk's LBWearable bridge against a simulated Watch. The tests cover pairing and
 * forgetting, notifications cut into MTU-sized chunks, watch actions passed to the PrintHub
 * dashboard with the session and CSRF token, and table requests streamed back as frames. JUnit
 * builds a new instance for each test, so each test gets its own kiosk and bridge from the field
 * initialisers. The page side is read back from the last script run in Bridges.web, and the watch
 * side from the Watch's frames.
 */
package com.brinotor.kiosk

import android.webkit.CookieManager
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.PrintHub

@RunWith(RobolectricTestRunner::class)
class WatchTest {
    private val kiosk = launchKiosk()
    private val lb = kiosk.bridge<WearableBridge>("LBWearable")

    /** The detail of the last lbwearable event that the page got. */
    private fun pageEvent() = JSONObject(JSONTokener(shadowOf(Bridges.web).lastEvaluatedJavascript
        .substringAfter("'lbwearable',{detail:").substringBefore("}))}catch")).nextValue() as String)

    /**
     * Waits for a frame of type t, returns the first one and then empties frames, so the next
     * await sees only later frames; frames of other types are dropped as well. That is why the
     * order check on tbl_begin, tbl, tbl_end is made before awaiting tbl_end.
     */
    private fun Watch.await(t: String): JSONObject {
        waitFor { frames.any { it.optString("t") == t } }
        return frames.first { it.optString("t") == t }.also { frames.clear() }
    }

    @Test
    fun pairingLinksTheChosenWatchAndForgetUnlinksIt() {
        val watch = Watch(kiosk)
        val hello = watch.frames.first()
        // The first frame the watch holds is the kiosk's greeting: type "time", offering only the
        // "tables" capability.
        assertEquals("time", hello.getString("t")); assertEquals("""["tables"]""", hello.getJSONArray("caps").toString())
        assertTrue(lb.isConnected())
        assertEquals(true, pageEvent().getJSONObject("status").getBoolean("connected"))
        watch.send("""{"t":"hi","fw":"1.2","code":"4821","bat":80}""")
        // The hi frame's fw, code and bat show up in status, and charging reads false though hi
        // gave none.
        assertEquals("""{"paired":true,"name":"LB-Watch","connected":true,"fw":"1.2","code":"4821","bat":80,"charging":false}""", lb.status())
        watch.send("""{"t":"note","x":1}""")
        // Only the part after the last "|" is checked: the raw frame as the watch sent it.
        assertTrue(lb.lastRx().endsWith("""|{"t":"note","x":1}"""))
        lb.forget()
        idleFor(10)
        assertEquals(false, pageEvent().getJSONObject("status").getBoolean("paired"))
        assertFalse(lb.isConnected())
        assertTrue(shadowOf(watch.gatt).isClosed)
    }

    @Test
    fun notificationsAreWrittenInChunksOfTheMtu() {
        val watch = Watch(kiosk)
        // Drops the greeting, so index 0 is the first notification below.
        watch.frames.clear(); watch.chunks.clear()
        // Ω takes two bytes in UTF-8, so this frame is over 400 bytes and needs at least three
        // chunks; only the first two are sized.
        lb.notify2(JSONObject().put("t", "info").put("body", "Ω".repeat(200)).toString())
        // The 9 passed here arrives as "buzz":6 in the frame checked below.
        lb.notify("order", "Τ4", "2x Σουβλάκι", 9)
        // The padding spaces are gone in the user frame checked below.
        lb.setUser(" Άννα ")
        // The check that exactly three frames arrive means this 880-character body never reaches
        // the watch.
        lb.notify2(JSONObject().put("t", "info").put("body", "x".repeat(880)).toString())
        idleFor(1_000)
        assertEquals(listOf(182, 182), watch.chunks.take(2).map { it.size })
        assertEquals("Ω".repeat(200), watch.frames[0].getString("body"))
        assertEquals("""{"t":"order","title":"Τ4","body":"2x Σουβλάκι","buzz":6}""", watch.frames[1].toString())
        assertEquals("""{"t":"user","name":"Άννα"}""", watch.frames[2].toString())
        assertEquals(3, watch.frames.size)
    }

    @Test
    fun watchActionsGoToTheDashboardWithTheSessionAndCsrf() {
        // The only sale listed is 12, so the later request for sale 99 gets "Δεν βρέθηκε #99" from
        // PrintHub.
        hub(JSONObject().put("session", "s1").put("sales", JSONArray().put(JSONObject().put("id", 12))))
        logIn()
        val watch = Watch(kiosk)
        watch.send("""{"t":"act","id":"s:12","a":"accept","sale":12}""")
        val done = watch.await("done")
        assertEquals("""{"t":"done","id":"s:12","ok":true,"msg":"Έγινε: accept #12"}""", done.toString())
        assertEquals("accept", PrintHub.applied["sales:12"])
        waitFor { pageEvent().optString("t") == "done" }
        assertEquals(12, pageEvent().getLong("sale")); assertEquals("accept", pageEvent().getString("a"))
        watch.send("""{"t":"act","id":"s:99","a":"take","sale":99}""")
        assertEquals("Δεν βρέθηκε #99", watch.await("done").getString("msg"))
        CookieManager.getInstance().removeAllCookies(null)
        // Only sessionid is set here, with no csrftoken cookie. PrintHub's act therefore answers
        // 403 "CSRF…", and sale 12 keeps its earlier "accept".
        logIn("sessionid=s1")
        watch.send("""{"t":"act","id":"s:12","a":"take","sale":12}""")
        val refused = watch.await("done")
        assertFalse(refused.getBoolean("ok")); assertTrue(refused.getString("msg").startsWith("CSRF"))
        assertEquals("accept", PrintHub.applied["sales:12"])
    }

    @Test
    fun tableMapStreamsTheTablesOrSaysToLogIn() {
        val table = { id: Int, waiter: String -> JSONObject().put("id", id).put("name", "Τ$id").put("due", "24.50")
            .put("mins", 35).put("rdy", 1).put("nc", 2).put("ncl", "Κυρίως").put("ncq", 3).put("waiter", waiter) }
        // The waiter is anna, so only table 7 counts as hers; table 8 belongs to nikos.
        hub(JSONObject().put("session", "s1").put("waiter", "anna").put("tables", JSONArray().put(table(7, "anna")).put(table(8, "nikos"))))
        logIn()
        val watch = Watch(kiosk)
        watch.frames.clear()
        watch.send("""{"t":"req","what":"tables","scope":"mine"}""")
        // Waits without await, so the frames stay in place for the order check.
        waitFor { watch.frames.any { it.optString("t") == "tbl_end" } }
        assertEquals(listOf("tbl_begin", "tbl", "tbl_end"), watch.frames.map { it.getString("t") })
        // The waiter field is dropped and "mine" is added in its place.
        assertEquals("""{"t":"tbl","id":7,"name":"Τ7","due":"24.50","mins":35,"rdy":1,"nc":2,"ncl":"Κυρίως","ncq":3,"mine":true}""",
            watch.frames[1].toString())
        // With scope "mine", only table 7 is sent, so n is 1.
        assertEquals("""{"t":"tbl_end","n":1,"mine_only":true}""", watch.await("tbl_end").toString())
        watch.send("""{"t":"req","what":"tables","scope":"all"}""")
        assertEquals(2, watch.await("tbl_end").getInt("n"))
        CookieManager.getInstance().removeAllCookies(null)
        watch.send("""{"t":"req","what":"tables","scope":"all"}""")
        // Without cookies, PrintHub redirects to the login page. The watch then gets an empty
        // tbl_end carrying the message to log in again.
        assertEquals("""{"t":"tbl_end","n":0,"err":"Συνδεθείτε ξανά στο app"}""", watch.await("tbl_end").toString())
    }
}
