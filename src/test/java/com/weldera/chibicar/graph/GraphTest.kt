package com.weldera.chibicar.graph

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import com.weldera.chibicar.AppGraph
import com.weldera.chibicar.ChibiCarApp
import com.weldera.chibicar.maint.MaintReceiver
import com.weldera.chibicar.maint.Odometer
import com.weldera.chibicar.net.AppUpdate
import com.weldera.chibicar.plugin.ServerFlags
import com.weldera.chibicar.session.ConnState
import com.weldera.chibicar.stubs.Elm327StandIn
import com.weldera.chibicar.stubs.ServerFixtures
import com.weldera.chibicar.telemetry.Consent
import com.weldera.chibicar.update.SelfUpdate
import com.weldera.chibicar.update.UpdState
import java.io.File
import java.security.MessageDigest
import java.time.Duration
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The app graph's jobs, each through the graph as the app wires it. */
@RunWith(RobolectricTestRunner::class)
class GraphTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    /**
     * Polls ok until it holds, or fails with the label after 30 seconds. Each round advances the
     * main looper by 10 ms so that posted work runs, then sleeps 2 ms so that other threads get
     * time.
     */
    private fun waitFor(what: String, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!ok()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out: $what")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(2)
        }
    }

    @Test fun serverPassOverFixturesPublishesWhatPolicyLetsThroughAndKeepsTheCache() {
        ServerFixtures.install(app)
        val cached = ServerFlags(2, mapOf("hud" to false))
        File(app.filesDir, "server").mkdirs()
        // The flags file is written before the graph is built, so the graph has a cache to load
        // when it starts.
        File(app.filesDir, "server/flags.json").writeText(cached.toJson())
        val g = AppGraph(app)
        waitFor("cached flags") { g.flags.value == cached }
        // the first acceptance runs a pass
        g.updateSettings { it.copy(consentVersion = Consent.CURRENT) }
        waitFor("banner slots") { g.bannerSlots.value.isNotEmpty() }
        // The test waits for the net state to leave BUSY, so the checks below run after the pass
        // has ended.
        waitFor("pass over") { g.net.value != AppGraph.NetUi.BUSY }
        // flags.json and version.json are denied by NetPolicy: the cache stays, no update
        assertEquals(cached, g.flags.value)
        assertNull(g.update.value)
        // The single banner slot must have its file on disk.
        assertTrue(g.bannerSlots.value.single().file.isFile)
    }

    @Test fun warningsLoopRunsWhileConnectedAndOffersTheOdometer() {
        val car = Elm327StandIn.install(app)
        val g = AppGraph(app)
        g.connector.findAndConnect()
        waitFor("connected") { g.session.state.value.conn == ConnState.CONNECTED }
        // stored codes light the MIL: the loop evaluates it
        waitFor("MIL warning") { g.warnings.value.any { it.textKey == "w_mil" } }
        g.session.readCarInfo()   // the "read car info" button
        waitFor("odometer taken") { g.maint.value.odo[g.profile.id]?.source == "obd" }
        assertEquals(car.odometerKm, g.maint.value.odo.getValue(g.profile.id).km, 1.0)
        // an implausible jump is held for the driver
        car.odometerKm += 5_000.0
        g.session.readCarInfo()
        waitFor("odd reading held") { g.oddOdo.value != null }
        g.session.disconnect()
        waitFor("cleared on disconnect") { g.warnings.value.isEmpty() }
    }

    @Test fun dueMaintenanceNotifiesOnceThenWaits() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val g = ChibiCarApp.graph(app)
        // Maintenance item ids are the profile id followed by ":oil".
        val id = "${g.profile.id}:oil"
        // With a 10,000 km interval, last done at 0 km and the odometer at 9,800 km, 200 km
        // remain; the receiver reports this as SOON.
        g.updateMaint { d ->
            d.put(d.items.first { it.id == id }.copy(intervalKm = 10_000, lastDoneKm = 0.0))
                .copy(odo = mapOf(g.profile.id to Odometer(9_800.0, LocalDate.now(), "user")))
        }
        val nm = app.getSystemService(NotificationManager::class.java)!!
        MaintReceiver().onReceive(app, Intent())
        assertEquals(1, shadowOf(nm).allNotifications.size)
        // The notified entry records the status that was shown, and it starts with "SOON|".
        assertTrue(g.maint.value.notified.getValue(id).startsWith("SOON|"))
        // the same status is not shown again within a week
        nm.cancelAll()
        MaintReceiver().onReceive(app, Intent())
        assertEquals(0, shadowOf(nm).allNotifications.size)
    }

    @Test fun updateVerifyRefusesAWrongHashOrAForeignSigner() {
        val dir = SelfUpdate.downloadDir(app).apply { mkdirs() }
        val body = "not the announced apk".toByteArray()
        // The SHA-256 digest as lowercase hex, two digits per byte, 64 characters in all.
        val hash = MessageDigest.getInstance("SHA-256").digest(body).joinToString("") { "%02x".format(it) }
        fun upd(sha: String) = AppUpdate("1.1.2", 9, "https://vendor.example/dl/apps/chibicar/a.apk", emptyMap(), sha)
        val a = File(dir, "a.apk").apply { writeBytes(body) }
        // A hash other than the body's gives HASH_BAD, and verify deletes the file.
        assertEquals(UpdState.HASH_BAD, SelfUpdate.verify(app, a, upd("0".repeat(64))))
        assertFalse(a.exists())
        val b = File(dir, "b.apk").apply { writeBytes(body) }
        // With the matching hash, the body (plain text, not a signed package) fails the signer
        // check, giving SIGN_BAD, and the file is deleted again.
        assertEquals(UpdState.SIGN_BAD, SelfUpdate.verify(app, b, upd(hash)))
        assertFalse(b.exists())
    }
}
