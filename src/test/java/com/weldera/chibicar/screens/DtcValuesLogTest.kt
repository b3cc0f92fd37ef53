package com.weldera.chibicar.screens

import com.weldera.chibicar.ComposeTestSupport.allTexts
import com.weldera.chibicar.ComposeTestSupport.clickText
import com.weldera.chibicar.ComposeTestSupport.idle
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
    private fun t(key: String) = L.t("ru", key)
    private fun shows(a: android.app.Activity, prefix: String) = allTexts(a).any { it.startsWith(prefix) }

    @Test
    fun codesAreReadAndClearedAfterConfirmation() {
        val sc = ScreenRig.open { vm -> DtcScreen(vm, "ru") {} }
        val a = sc.a
        ScreenRig.connect(sc)
        clickText(a, t("dtc_read"))
        ScreenRig.until(a) { shows(a, "P0301") && shows(a, "P0171") }
        clickText(a, t("dtc_clear"))
        assertTrue(ScreenRig.dialogTexts().toString(), t("clear_title") in ScreenRig.dialogTexts())
        ScreenRig.clickDialog(t("clear_confirm"))
        ScreenRig.until(a) { !shows(a, "P0301") && t("dtc_none") in allTexts(a) }
    }

    @Test
    fun valuesShowTheLivePidsInTheUsersUnits() {
        val sc = ScreenRig.open { vm -> ValuesScreen(vm, "ru") {} }
        val a = sc.a
        sc.vm.update { it.copy(miles = true) }
        ScreenRig.connect(sc)
        ScreenRig.until(a) { allTexts(a).any { it.endsWith(" " + t("u_rpm")) } && allTexts(a).any { it.endsWith(" " + t("u_mph")) } }
    }

    @Test
    fun logShowsTheAdapterCommandsAndClears() {
        val sc = ScreenRig.open { vm -> LogScreen(vm, "ru") {} }
        val a = sc.a
        ScreenRig.connect(sc)
        ScreenRig.until(a) { allTexts(a).any { "ATZ" in it } }
        sc.vm.disconnect(); idle(500)
        clickText(a, t("log_clear"))
        assertTrue(allTexts(a).toString(), t("log_empty") in allTexts(a))
    }
}
