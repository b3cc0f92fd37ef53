package com.weldera.chibicar.screens

import android.Manifest
import android.app.NotificationManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.AnnotatedString
import com.weldera.chibicar.AppGraph
import com.weldera.chibicar.ComposeTestSupport.allTexts
import com.weldera.chibicar.ComposeTestSupport.clickText
import com.weldera.chibicar.ComposeTestSupport.idle
import com.weldera.chibicar.ui.L
import com.weldera.chibicar.ui.MaintScreen
import com.weldera.chibicar.ui.SettingsScreen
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

    @Test
    fun enteredMileageMakesAnItemDueAndTheReminderNotifies() {
        val sc = ScreenRig.open { vm -> MaintScreen(vm, "ru") {} }
        shadowOf(sc.a.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val g = sc.vm.graph
        g.updateMaint { d -> d.put(d.of(sc.vm.profile.id).first().copy(intervalKm = 10_000, lastDoneKm = 0.0)) }
        clickText(sc.a, t("m_odo_set"))
        ScreenRig.dialogNodes().first { SemanticsActions.SetText in it.config }
            .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("12345"))
        idle()
        ScreenRig.clickDialog(t("m_save"))
        ScreenRig.until(sc.a) { ScreenRig.texts(sc.a).any { it.startsWith(t("ms_OVERDUE")) } }
        val n = shadowOf(sc.a.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(t("ntf_maint_title"), shadowOf(n).contentTitle)
    }

    @Test
    fun anOddBusReadingIsAskedAndOnceRejectedNotAskedAgain() {
        val sc = ScreenRig.open { vm -> MaintScreen(vm, "ru") {} }
        val g = sc.vm.graph
        val odd = t("m_odd").substringBefore("{v}")
        g.setOdometer(12345.0, "user")
        g.offerOdometer(100.0); idle()
        ScreenRig.until(sc.a) { allTexts(sc.a).any { it.startsWith(odd) } }
        clickText(sc.a, t("m_reject"))
        g.offerOdometer(100.0); idle()
        assertFalse(allTexts(sc.a).any { it.startsWith(odd) })
        assertEquals(12345.0, g.maint.value.odo[sc.vm.profile.id]!!.km, 0.01)
    }

    @Test
    fun aSettingsChangeSurvivesARestartOfTheGraph() {
        val sc = ScreenRig.open { vm -> SettingsScreen(vm, "ru") {} }
        clickText(sc.a, t("set_mi"))
        assertEquals(true, AppGraph(sc.a.application).settings.value.miles)
    }
}
