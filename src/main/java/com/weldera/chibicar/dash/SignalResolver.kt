package com.weldera.chibicar.dash

import com.weldera.chibicar.profile.VehicleProfile
import com.weldera.chibicar.session.ConnState
import com.weldera.chibicar.session.SessionState

/**
 * Single seam between session state and the dashes: every preset
 * resolves its readings through here.
 */
object SignalResolver {

    /** Age after which a speed reading counts as stale. */
    const val STALE_MS = 3_000L

    /** Resolved values for the current snapshot; missing signal → absent. */
    fun values(st: SessionState, p: VehicleProfile): Map<Sig, Double> {
        val out = HashMap<Sig, Double>()
        // An empty map makes running() return null and speed() return null.
        if (st.conn != ConnState.CONNECTED) return out  // no ghost values offline

        // Polled PID values, unless the car is asleep.
        if (st.polling && !st.carAsleep) {
            // PIDs are written first, so the putIfAbsent sources below never replace them.
            for ((sig, pid) in p.pidSignals) st.values[pid]?.let { out[sig] = it }
        }
        // Battery voltage fills VOLT12 when no PID supplied it.
        st.voltage?.let { out.putIfAbsent(Sig.VOLT12, it) }
        // Vendor-extra signals: the highest value among the matching keys wins.
        for ((sig, ids) in p.extraSignals) {
            // Null values are dropped; if no key matches, the signal stays absent.
            st.extra?.values?.filter { it.key in ids }?.mapNotNull { it.value }?.maxOrNull()
                ?.let { out.putIfAbsent(sig, it) }
        }
        // Demo signals never override real ones.
        if (st.demo) for ((sig, v) in st.demoSignals) out.putIfAbsent(sig, v)
        return out
    }

    /** Freshness-guarded speed in km/h: speed older than [STALE_MS] is unknown, not 0. */
    fun speed(st: SessionState, p: VehicleProfile, now: Long): Double? {
        val v = values(st, p)[Sig.SPEED] ?: return null
        val at = st.speedAt ?: return null
        // A timestamp in the future also counts as unknown; exactly 3000 ms old still counts as
        // fresh.
        return if (now - at in 0..STALE_MS) v else null
    }

    /** True/false when determinable, null = unknown.
     *  RPM > 400 when RPM is known, else READY > 0.5. */
    fun running(values: Map<Sig, Double>): Boolean? {
        // A known RPM decides alone, even when READY is present; exactly 400 counts as not
        // running.
        values[Sig.RPM]?.let { return it > 400 }
        return values[Sig.READY]?.let { it > 0.5 }
    }
}
