package com.weldera.chibicar.link

import android.os.Looper
import com.weldera.chibicar.AppGraph
import com.weldera.chibicar.ChibiCarApp
import com.weldera.chibicar.elm.AdapterClass
import com.weldera.chibicar.obd.DtcKind
import com.weldera.chibicar.session.ConnState
import com.weldera.chibicar.session.SessionState
import com.weldera.chibicar.stubs.Elm327StandIn
import com.weldera.chibicar.transport.BleTransport
import com.weldera.chibicar.transport.LinkState
import com.weldera.chibicar.transport.TransportKind
import java.time.Duration
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The OBD stack as the app joins it: graph connector → Bluetooth → stand-in ELM327 adapter. */
@RunWith(RobolectricTestRunner::class)
class ObdLinkTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Installing in a field initializer puts the adapter in place before any test calls connect.
     */
    private val elm = Elm327StandIn.install(app)
    private val g: AppGraph = ChibiCarApp.graph(app)

    /** Runs the main looper (the session's dispatcher) until [ok] holds. */
    private fun until(what: String, ok: (SessionState) -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!ok(g.session.state.value)) {
            // check throws IllegalStateException carrying the last state, so a timeout shows how
            // far the session got.
            check(System.currentTimeMillis() < end) { "no $what: ${g.session.state.value}" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(2)
        }
    }

    private fun connect() {
        g.connector.findAndConnect()
        until("connection") { it.conn == ConnState.CONNECTED }
    }

    @Test
    fun findAndConnectReachesTheAdapterAndDecodesLiveValues() {
        elm.speedKmh = 57
        connect()
        until("speed") { it.values[0x0D] == 57.0 }
        val a = g.session.state.value.adapter!!
        assertEquals(Elm327StandIn.VERSION, a.elmVersion)
        assertEquals(AdapterClass.A, a.adapterClass)
        // Connecting records the adapter in settings, here under the name "OBDII".
        assertEquals("OBDII", g.settings.value.lastAdapter?.name)
    }

    @Test
    fun codesAreReadAndClearedOnlyWithConfirmation() {
        connect()
        g.session.readDtc()
        // The test waits both for dtcReadAt to be set and for dtcBusy to drop, so the read has
        // finished before the codes are compared.
        until("codes") { it.dtcReadAt != null && !it.dtcBusy }
        assertEquals(
            setOf("P0301" to DtcKind.STORED, "P0420" to DtcKind.STORED, "P0171" to DtcKind.PENDING),
            g.session.state.value.dtcs.map { it.code to it.kind }.toSet(),
        )
        g.session.clearDtcConfirmed(false)
        until("denial") { it.event == "ev_clear_denied" }
        assertEquals(2, elm.stored.size)
        g.session.clearDtcConfirmed(true)
        until("clear") { it.clearedInSession && it.dtcReadAt != null && !it.dtcBusy }
        assertTrue(g.session.state.value.dtcs.isEmpty())
        assertTrue(elm.stored.isEmpty() && elm.pending.isEmpty())
    }

    @Test
    fun aBleAdapterConnectsOverGatt() {
        // A second install, with ble = true and another name, makes the adapter appear as a BLE
        // device.
        Elm327StandIn.install(app, name = "VEEPEAK", ble = true)
        connect()
        assertEquals(TransportKind.BLE, g.settings.value.lastAdapter?.kind)
    }

    @Test
    fun closingDuringBleSetupEndsTheOpenAtOnceAndStaysClosed() = runBlocking {
        // a BLE device that never finishes its GATT setup
        val t = BleTransport(app, g.btAdapter!!, "00:11:22:33:44:55", "silent")
        val open = async { runCatching { t.open() } }
        // runBlocking runs on one thread, so yield hands that thread to the open coroutine until
        // the transport reports OPENING.
        while (t.state.value != LinkState.OPENING) yield()
        t.close()
        // close must make open fail within 2 seconds instead of hanging, end in CLOSED and set no
        // lastError.
        assertTrue(withTimeout(2_000) { open.await() }.isFailure)
        assertEquals(LinkState.CLOSED, t.state.value)
        assertNull(t.lastError)
    }

    @Test
    fun theAdapterTakesANewConnectionAfterADisconnectAndAfterALostLink() {
        connect()
        g.session.disconnect()
        until("disconnect") { it.conn == ConnState.IDLE }
        connect()
        // unplug drops the link, and the session must report RECONNECTING with linkLost set.
        elm.unplug()
        until("reconnecting") { it.conn == ConnState.RECONNECTING && it.linkLost }
        // A new speed shows that the values after the reconnect are fresh readings, not values
        // kept from before.
        elm.speedKmh = 31
        until("reconnect") { it.conn == ConnState.CONNECTED && it.values[0x0D] == 31.0 }
    }
}
