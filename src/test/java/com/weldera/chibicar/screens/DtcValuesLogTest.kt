/*
 * Drives the DTC, values and log screens in Russian on a Robolectric activity through ScreenRig,
 * which opens one screen on an AppViewModel, connects it to the Elm327StandIn adapter and polls
 * the composed texts until a condition holds. Each test connects before it checks anything, since
 * the screens fill only once the session reaches CONNECTED. Texts are matched through L.t keys, so
 * the assertions follow the translations rather than fixed strings.
 */
package com.weldera.chibicar.screens

import androidx.compose.ui.semantics.SemanticsProperties
import com.weldera.chibicar.ComposeTestSupport.allTexts
import com.weldera.chibicar.ComposeTestSupport.mergedNodes
import com.weldera.chibicar.ComposeTestSupport.texts
import com.weldera.chibicar.ui.DtcScreen
import com.weldera.chibicar.ui.L
import com.weldera.chibicar.ui.LogScreen
import com.weldera.chibicar.ui.ValuesScreen
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class DtcValuesLogTest {
    /**
     * Looks up the Russian text for a key, the same language every screen here is opened with.
     */
    private fun t(key: String) = L.t("ru", key)
    /**
     * Matches a prefix because code rows carry the code followed by " ·" and a description, so an
     * exact text lookup would miss them.
     */
    private fun shows(a: android.app.Activity, prefix: String) = allTexts(a).any { it.startsWith(prefix) }

    @Test
    fun codesAreListedWithDescriptionsAndClearedAfterConfirmation() {
        val sc = ScreenRig.open { vm -> DtcScreen(vm, "ru") {} }
        val a = sc.a
        ScreenRig.connect(sc)
        ScreenRig.click(a, t("dtc_read"))
        // The expected title comes from the graph's own DTC base rather than a literal, so the
        // test holds if the description changes; the !! fails the test if P0171 is not in the
        // base.
        val title = sc.vm.graph.dtcBase.value.find("P0171")!!.text("ru").title
        ScreenRig.until(a) { shows(a, "P0301 ·") && shows(a, "P0420 ·") && shows(a, "P0171 ·") && title in allTexts(a) }
        ScreenRig.click(a, t("dtc_clear"))
        // The message argument prints the dialog's texts when the confirmation title is missing.
        assertTrue(ScreenRig.dialogTexts().toString(), t("clear_title") in ScreenRig.dialogTexts())
        ScreenRig.clickDialog(t("clear_confirm"))
        ScreenRig.until(a) { !shows(a, "P0301") && t("dtc_none") in allTexts(a) }
        // Checks the adapter side as well: after confirmation its stored codes are empty, not only
        // the list on screen.
        assertTrue(sc.elm.stored.isEmpty())
    }

    @Test
    fun clearIsLockedWhileMoving() {
        val sc = ScreenRig.open { vm -> DtcScreen(vm, "ru") {} }
        // The lock and the speed are set before connecting, so the first state the screen sees is
        // already moving.
        sc.vm.update { it.copy(lockWhenMoving = true) }
        sc.elm.speedKmh = 40
        ScreenRig.connect(sc)
        ScreenRig.until(sc.a) { t("locked_moving") in allTexts(sc.a) }
        // mergedNodes folds the button's text into its clickable node, so the Disabled flag is
        // read from the node that would take the click.
        val clear = mergedNodes(sc.a).first { t("dtc_clear") in texts(it) }
        assertTrue(SemanticsProperties.Disabled in clear.config)
    }

    @Test
    fun valuesShowTheLivePidsInTheUsersUnits() {
        val sc = ScreenRig.open { vm -> ValuesScreen(vm, "ru") {} }
        val a = sc.a
        // With miles on, speed is expected in u_mph, while rpm keeps its unit.
        sc.vm.update { it.copy(miles = true) }
        ScreenRig.connect(sc)
        // The stand-in car lacks engine load, intake air and the rest: those tiles say so.
        ScreenRig.until(a) { "780 " + t("u_rpm") in allTexts(a) && "0 " + t("u_mph") in allTexts(a) && t("not_supported") in allTexts(a) }
    }

    @Test
    fun leafBatteryIsReadOnlyOnTheRefreshButton() {
        val sc = ScreenRig.open { vm -> ValuesScreen(vm, "ru") {} }
        // This profile id brings up the Leaf battery rows, which start as not read until the
        // refresh button is pressed.
        sc.vm.update { it.copy(profileId = "leaf_aze0_2013") }
        ScreenRig.connect(sc)
        ScreenRig.until(sc.a) { allTexts(sc.a).containsAll(listOf(t("leaf_refresh_hint"), t("leaf_not_read"))) }
        ScreenRig.click(sc.a, t("leaf_refresh"))
        // The stand-in has no battery controller: the read ends without values, but it was read.
        ScreenRig.until(sc.a) { t("leaf_not_read") !in allTexts(sc.a) && t("value_unavailable") in allTexts(sc.a) }
    }

    @Test
    fun logShowsTheCommandsSent() {
        val sc = ScreenRig.open { vm -> LogScreen(vm, "ru") {} }
        ScreenRig.connect(sc)
        // Lines starting "> AT" are commands sent and lines starting "< " are replies; both must
        // appear once the connection has run.
        ScreenRig.until(sc.a) { shows(sc.a, "> AT") && shows(sc.a, "< ") }
    }
}
