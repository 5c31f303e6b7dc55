package com.brinotor.kiosk

import android.Manifest
import android.app.NotificationManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.PrintHub

@RunWith(RobolectricTestRunner::class)
class DriverTest {
    @Test
    fun driverIsAlertedTrackedAndStoppedOnAnotherShopsFeed() {
        val delivery = { id: Int, status: String -> JSONObject().put("id", id).put("ticket", 100 + id).put("addr", "Ερμού $id").put("status", status) }
        val driver = JSONObject().put("tenant", "shop-1").put("feed", "/driver/feed/").put("report", "/driver/report/")
            .put("csrf", "d1").put("deliveries", JSONArray().put(delivery(1, "delivered")))
        val data = JSONObject().put("session", "s1").put("driver", driver)
        val file = hub(data)
        logIn("sessionid=s1; csrftoken=d1")
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = app.getSystemService(LocationManager::class.java)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val kiosk = launchKiosk()
        val lb = kiosk.bridge<DriverBridge>("LBDriver")
        lb.start("""{"feed_url":"/driver/feed/","report_url":"/driver/report/","csrf":"stale","tenant":"shop-1"}""")
        val service = startService(DriverService::class.java)
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        val alert = { nm.getNotification(43)?.extras?.getCharSequence("android.title")?.toString() }
        // One poll, 20 s after the last, of the data as [edit] leaves it.
        val poll = { edit: () -> Unit ->
            val n = PrintHub.requests.count { it.path == "/driver/feed/" }
            edit(); file.writeText(data.toString())
            idleFor(if (n == 0) 10 else 20_000)
            waitFor { PrintHub.requests.count { it.path == "/driver/feed/" } > n }
            Thread.sleep(300); idleFor(10)
        }
        poll {}
        assertNull(alert())
        val msg = { id: Int -> JSONObject().put("id", id).put("text", "Πάρε και νερά").put("unread", 1) }
        poll { driver.put("offer", JSONObject().put("id", 5).put("ticket", 105).put("name", "Μαρία").put("addr", "Ερμού 5")).put("msg", msg(1)) }
        assertEquals("Παράδοση για εσένα — δέξου την", alert())
        poll { driver.put("msg", msg(2)) }
        assertEquals("Μήνυμα από το μαγαζί", alert())
        poll { driver.getJSONArray("deliveries").put(delivery(2, "on_the_way")) }
        assertEquals("Νέα παράδοση", alert())
        assertEquals("since=1", PrintHub.requests.last { it.path == "/driver/feed/" }.query.entries.single().toString())
        // Tracking: each fix is posted; the stale token is refused once, the cookie's token taken.
        waitFor { shadowOf(lm).getLocationUpdateListeners().isNotEmpty() }
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 37.97; longitude = 23.72; speed = 10f })
        waitFor { PrintHub.fixes.isNotEmpty() && JSONObject(lb.status()).getInt("last_post_code") == 200 }
        assertEquals(36, PrintHub.fixes[0].getInt("speed_kmh"))
        assertEquals(2, PrintHub.requests.count { it.path == "/driver/report/" })
        val status = JSONObject(lb.status())
        assertEquals(200, status.getInt("last_post_code")); assertEquals("", status.getString("last_error"))
        assertTrue(status.getBoolean("running") && status.getBoolean("listening_now"))
        poll { driver.put("tenant", "shop-2") }
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        assertNull(app.getSharedPreferences("driver_svc", 0).getString("feed_url", null))
        service.destroy()
    }

    @Test
    fun trackingWaitsForAProviderAndEndsWithTheService() {
        val delivery = JSONObject().put("id", 1).put("status", "on_the_way")
        val data = JSONObject().put("session", "s1").put("driver", JSONObject().put("feed", "/driver/feed/")
            .put("report", "/driver/report/").put("deliveries", JSONArray().put(delivery)))
        val file = hub(data)
        logIn("sessionid=s1")
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = shadowOf(app.getSystemService(LocationManager::class.java))
        for (p in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) lm.setProviderEnabled(p, false)
        launchKiosk().bridge<DriverBridge>("LBDriver").start("""{"feed_url":"/driver/feed/","report_url":"/driver/report/"}""")
        val service = startService(DriverService::class.java)
        // One poll with the delivery in [status]; returns once its answer waits on the main looper, not yet run.
        val poll = { status: String ->
            val feed = { PrintHub.requests.count { it.path == "/driver/feed/" } }
            val n = feed()
            delivery.put("status", status); file.writeText(data.toString())
            idleFor(if (n == 0) 10 else 20_000)
            val end = System.currentTimeMillis() + 10_000
            while (feed() == n || shadowOf(Looper.getMainLooper()).isIdle) {
                check(System.currentTimeMillis() < end) { "timed out" }; Thread.sleep(10)
            }
        }
        poll("on_the_way"); idleFor(10)
        assertTrue(lm.locationUpdateListeners.isEmpty())
        // With a provider on, the next poll attaches.
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        poll("on_the_way"); idleFor(10)
        assertFalse(lm.locationUpdateListeners.isEmpty())
        poll("delivered"); idleFor(10)
        assertTrue(lm.locationUpdateListeners.isEmpty())
        // An answer that comes after the service stopped attaches nothing.
        poll("on_the_way"); service.destroy(); idleFor(10)
        assertTrue(lm.locationUpdateListeners.isEmpty())
    }
}
