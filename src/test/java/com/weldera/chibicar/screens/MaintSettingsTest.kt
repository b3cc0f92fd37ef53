/*
 * Exercises the maintenance and settings screens: mileage entered in a dialog, odometer offers
 * from the bus, settings persistence and threshold edits. Each result is checked through the graph
 * state as well as the shown texts. Text fields are found by their SetText semantics action and
 * filled by invoking that action directly, both in the type helper and in the odometer dialog.
 * Where a test depends on live readings, the limit is changed before connecting to the
 * Elm327StandIn adapter, so warnings are computed under the new limit.
 */
package com.weldera.chibicar.screens

import android.Manifest
import android.app.NotificationManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.AnnotatedString
import com.weldera.chibicar.AppGraph
import com.weldera.chibicar.ComposeTestSupport.allTexts
import com.weldera.chibicar.ComposeTestSupport.clickText
import com.weldera.chibicar.ComposeTestSupport.idle
import com.weldera.chibicar.ComposeTestSupport.mergedNodes
import com.weldera.chibicar.dash.Sig
import com.weldera.chibicar.ui.L
import com.weldera.chibicar.ui.MaintScreen
import com.weldera.chibicar.ui.SettingsScreen
import com.weldera.chibicar.warn.Thresholds
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MaintSettingsTest {
    private fun t(key: String) = L.t("ru", key)

    /** Types [text] into the screen's [n]th text field. */
    private fun type(sc: Screen, n: Int, text: String) {
        // Fields are indexed in semantics order among nodes that accept text, so index 0 and 1
        // depend on the field order on screen; indexing throws if fewer fields are shown.
        mergedNodes(sc.a).filter { SemanticsActions.SetText in it.config }[n]
            .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        // Lets the state change reach the screen before the caller reads it.
        idle()
    }

    @Test
    fun enteredMileageMakesAnItemDueAndTheReminderNotifies() {
        val sc = ScreenRig.open { vm -> MaintScreen(vm, "ru") {} }
        // Granted before saving so the reminder may post; single() below then requires exactly one
        // notification.
        shadowOf(sc.a.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val g = sc.vm.graph
        // Trace: interval 10 000 km, last done at 0 km, then 12 345 km entered, gives 12 345 km
        // since service, past the interval, so the item must show as overdue.
        g.updateMaint { d -> d.put(d.of(sc.vm.profile.id).first().copy(intervalKm = 10_000, lastDoneKm = 0.0)) }
        clickText(sc.a, t("m_odo_set"))
        ScreenRig.dialogNodes().first { SemanticsActions.SetText in it.config }
            .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("12345"))
        idle()
        ScreenRig.clickDialog(t("m_save"))
        // ScreenRig.texts runs a layout pass first, so lazily placed rows are included.
        ScreenRig.until(sc.a) { ScreenRig.texts(sc.a).any { it.startsWith(t("ms_OVERDUE")) } }
        val n = shadowOf(sc.a.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(t("ntf_maint_title"), shadowOf(n).contentTitle)
    }

    @Test
    fun anOddBusReadingIsAskedAndOnceRejectedNotAskedAgain() {
        val sc = ScreenRig.open { vm -> MaintScreen(vm, "ru") {} }
        val g = sc.vm.graph
        // Only the part before the {v} placeholder is matched, since the filled-in number varies.
        val odd = t("m_odd").substringBefore("{v}")
        // A user reading of 12 345 km is the baseline against which a bus reading of 100 km is
        // odd.
        g.setOdometer(12345.0, "user")
        g.offerOdometer(100.0); idle()
        ScreenRig.until(sc.a) { allTexts(sc.a).any { it.startsWith(odd) } }
        clickText(sc.a, t("m_reject"))
        // The same value is offered again after the reject, and the prompt must not return.
        g.offerOdometer(100.0); idle()
        assertFalse(allTexts(sc.a).any { it.startsWith(odd) })
        // The rejected 100 km left the stored odometer at the user's value, within 0.01 km.
        assertEquals(12345.0, g.maint.value.odo[sc.vm.profile.id]!!.km, 0.01)
    }

    @Test
    fun aSettingsChangeSurvivesARestartOfTheGraph() {
        val sc = ScreenRig.open { vm -> SettingsScreen(vm, "ru") {} }
        clickText(sc.a, t("set_mi"))
        // A fresh AppGraph on the same application reads the setting back from storage, so this
        // checks persistence rather than in-memory state.
        assertEquals(true, AppGraph(sc.a.application).settings.value.miles)
    }

    @Test
    fun aLoweredCoolantLimitWarnsAtTheStandInsCoolantAndABadlyOrderedPairFallsBack() {
        val sc = ScreenRig.open { vm -> SettingsScreen(vm, "ru") {} }
        val g = sc.vm.graph
        sc.elm.coolantC = 90.0
        clickText(sc.a, t("show"))
        // The first field takes the yellow coolant limit; 80 is below the 90 °C reading, so a
        // yellow coolant warning is expected.
        type(sc, 0, "80")
        ScreenRig.connect(sc)
        ScreenRig.until(sc.a) { g.warnings.value.any { it.textKey == "w_coolant_yellow" } }
        // Red under yellow: the coolant pair falls back to 105/110, under which 90 °C does not warn.
        type(sc, 1, "70")
        // Thresholds() holds the defaults, so equality with delta 0 shows the pair was replaced by
        // the default.
        assertEquals(Thresholds().coolantYellow, g.settings.value.thresholds.coolantYellow, 0.0)
        ScreenRig.until(sc.a) { g.warnings.value.none { it.sig == Sig.COOLANT } }
    }

    @Test
    fun aWiderSoonLimitTurnsAFineItemSoon() {
        val sc = ScreenRig.open { vm -> MaintScreen(vm, "ru") {} }
        val g = sc.vm.graph
        g.setOdometer(9_000.0, "user")
        g.updateMaint { d -> d.put(d.of(sc.vm.profile.id).first().copy(intervalKm = 10_000, lastDoneKm = 0.0)) }
        // Trace: 9 000 km into a 10 000 km interval leaves 1 000 km, which the default soon limit
        // still counts as OK.
        ScreenRig.until(sc.a) { ScreenRig.texts(sc.a).any { it.startsWith(t("ms_OK")) } }
        // A soon limit of 1 500 km puts the 1 000 km left inside it, so the item turns SOON.
        type(sc, 0, "1500")
        ScreenRig.until(sc.a) { ScreenRig.texts(sc.a).any { it.startsWith(t("ms_SOON")) } }
    }
}
