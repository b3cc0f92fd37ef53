package com.weldera.chibicar.dash

import android.Manifest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.weldera.chibicar.ComposeTestSupport.clickText
import com.weldera.chibicar.ComposeTestSupport.idle
import com.weldera.chibicar.ComposeTestSupport.unmergedNodes
import com.weldera.chibicar.MainActivity
import com.weldera.chibicar.session.ConnState
import com.weldera.chibicar.stubs.Elm327StandIn
import com.weldera.chibicar.ui.L
import com.weldera.chibicar.ui.btPermissions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Home, once connected to the stand-in adapter, through MainActivity as a user has it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class DashHostTest {
    private val lang = "ru"

    private fun connected(): MainActivity {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(*btPermissions(), Manifest.permission.POST_NOTIFICATIONS)
        Elm327StandIn.install(app)
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        clickText(a, L.t(lang, "consent_accept"))
        clickText(a, L.t(lang, "home_connect"))
        repeat(200) {
            if (a.vm.session.state.value.conn == ConnState.CONNECTED && panel(a) != null) return a
            Thread.sleep(50); idle()
        }
        error("not connected: ${a.vm.session.state.value.conn}")
    }

    private fun node(a: MainActivity, desc: String): SemanticsNode? = unmergedNodes(a)
        .firstOrNull { it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(desc) == true }
    private fun panel(a: MainActivity) = node(a, "ChibiCar A") ?: node(a, "ChibiCar B")
    private fun desc(a: MainActivity) = panel(a)?.config?.get(SemanticsProperties.ContentDescription)?.first()

    @Test
    fun connectedHomeShowsTheDashFedWithLiveValues() {
        val a = connected()
        assertEquals("ChibiCar A", desc(a))
        val v = DashBuilder.build(a.vm.session.state.value, a.vm.profile, lang, a.vm.graph.dtcBase.value, emptyList()).values
        assertNotNull(v.toString(), v[Sig.RPM])
    }

    @Test
    fun tapEntersDriveModeAndLongPressLeaves() {
        val a = connected()
        panel(a)!!.config[SemanticsActions.OnClick].action!!.invoke(); idle()
        val drive = node(a, L.t(lang, "drive_mode"))
        assertNotNull(drive)
        drive!!.config[SemanticsActions.OnLongClick].action!!.invoke(); idle()
        assertEquals(null, node(a, L.t(lang, "drive_mode")))
        assertEquals("ChibiCar A", desc(a))
    }

    @Test
    fun hudButtonSwitchesModeAndMirrorFlipsTheSetting() {
        val a = connected()
        val mirror = a.vm.settings.value.hudMirror
        clickText(a, L.t(lang, "more_hud"))
        assertEquals("ChibiCar A HUD", desc(a))
        clickText(a, L.t(lang, "hud_mirror"))
        assertEquals(!mirror, a.vm.settings.value.hudMirror)
        clickText(a, L.t(lang, "dash_normal"))
        assertEquals("ChibiCar A", desc(a))
    }

    @Test
    fun longPressOpensThePickerAndTheChosenStyleIsSaved() {
        val a = connected()
        panel(a)!!.config[SemanticsActions.OnLongClick].action!!.invoke(); idle()
        clickText(a, L.t(lang, "style_B"))
        assertEquals(DashStyle.B, a.vm.settings.value.style)
        assertFalse(unmergedNodes(a).any { it.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text == L.t(lang, "pick_hint") } == true })
        assertEquals("ChibiCar B", desc(a))
        assertTrue(a.getSharedPreferences("chibicar", 0).getString("dash_style", null) == "B")
    }
}
