/*
 * Turns the live session, vehicle profile and active warnings into render-ready dashboard data.
 * Signal values are resolved first, then the most urgent DTC is picked once. That result feeds
 * both the ENGINE lamp and the code fields of DashData. Each lamp kind listed in the profile's
 * dash spec becomes a Lamp with a state, a text key and optional arguments. The passed-in warnings
 * drive the BATTERY and TEMP lamps through PreFailureMonitor levels.
 */
package com.weldera.chibicar.dash

import com.weldera.chibicar.obd.DtcBase
import com.weldera.chibicar.obd.DtcSeverity
import com.weldera.chibicar.obd.DtcUrgency
import com.weldera.chibicar.profile.VehicleProfile
import com.weldera.chibicar.session.ConnState
import com.weldera.chibicar.session.SessionState
import com.weldera.chibicar.warn.PreFailureMonitor
import com.weldera.chibicar.warn.WarnLevel
import com.weldera.chibicar.warn.Warning

/**
 * Builds render-ready [DashData] from the live session. The ENGINE lamp
 * has a fixed priority: red DTC > amber DTC > MIL on > codes read and
 * none found > MIL off > unknown.
 */
object DashBuilder {

    fun build(
        st: SessionState,
        p: VehicleProfile,
        lang: String,
        base: DtcBase,
        warnings: List<Warning>,
    ): DashData {
        val values = SignalResolver.values(st, p)
        // worst is null or a pair whose first part supplies the code and whose second part is the
        // severity, so a null pair gives a null code and level everywhere below.
        val worst = DtcUrgency.worst(st.dtcs, base, st.mil?.milOn)
        // Lamps keep the order the profile's spec lists them in.
        val lamps = p.dash.lamps.map { lamp(it, st, p.dash, warnings, values, worst?.first?.code, worst?.second) }
        return DashData(
            spec = p.dash,
            values = values,
            lamps = lamps,
            profileTitle = p.dashTitle.get(lang),
            demo = st.demo && st.conn != ConnState.IDLE,
            connected = st.conn == ConnState.CONNECTED,
            warnings = warnings,
            code = worst?.first?.code,
            codeLevel = worst?.second,
        )
    }

    /**
     * A warning level of OK turns the lamp OFF, not OK.
     */
    private fun lamp(lvl: WarnLevel) = when (lvl) {
        WarnLevel.RED -> LampState.RED
        WarnLevel.YELLOW -> LampState.AMBER
        WarnLevel.OK -> LampState.OFF
    }

    private fun lamp(
        k: LampKind,
        st: SessionState,
        spec: DashSpec,
        w: List<Warning>,
        v: Map<Sig, Double>,
        code: String?,
        sev: DtcSeverity?,
    ): Lamp = when (k) {
        // The branch order is the lamp priority, so the first match wins.
        LampKind.ENGINE -> when {
            code != null && sev == DtcSeverity.RED ->
                Lamp(k, LampState.RED, "lamp_check_code", mapOf("c" to code))
            // A code whose severity is GREEN lights amber only while the MIL is on. A null or any
            // other non-RED severity always lights amber.
            code != null && (st.mil?.milOn == true || sev != DtcSeverity.GREEN) ->
                Lamp(k, LampState.AMBER, "lamp_check_code", mapOf("c" to code))
            // The null-safe milOn == true check lets st.mil be used directly here.
            st.mil?.milOn == true ->
                Lamp(k, LampState.AMBER, "lamp_check_n", mapOf("n" to st.mil.dtcCount.toString()))
            // A completed read with an empty list wins over the plain MIL-off text, even when the
            // MIL status is known.
            st.dtcReadAt != null && st.dtcs.isEmpty() -> Lamp(k, LampState.OFF, "lamp_no_codes")
            st.mil != null -> Lamp(k, LampState.OFF, "lamp_mil_off")
            else -> Lamp(k, LampState.OFF, "lamp_check_na")
        }
        // The high-voltage text appears only when a warning with that exact key exists; otherwise
        // the low text is used, even at level OK.
        LampKind.BATTERY -> Lamp(
            k,
            lamp(PreFailureMonitor.level(w, Sig.VOLT12)),
            if (w.any { it.textKey == "w_volt_high" }) "lamp_high12" else "lamp_low12",
        )
        // READY is treated as a flag: 1.0 gives OK, 0.0 gives OFF, and a missing signal gives the
        // not-available text.
        LampKind.READY -> when (v[Sig.READY]?.let { it > 0.5 }) {
            true -> Lamp(k, LampState.OK, "lamp_ready")
            false -> Lamp(k, LampState.OFF, "lamp_ready_off")
            null -> Lamp(k, LampState.OFF, "lamp_ready_na")
        }
        LampKind.TEMP -> Lamp(
            k,
            lamp(maxOf(PreFailureMonitor.level(w, Sig.COOLANT), PreFailureMonitor.level(w, Sig.BATT_TEMP))),
            spec.overheatKey,
        )
        LampKind.OBD -> when (st.conn) {
            ConnState.CONNECTED -> if (st.carAsleep) {
                Lamp(k, LampState.AMBER, "lamp_obd_asleep")
            } else {
                Lamp(
                    k, LampState.OK,
                    if (st.demo) "lamp_obd_demo" else "lamp_obd_ok",
                    mapOf("n" to st.adapterName.take(18)),
                )
            }
            ConnState.IDLE -> Lamp(k, LampState.OFF, "lamp_obd_off")
            ConnState.FAILED -> Lamp(k, LampState.RED, "lamp_obd_fail")
            else -> Lamp(k, LampState.AMBER, "lamp_obd_wait")
        }
    }
}
