/*
 * Checks that telemetry is withheld in demo mode and under a consent older than Consent.CURRENT. A
 * snapshot is built from a connected SessionState and a LiveSummary. TelemetryBody.report then
 * gets a current and an old consent, and TelemetryClient runs over an AppNetwork whose fake poster
 * counts posts.
 */
package com.weldera.chibicar.graph

import com.weldera.chibicar.net.AppNetwork
import com.weldera.chibicar.net.Fetcher
import com.weldera.chibicar.net.NetPost
import com.weldera.chibicar.net.NetRequest
import com.weldera.chibicar.net.PostReply
import com.weldera.chibicar.net.Poster
import com.weldera.chibicar.profile.GenericObdProfile
import com.weldera.chibicar.session.ConnState
import com.weldera.chibicar.session.SessionState
import com.weldera.chibicar.telemetry.Consent
import com.weldera.chibicar.telemetry.LiveSummary
import com.weldera.chibicar.telemetry.TelemetryBody
import com.weldera.chibicar.telemetry.TelemetryClient
import com.weldera.chibicar.telemetry.TelemetrySnapshot
import com.weldera.chibicar.telemetry.Uuid7
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TelemetryGateTest {
    @Test fun noReportInDemoOrWithoutTheCurrentConsent() {
        // PIDs 0x0C (engine speed) and 0x05 (coolant temperature) with plausible readings, also
        // given as the supported set.
        val values = mapOf(0x0C to 812.0, 0x05 to 88.0)
        val live = LiveSummary().apply { feed(values) }
        val st = SessionState(conn = ConnState.CONNECTED, everConnected = true,
            values = values, supported = values.keys)
        // A demo session gives no snapshot at all.
        assertNull(TelemetrySnapshot.of(st.copy(demo = true), GenericObdProfile, live))
        val snap = TelemetrySnapshot.of(st, GenericObdProfile, live)!!
        val id = Uuid7.create(System.currentTimeMillis())
        // the live summary passes the body's checks under the current notice …
        assertNotNull(TelemetryBody.report(Consent.of(Consent.CURRENT, false), "1.1.1", id, snap))
        // … and an older notice builds nothing and posts nothing
        val old = Consent.of("2025-01-01", true)
        assertNull(TelemetryBody.report(old, "1.1.1", id, snap))
        var posts = 0
        // One object serves as both Fetcher and Poster: every fetch returns no bytes, and every
        // post answers 202 and adds one to posts.
        val net = AppNetwork(object : Fetcher, Poster {
            override fun get(r: NetRequest, limit: Int) = ByteArray(0)
            override fun post(p: NetPost) = PostReply(202).also { posts++ }
        })
        val dir = File(RuntimeEnvironment.getApplication().filesDir, "telemetry")
        // The consent supplier returns the old notice, so report stops at NO_CONSENT and posts
        // stays at zero.
        assertEquals(TelemetryClient.Result.NO_CONSENT,
            TelemetryClient(dir, net, "1.1.1", { old }).report(snap))
        assertEquals(0, posts)
    }
}
