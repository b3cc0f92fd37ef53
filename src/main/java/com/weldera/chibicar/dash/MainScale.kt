/*
 * Describes a gauge's main dial: its value range, major tick positions, tick labels and coloured
 * bands, plus preset engine-speed and signed-power dials.
 */
package com.weldera.chibicar.dash

import kotlin.sequences.generateSequence
import kotlin.sequences.takeWhile
import kotlin.sequences.toList

data class MainScale(
    val type: ScaleType,
    val sig: Sig,
    val lo: Double,
    val hi: Double,
    val majorStep: Double,
    val zones: List<Zone>,
    val zero: Double,
) {
    /**
     * True when the range reaches below zero, so POWER (lo −30) gives true and RPM gives false.
     */
    val regen: Boolean get() = lo < zero

    /**
     * The 1e-6 slack keeps the hi tick despite summed rounding, so RPM yields 0 to 7000, eight
     * ticks.
     */
    val majors: List<Double>
        get() = generateSequence(lo) { it + majorStep }
            .takeWhile { it <= hi + 1e-6 }
            .toList()

    fun label(v: Double): String = when (type) {
        // Shows thousands, truncated: 6400 gives "6".
        ScaleType.RPM -> "${(v / 1000).toInt()}"
        ScaleType.POWER_KW -> signed(v.toInt())
    }

    /**
     * Bounds are inclusive, and the first listed zone wins where two touch.
     */
    fun zone(v: Double): Zone? = zones.firstOrNull { v >= it.from && v <= it.to }

    companion object {
        val RPM = MainScale(
            type = ScaleType.RPM, sig = Sig.RPM, lo = 0.0, hi = 7000.0,
            majorStep = 1000.0,
            zones = listOf(Zone(6400.0, 7000.0, ZoneColor.RED)),
            zero = 0.0,
        )

        val POWER = MainScale(
            type = ScaleType.POWER_KW, sig = Sig.POWER_KW, lo = -30.0, hi = 80.0,
            majorStep = 10.0,
            zones = listOf(
                Zone(-30.0, 0.0, ZoneColor.GREEN),
                Zone(60.0, 80.0, ZoneColor.AMBER),
            ),
            zero = 0.0,
        )

        fun signed(v: Int): String = when {
            v > 0 -> "+$v"
            v == 0 -> "0"
            else -> "\u2212${-v}"
        }
    }
}
