package com.weldera.chibicar.screens

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.AnnotatedString
import com.weldera.chibicar.ComposeTestSupport.allTexts
import com.weldera.chibicar.ComposeTestSupport.clickText
import com.weldera.chibicar.ComposeTestSupport.idle
import com.weldera.chibicar.ui.L
import com.weldera.chibicar.ui.MaintScreen
import com.weldera.chibicar.ui.SettingsScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MaintSettingsTest {
    private fun t(key: String, lang: String = "ru") = L.t(lang, key)

    @Test
    fun mileageIsEnteredOddReadingRejectedAndItemMarkedDone() {
        val sc = ScreenRig.open { vm -> MaintScreen(vm, "ru") {} }
        val a = sc.a
        val g = sc.vm.graph
        sc.vm.update { it.copy(miles = false) }
        clickText(a, t("m_odo_set"))
        ScreenRig.dialogNodes().first { SemanticsActions.SetText in it.config }
            .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("12345"))
        idle()
        ScreenRig.clickDialog(t("m_save"))
        assertEquals(12345.0, g.maint.value.odo[sc.vm.profile.id]!!.km, 0.01)
        assertTrue(allTexts(a).toString(), allTexts(a).any { it.startsWith("12345 " + t("u_km")) })
        // A reading far below the stored one is held for the driver; rejecting drops it.
        g.offerOdometer(100.0); idle()
        assertTrue(allTexts(a).any { it.startsWith(t("m_odd").substringBefore("{v}")) })
        clickText(a, t("m_reject"))
        assertFalse(allTexts(a).any { it.startsWith(t("m_odd").substringBefore("{v}")) })
        assertEquals(12345.0, g.maint.value.odo[sc.vm.profile.id]!!.km, 0.01)
        clickText(a, t("m_done"))
        assertNotNull(g.maint.value.of(sc.vm.profile.id).first().lastDoneDate)
    }

    @Test
    fun languageAndFeatureSwitchesAreStored() {
        val sc = ScreenRig.open { vm -> SettingsScreen(vm, vm.settings.value.lang) {} }
        val a = sc.a
        clickText(a, t("f_maintenance"))
        assertEquals(false, sc.vm.settings.value.features["maintenance"])
        clickText(a, "English")
        assertEquals("en", sc.vm.settings.value.lang)
    }
}
