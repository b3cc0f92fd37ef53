/*
 * Raises dashboard warnings from live values: fixed limits for small gauges, 12 V bands, coolant
 * and voltage trends, and fault-code flags, sorted by level, highest first. Trend and steadiness
 * checks read histories that only feed fills, so feed each sample before evaluate; reset clears
 * them.
 */
package com.weldera.chibicar.warn

import com.weldera.chibicar.dash.DashSpec
import com.weldera.chibicar.dash.Sig
import com.weldera.chibicar.dash.SmallGauge

/**
 * minPoints is both how many newest samples must sit below the voltage yellow limit and the fewest
 * samples a trend slope needs.
 */
class PreFailureMonitor(private val minPoints: Int = 6) {
    companion object {
        private val TREND_SIGNALS = listOf(Sig.COOLANT, Sig.VOLT12)
        const val TREND_NEAR_C = 10.0
        const val MIN_RISE_C = 1.0
        const val TREND_VOLT_BELOW = 13.4
        const val MIN_DROP_V = 0.1
        const val TREND_MINUTES = 4.0
        /**
         * Highest LIMIT level among warnings for one signal; trend and code warnings are ignored,
         * and no match gives OK.
         */
        fun level(list: List<Warning>, s: Sig): WarnLevel = list.filter { it.sig == s && it.kind == WarnKind.LIMIT }.maxOfOrNull { it.level } ?: WarnLevel.OK
    }

    private val history = HashMap<Sig, SignalHistory>()

    fun reset() = history.clear()

    fun feed(now: Long, values: Map<Sig, Double>) {
        for (s in TREND_SIGNALS) {
            // Only COOLANT and VOLT12 are recorded; an absent value leaves its history untouched.
            values[s]?.let { history.getOrPut(s) { SignalHistory() }.add(now, it) }
        }
    }

    fun evaluate(
        spec: DashSpec, values: Map<Sig, Double>, running: Boolean?,
        th: Thresholds, milOn: Boolean? = null, redCode: String? = null,
    ): List<Warning> {
        val limits = th.sane()
        val out = ArrayList<Warning>()
        val onDash = spec.small.map { it.sig }.toSet()
        // Limit checks only apply to signals shown as small gauges on the dash
        fun lim(pair: Pair<Sig, Pair<Double, Double>>, highIsBad: Boolean, tag: String) {
            if (!onDash.contains(pair.first)) return
            val value = values[pair.first] ?: return
            fun raise(red: Boolean, yellow: Boolean, tag: String) {
                // Red is tested first, so a value past both limits yields one warning; e.g. yellow
                // 100, red 110: 112 gives the red tag, 105 the yellow one.
                when { red -> out.add(Warning(pair.first, WarnLevel.RED, WarnKind.LIMIT, "${tag}_red", value)); yellow -> out.add(Warning(pair.first, WarnLevel.YELLOW, WarnKind.LIMIT, "${tag}_yellow", value)) }
            }
            // Fuel and SOC are bad when low, so the comparisons flip to <=.
            if (highIsBad) raise(value >= pair.second.second, value >= pair.second.first, tag)
            else raise(value <= pair.second.second, value <= pair.second.first, tag)
        }

        lim(Sig.COOLANT to (limits.coolantYellow to limits.coolantRed), true, "w_coolant")
        lim(Sig.BATT_TEMP to (limits.battYellow to limits.battRed), true, "w_batt")
        lim(Sig.FUEL to (limits.fuelYellow to limits.fuelRed), false, "w_fuel")
        lim(Sig.SOC to (limits.socYellow to limits.socRed), false, "w_soc")
        val volt = values[Sig.VOLT12]
        if (volt != null) {
            // Voltage is checked even without a gauge; low yellow counts only while running or
            // once the last minPoints samples all stayed below yellow.
            when {
                volt > limits.voltHighRed -> out.add(Warning(Sig.VOLT12, WarnLevel.RED, WarnKind.LIMIT, "w_volt_high", volt))
                volt < limits.voltRed -> out.add(Warning(Sig.VOLT12, WarnLevel.RED, WarnKind.LIMIT, "w_volt_red", volt))
                volt < limits.voltYellow && (running == true || steadilyBelow(Sig.VOLT12, limits.voltYellow)) -> out.add(Warning(Sig.VOLT12, WarnLevel.YELLOW, WarnKind.LIMIT, "w_volt_yellow", volt))
            }
        }
        trends(onDash, values, running, limits, out)
        // A red code outranks the MIL flag, so at most one code warning is added.
        when {
            redCode != null -> out.add(Warning(null, WarnLevel.RED, WarnKind.CODE, "w_code_red"))
            milOn == true -> out.add(Warning(null, WarnLevel.YELLOW, WarnKind.CODE, "w_mil"))
        }
        return out.sortedByDescending { it.level }
    }

    private fun steadilyBelow(s: Sig, limit: Double): Boolean {
        val history = history[s] ?: return false
        return history.size >= minPoints && history.values().takeLast(minPoints).all { it < limit }
    }

    private fun trends(onDash: Set<Sig>, values: Map<Sig, Double>, running: Boolean?, t: Thresholds, out: MutableList<Warning>) {
        val coolant = values[Sig.COOLANT]
        if (onDash.contains(Sig.COOLANT) && coolant != null && coolant < t.coolantYellow && coolant >= t.coolantYellow - TREND_NEAR_C) {
            val slope = history[Sig.COOLANT]?.slopePerMin(minPoints)
            if (slope != null && slope >= MIN_RISE_C) {
                // E.g. yellow 100, coolant 94, slope 2 per minute gives 3 minutes, within the
                // 4-minute horizon, so a trend warning is raised.
                val minutes = (t.coolantYellow - coolant) / slope
                if (minutes <= TREND_MINUTES) out.add(Warning(Sig.COOLANT, WarnLevel.YELLOW, WarnKind.TREND, "w_coolant_trend", coolant))
            }
        }
        val volt = values[Sig.VOLT12]
        // Needs the engine running, a reading from the yellow limit up to below 13.4, and a fall
        // of at least 0.1 per minute.
        if (running == true && volt != null && volt >= t.voltYellow && volt < TREND_VOLT_BELOW) {
            val slope = history[Sig.VOLT12]?.slopePerMin(minPoints)
            if (slope != null && slope <= -MIN_DROP_V) out.add(Warning(Sig.VOLT12, WarnLevel.YELLOW, WarnKind.TREND, "w_volt_trend", volt))
        }
    }
}
