package com.weldera.chibicar.screens

import com.weldera.chibicar.ComposeTestSupport.allTexts
import com.weldera.chibicar.ComposeTestSupport.clickText
import com.weldera.chibicar.session.ConnState
import com.weldera.chibicar.stubs.Elm327StandIn
import com.weldera.chibicar.ui.CarScreen
import com.weldera.chibicar.ui.ConnectScreen
import com.weldera.chibicar.ui.ConnectWizardScreen
import com.weldera.chibicar.ui.L
import com.weldera.chibicar.ui.btPermissions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ConnectScreensTest {
    /**
     * Labels are looked up by key in "ru", so they match what the screens show.
     */
    private fun t(key: String) = L.t("ru", key)

    @Test
    fun findConnectsTheAdapterAndDisconnectEndsIt() {
        val sc = ScreenRig.open { vm -> ConnectScreen(vm, "ru", {}, {}) }
        val a = sc.a
        clickText(a, t("find_connect"))
        // The disconnect label appearing is the sign that the session connected; the state is
        // checked after that.
        ScreenRig.until(a) { t("disconnect") in allTexts(a) }
        assertEquals(ConnState.CONNECTED, sc.vm.session.state.value.conn)
        clickText(a, t("disconnect"))
        ScreenRig.until(a) { t("find_connect") in allTexts(a) }
        assertEquals(ConnState.IDLE, sc.vm.session.state.value.conn)
    }

    @Test
    fun connectTabShowsTheAdapterAndRunsTheSelfTest() {
        val sc = ScreenRig.open { vm -> ConnectScreen(vm, "ru", {}, {}) }
        ScreenRig.connect(sc)
        // Each adapter line is a label, ": " and a value; the protocol is expected as A6.
        val shown = listOf(t("adapter_ver") + ": " + Elm327StandIn.VERSION, t("adapter_proto") + ": A6", t("adapter_car"))
        ScreenRig.until(sc.a) { allTexts(sc.a).containsAll(shown) }
        // The log is cleared first, so any ATPPS seen afterwards comes from the self-test; probing
        // must also end before the wait stops.
        sc.vm.session.log.clear()
        ScreenRig.click(sc.a, t("run_self_test"))
        ScreenRig.until(sc.a) { "> ATPPS" in sc.vm.session.log.lines.value && !sc.vm.session.state.value.probing }
    }

    @Test
    fun wizardAsksForTheBluetoothPermissions() {
        // granted = false opens the wizard without the Bluetooth permissions, so it shows the
        // permission step.
        val sc = ScreenRig.open(granted = false) { vm -> ConnectWizardScreen(vm, "ru", {}, {}) }
        val a = sc.a
        assertTrue(allTexts(a).toString(), t("wz_perm_bt_t") in allTexts(a))
        clickText(a, t("wz_allow"))
        // Tapping allow must request exactly btPermissions, in the same order.
        assertEquals(btPermissions().toList(), shadowOf(a).lastRequestedPermission.requestedPermissions.toList())
    }

    @Test
    fun pickingAnObdbModelSetsTheProfile() {
        val sc = ScreenRig.open { vm -> CarScreen(vm, "ru", {}) }
        clickText(sc.a, t("pick_open"))
        // The picker narrows with each dialog tap: make, then model, then year; the choice is
        // stored as an obdb: profile id.
        ScreenRig.clickDialog("Nissan  (1)")
        ScreenRig.clickDialog("Leaf")
        ScreenRig.clickDialog("2013")
        assertEquals("obdb:Nissan-Leaf@2013", sc.vm.settings.value.profileId)
        val shown = t("profile_now") + ": " + sc.vm.profile.title.get("ru")
        ScreenRig.until(sc.a) { shown in allTexts(sc.a) }
    }

    @Test
    fun readingCarInfoShowsTheVinAndOdometer() {
        val sc = ScreenRig.open { vm -> CarScreen(vm, "ru", {}) }
        ScreenRig.connect(sc)
        ScreenRig.click(sc.a, t("car_read"))
        // The odometer is shown as whole km followed by the unit label.
        ScreenRig.until(sc.a) { sc.elm.vin in allTexts(sc.a) && t("car_odo") + ": 48213 " + t("u_km") in allTexts(sc.a) }
    }

    @Test
    fun theCarScreenShowsThePickedProfilesCapabilitiesNotesAndBus() {
        val sc = ScreenRig.open { vm -> CarScreen(vm, "ru", {}) }
        val leaf = sc.vm.registry.get("leaf_aze0_2013")
        // Tapping a built-in profile's title selects it; its capability, bus and first note must
        // then show.
        clickText(sc.a, leaf.title.get("ru"))
        ScreenRig.until(sc.a) { t("cap_leaf_lbc") in allTexts(sc.a) }
        assertTrue(t("car_bus") + ": " + leaf.bus.description in allTexts(sc.a))
        assertTrue(leaf.notes.first().get("ru") in allTexts(sc.a))
    }
}
