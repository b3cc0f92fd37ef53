/*
 * Checks ConnectWizard.diagnose on WizardInput values made by copying a connected, healthy
 * baseline and changing one or two fields, so each case shows which cause wins when several are
 * present. Phone blockers rank above adapter and car causes. WizardInput.from is checked for how
 * it rewrites a reconnecting session's state.
 */
package com.weldera.chibicar.session

import com.weldera.chibicar.elm.AdapterClass
import com.weldera.chibicar.elm.ElmStatus
import com.weldera.chibicar.profile.GenericObdProfile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ConnectWizardTest {
    /**
     * Baseline: attempted, connected, adapter answering and car status OK, which diagnoses as "ok"
     * with no problem.
     */
    private val up = WizardInput(attempted = true, connected = true, adapterAlive = true, carStatus = ElmStatus.OK)

    /**
     * Reading steps forces them to be built for each diagnosis, so a text without steps fails the
     * test here.
     */
    private fun diag(i: WizardInput) = ConnectWizard.diagnose(i).also { it.steps } // steps must exist for every text

    @Test fun phoneBlockersComeFirst() {
        // Bluetooth off wins even over a silent adapter.
        assertEquals("bt_off", diag(up.copy(phone = PhoneEnv(bluetoothOn = false), adapterSilent = true)).text)
        assertEquals("perm_bt_old", diag(up.copy(phone = PhoneEnv(permissions = false, legacyLocation = true))).text)
        assertEquals("perm_bt_loc", diag(up.copy(phone = PhoneEnv(locationOff = true))).text)
        // A finished search with no attempt made gives the no_adapter code.
        assertEquals("no_adapter", diag(WizardInput(searchFinished = true)).code)
    }

    @Test fun adapterAndCarCauses() {
        // A silent adapter gives no_reply before the car's CAN error is considered.
        assertEquals("no_reply", diag(up.copy(adapterSilent = true, carStatus = ElmStatus.CAN_ERROR)).code)
        assertEquals("can_error", diag(up.copy(carStatus = ElmStatus.CAN_ERROR)).code)
        assertEquals("bus_init", diag(up.copy(carStatus = ElmStatus.UNABLE_TO_CONNECT)).code)
        val noData = diag(up.copy(carStatus = ElmStatus.NO_DATA))
        assertTrue(noData.code == "no_data" && noData.sure)
        // 11.0 V together with NO_DATA makes the cause low_voltage instead of no_data.
        assertEquals("low_voltage", diag(up.copy(carStatus = ElmStatus.NO_DATA, voltage = 11.0)).code)
        assertEquals("ble_drop_off", diag(up.copy(connected = false, linkLost = true)).text)
        assertEquals("ok", diag(up).code)
        assertFalse(diag(up).problem)
    }

    @Test fun riskyAdapterWarnsOnceAndHidesClone() {
        val d = diag(up.copy(adapterClass = AdapterClass.X, suspiciousClone = true))
        assertEquals("risky", d.code)
        // For this adapter class the clone suspicion adds no warning.
        assertEquals(emptyList<String>(), d.warnings)
        val c = diag(up.copy(suspiciousClone = true, carStatus = ElmStatus.CAN_ERROR, knownRisky = true))
        // knownRisky adds a single risky_warn next to the CAN error.
        assertEquals(listOf("risky_warn"), c.warnings)
    }

    @Test fun fromSessionMasksStaleFailuresWhileResuming() {
        val st = SessionState(conn = ConnState.RECONNECTING, everConnected = true, openFailed = true, linkLost = true, demo = true)
        // While reconnecting, from drops the stale openFailed and reports Bluetooth on though the
        // phone env says off, so the diagnosis is the dropped link.
        val i = WizardInput.from(st, GenericObdProfile, PhoneEnv(bluetoothOn = false), SearchState(), lastKnown = true)
        assertFalse(i.openFailed)
        assertTrue(i.reconnecting && i.linkLost && i.phone.bluetoothOn)
        assertEquals("ble_drop", diag(i).text)
    }
}
