package com.brinotor.kiosk

import android.content.Intent
import android.os.PowerManager
import java.io.File
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import stubs.PrintHub

@RunWith(RobolectricTestRunner::class)
class DashboardTest {
    private fun build(code: Int, type: String = "business") = JSONObject().put("app_type", type).put("version_code", code)
        .put("version_name", "0.1.$code").put("data", Base64.getEncoder().encodeToString("apk $code".toByteArray()))

    @Test
    fun newerBuildIsDownloadedAndHandedToTheInstaller() {
        hub(JSONObject().put("builds", JSONArray().put(build(148)).put(build(150))))
        val kiosk = launchKiosk()
        idleFor(1_600)
        waitFor { shadowOf(kiosk.get()).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        val install = shadowOf(kiosk.get()).nextStartedActivity
        assertEquals("com.brinotor.kiosk.business.fileprovider", install.data!!.authority)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("apk 150", File(app.cacheDir, "update_apk").listFiles()!!.single().readText())
    }

    @Test
    fun sameVersionOrAnotherAppsBuildDoesNothing() {
        hub(JSONObject().put("builds", JSONArray().put(build(149)).put(build(200, "driver"))))
        val kiosk = launchKiosk()
        idleFor(1_600)
        waitFor { PrintHub.requests.any { it.path == "/api/kiosk-apk/latest/" } }
        Thread.sleep(500)
        idleFor(10)
        assertNull(shadowOf(kiosk.get()).peekNextStartedActivity())
        assertTrue(PrintHub.requests.none { it.path.startsWith("/api/kiosk-apk/download/") })
    }

    @Test
    fun screenOffAlertsReachTheWatchAndTheSpeakerAndScreenOnRebaselines() {
        val order = { id: Int -> JSONObject().put("kind", "order").put("id", id).put("table", "Τ4")
            .put("speak", "Νέα παραγγελία $id").put("lines", JSONArray().put("2x Σουβλάκι")).put("total", "12.50") }
        val data = JSONObject().put("session", "s1").put("alerts", JSONArray().put(order(11)))
            .put("open", JSONObject().put("holds", JSONArray().put(11)))
        val file = hub(data)
        logIn()
        val kiosk = launchKiosk()
        val watch = Watch(kiosk)
        val service = startService(WaiterAlertService::class.java)
        val prefs = app.getSharedPreferences("waiter_alerts", 0)
        shadowOf(app.getSystemService(PowerManager::class.java)).setIsInteractive(false)
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        idleFor(3_000)
        // The first answer is the baseline: cursors move, nothing is announced.
        waitFor { prefs.getInt("sale", 0) == 11 && watch.frames.any { it.optString("t") == "keep" } }
        assertEquals("""["s:11"]""", watch.frames.last { it.optString("t") == "keep" }.getJSONArray("ids").toString())
        assertTrue(watch.frames.none { it.optString("t") == "order" })
        file.writeText(data.put("alerts", data.getJSONArray("alerts").put(order(12))).toString())
        idleFor(20_000)
        waitFor { watch.frames.any { it.optString("t") == "order" } }
        val card = watch.frames.first { it.optString("t") == "order" }
        assertEquals("s:12", card.getString("id")); assertEquals("Τ4", card.getString("title"))
        assertEquals("2x Σουβλάκι", card.getString("body"))
        waitFor { shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText == "Νέα παραγγελία 12" }
        assertEquals(12, prefs.getInt("sale", 0))
        assertEquals("11", PrintHub.requests.last { it.path.endsWith("waiter-alerts/") }.query["since_sale"])

        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        waitFor { shadowOf(Bridges.web).lastEvaluatedJavascript?.contains("_wearSeenSales=null") == true }
        assertEquals(0, prefs.getInt("sale", 0))
        service.destroy()
    }
}
