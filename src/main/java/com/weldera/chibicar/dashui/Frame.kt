/*
 * Turns one DashData snapshot into display strings, numbers and palette colors for the dash
 * painters, using the language, mile and Fahrenheit settings and the animation state. Every
 * property is a getter, so it is recomputed from d and anim on each read. A missing signal value
 * yields NA instead of a number. Decimals are formatted with a dot and then switched to a comma
 * for any language other than "en".
 */
package com.weldera.chibicar.dashui

import com.weldera.chibicar.dash.DashData
import com.weldera.chibicar.dash.GaugeUnit
import com.weldera.chibicar.dash.Lamp
import com.weldera.chibicar.dash.LampState
import com.weldera.chibicar.dash.MainScale
import com.weldera.chibicar.dash.Pal
import com.weldera.chibicar.dash.ScaleType
import com.weldera.chibicar.dash.Sig
import com.weldera.chibicar.dash.SmallGauge
import com.weldera.chibicar.dash.SpeedScale
import com.weldera.chibicar.ui.L
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt

/** Read-only per-frame dash state. */
class Frame(
    val d: DashData,
    val lang: String,
    val miles: Boolean,
    val fahrenheit: Boolean,
    val clock: String,
    val version: String,
    val anim: Anim,
    val bare: Boolean = false,
    val column: Boolean = false,
    val vh: Float = H,
) {
    val scale: MainScale get() = d.spec.main
    val rpm get() = scale.type == ScaleType.RPM
    val hasSpeed get() = d.values[Sig.SPEED] != null
    val hasMain get() = d.values[scale.sig] != null
    /**
     * Linear position between the scale ends, e.g. lo 0, hi 8000, anim.main 0.25 gives 2000.
     */
    val mainValue get() = scale.lo + (scale.hi - scale.lo) * anim.main

    fun t(key: String, vararg kv: Pair<String, Any>) = L.t(lang, key, *kv)

    private fun num(v: Double, dec: Int): String {
        // Locale.US pins the separator to '.', so the comma swap below is predictable, e.g. 12.34
        // with dec 1 becomes "12.3", or "12,3" when lang is "de".
        val s = "%.${dec}f".format(Locale.US, v)
        return if (lang != "en") s.replace('.', ',') else s
    }

    /* ---- speed ---- */
    val kmh get() = if (!hasSpeed) null else anim.speedDigits
    /**
     * Derived from the animated km/h digits, not from a separate signal, so mph follows the same
     * animation.
     */
    val mph get() = kmh?.let { (it / SpeedScale.KM_PER_MILE).roundToInt() }
    val speedText get() = (if (miles) mph else kmh)?.toString() ?: NA
    val speedUnit get() = t(if (miles) "u_mph" else "u_kmh")
    /**
     * Secondary readout in the unit not chosen by miles.
     */
    val speed2 get() = if (miles) "${kmh ?: NA} ${t("u_kmh")}" else "${mph ?: NA} mph"

    /* ---- main value ---- */
    val mainText get() = when {
        !hasMain -> NA
        // A present signal still shows NA until the animation supplies digits.
        anim.mainDigits == null -> NA
        rpm -> "${anim.mainDigits}"
        else -> MainScale.signed(anim.mainDigits!!)
    }
    /**
     * Negative values clamp to zero before dividing, e.g. 6200 gives "6.2" and -300 gives "0.0".
     */
    val mainThousands get() = if (!hasMain) NA else num(mainValue.coerceAtLeast(0.0) / 1000.0, 1)
    val mainUnit get() = t(if (rpm) "u_rpm" else "u_kw")
    /**
     * The -0.5 margin keeps values near zero in traction mode.
     */
    val kwMode get() = t(if (hasMain && mainValue < -0.5) "dash_regen" else "dash_traction")

    /* ---- small gauges ---- */
    fun small(g: SmallGauge): String {
        val d = this.d.values[g.sig] ?: return NA
        // Only Celsius gauges convert, e.g. 20 becomes 68 in Fahrenheit.
        return num(if (g.unit == GaugeUnit.CELSIUS && fahrenheit) d * 9 / 5 + 32 else d, g.decimals)
    }

    fun unit(g: SmallGauge) = when (g.unit) {
        GaugeUnit.CELSIUS -> if (fahrenheit) "°F" else "°C"
        GaugeUnit.PERCENT -> "%"
        GaugeUnit.VOLT -> t("u_v")
    }

    fun has(g: SmallGauge) = d.values[g.sig] != null
    /**
     * Explicit g.ends override the labels computed from lo and hi.
     */
    fun ends(g: SmallGauge): Pair<String, String> = g.ends ?: (endLabel(g, g.lo) to endLabel(g, g.hi))
    private fun endLabel(g: SmallGauge, d: Double): String {
        val v = if (g.unit == GaugeUnit.CELSIUS && fahrenheit) d * 9 / 5 + 32 else d
        // toInt truncates toward zero, so -2.7 gives "−2" with the typographic minus sign.
        val i = v.toInt()
        return if (i < 0) "−" + abs(i) else i.toString()
    }
    fun label(g: SmallGauge) = t(g.labelKey)
    /**
     * The index i must be valid in anim.small.
     */
    fun value(g: SmallGauge, i: Int) = g.lo + (g.hi - g.lo) * anim.small[i]

    /* ---- info ---- */
    private fun infoDist(sig: Sig, i: Int): String {
        val d = this.d.values[sig] ?: return NA
        // Range and trip are stored in km and divided only for display.
        return num(if (miles) d / SpeedScale.KM_PER_MILE else d, i) + " " + t(if (miles) "u_mi" else "u_km")
    }
    val info get() = listOf(
        t("dash_range") to infoDist(Sig.RANGE_KM, 0),
        t("dash_cons") to (d.values[Sig.CONSUMPTION]?.let { num(it, 1) + " " + t(if (rpm) "u_l100" else "u_kwh100") } ?: NA),
        t("dash_trip") to infoDist(Sig.TRIP_KM, 1),
    )

    /* ---- lamps ---- */
    fun lamp(l: Lamp) = L.t(lang, l.textKey, *l.args.toList().toTypedArray())
    /**
     * Maps lamp state to a palette key; OK uses the "green" entry.
     */
    fun lampColor(l: Lamp, pal: Pal): Int = pal.get(when (l.state) {
        LampState.AMBER -> "amber"
        LampState.RED -> "red"
        LampState.OK -> "green"
        LampState.OFF -> "off"
    })

    companion object { const val NA = "—" }
}
