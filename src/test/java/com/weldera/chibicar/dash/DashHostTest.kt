package com.weldera.chibicar.dash

import android.Manifest
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.weldera.chibicar.ComposeTestSupport.clickText
import com.weldera.chibicar.ComposeTestSupport.composeRoot
import com.weldera.chibicar.ComposeTestSupport.dump
import com.weldera.chibicar.ComposeTestSupport.idle
import com.weldera.chibicar.ComposeTestSupport.unmergedNodes
import com.weldera.chibicar.MainActivity
import com.weldera.chibicar.screens.ScreenRig
import com.weldera.chibicar.session.ConnState
import com.weldera.chibicar.stubs.Elm327StandIn
import com.weldera.chibicar.stubs.ServerFixtures
import com.weldera.chibicar.ui.L
import com.weldera.chibicar.ui.btPermissions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer

/** Home, once connected to the stand-in adapter, through MainActivity as a user has it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class DashHostTest {
    private val lang = "ru"

    private lateinit var car: Elm327StandIn

    private fun connected(): MainActivity {
        ScreenRig.forgetViewModelFactory()
        ScreenRig.unstickUiDispatcher()
        // The panel's frame loop never settles: frames run only as the test clock moves.
        ShadowChoreographer.setPaused(true)
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(*btPermissions(), Manifest.permission.POST_NOTIFICATIONS)
        car = Elm327StandIn.install(app)
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        step(a)
        click(a, L.t(lang, "consent_accept"))
        click(a, L.t(lang, "home_connect"))
        repeat(200) {
            if (a.vm.session.state.value.conn == ConnState.CONNECTED && panel(a) != null) return a
            Thread.sleep(50); step(a)
        }
        error("no dash: ${a.vm.session.state.value.conn}\n" + dump(a))
    }

    /** Frames run only as the clock moves; layout (and what BoxWithConstraints composes) is forced here. */
    private fun step(a: MainActivity) { idle(); composeRoot(a).measureAndLayoutForTest(); idle() }

    private fun click(a: MainActivity, text: String) { clickText(a, text); step(a) }

    private fun node(a: MainActivity, desc: String): SemanticsNode? = unmergedNodes(a)
        .firstOrNull { it.config.getOrNull(SemanticsProperties.ContentDescription)?.any { d -> d.startsWith(desc) } == true }
    private fun panel(a: MainActivity) = node(a, "ChibiCar ")
    private fun banner(a: MainActivity) = unmergedNodes(a).firstOrNull { it.config.getOrNull(SemanticsProperties.Role) == Role.Image }
    private fun desc(a: MainActivity) = panel(a)?.config?.get(SemanticsProperties.ContentDescription)?.first()

    /** One connection walks the host's jobs: live dash, drive mode, HUD and mirror, the style picker. */
    @Test
    fun connectedDashDrivesHudMirrorAndPicker() {
        val a = connected()
        assertEquals("ChibiCar A", desc(a))
        val v = DashBuilder.build(a.vm.session.state.value, a.vm.profile, lang, a.vm.graph.dtcBase.value, emptyList()).values
        assertEquals(v.toString(), car.volts, v[Sig.VOLT12])

        // a tap enters drive mode, a long press leaves it
        panel(a)!!.config[SemanticsActions.OnClick].action!!.invoke(); step(a)
        val drive = node(a, L.t(lang, "drive_mode"))
        assertNotNull(drive)
        drive!!.config[SemanticsActions.OnLongClick].action!!.invoke(); step(a)
        assertEquals(null, node(a, L.t(lang, "drive_mode")))

        // HUD, its mirror switch, back to normal
        val mirror = a.vm.settings.value.hudMirror
        click(a, L.t(lang, "more_hud"))
        assertEquals("ChibiCar A HUD", desc(a))
        // in HUD the controls hide; a tap brings them back
        panel(a)!!.config[SemanticsActions.OnClick].action!!.invoke(); step(a)
        click(a, L.t(lang, "hud_mirror"))
        assertEquals(!mirror, a.vm.settings.value.hudMirror)
        click(a, L.t(lang, "dash_normal"))
        assertEquals("ChibiCar A", desc(a))

        // a long press opens the picker; the chosen style is saved and shown
        panel(a)!!.config[SemanticsActions.OnLongClick].action!!.invoke(); step(a)
        click(a, L.t(lang, "style_B"))
        assertEquals(DashStyle.B, a.vm.settings.value.style)
        assertEquals("B", a.getSharedPreferences("chibicar", 0).getString("dash_style", null))
        assertEquals("ChibiCar B", desc(a))
    }

    /** The server's banner stands on Home while the car stands still, opens its link, and goes while the car moves. */
    @Test
    fun bannerShowsStandingStillAndHidesWhileMoving() {
        ServerFixtures.install(RuntimeEnvironment.getApplication())
        val a = connected()
        repeat(200) { if (banner(a) == null) { Thread.sleep(50); step(a) } }
        assertNotNull(dump(a), banner(a))
        banner(a)!!.config[SemanticsActions.OnClick].action!!.invoke()
        assertEquals("https://vendor.example/chibicar/", shadowOf(a).nextStartedActivity.dataString)
        car.speedKmh = 60
        repeat(200) { if (banner(a) != null) { Thread.sleep(50); step(a) } }
        assertNull(dump(a), banner(a))
    }

    /** On a landscape phone in a car mount the banner stays a strip and the dashboard keeps the screen. */
    @Test
    @Config(qualifiers = "w891dp-h411dp-land")
    fun bannerStaysAStripInLandscape() {
        ServerFixtures.install(RuntimeEnvironment.getApplication())
        val a = connected()
        repeat(200) { if (banner(a) == null) { Thread.sleep(50); step(a) } }
        val h = banner(a)?.boundsInRoot?.height
        assertNotNull(dump(a), h)
        assertTrue("banner $h px", h!! <= a.resources.displayMetrics.heightPixels / 5f)
    }
}
