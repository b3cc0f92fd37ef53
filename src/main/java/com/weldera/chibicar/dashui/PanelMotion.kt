package com.weldera.chibicar.dashui

import com.weldera.chibicar.dash.DashData
import com.weldera.chibicar.dash.DigitFilter
import com.weldera.chibicar.dash.Needle
import com.weldera.chibicar.dash.ScaleType
import com.weldera.chibicar.dash.Sig
import com.weldera.chibicar.dash.SpeedScale

/**
 * One dash's needle physics. Each of its gauges gets its own [Needle] on a
 * 0..1 track (main gauge, speedo, each small gauge). It turns a [DashData]
 * frame into smoothed fractions and publishes them to an [Anim]. [snap]
 * jumps the needles straight to their targets; [step] advances them one frame.
 */
class PanelMotion {

    private val main = Needle()
    private val speed = Needle()
    private val small = Array(4) { Needle() }

    private val speedDigits = DigitFilter()
    private val mainDigits = DigitFilter()

    /** Smoothed state published by [snap] and [step]. */
    val anim = Anim()

    /** Per-gauge 0..1 track fractions for the current frame (main, speed, four small slots). */
    private fun targets(d: DashData): FloatArray {
        val s = d.spec
        val out = FloatArray(6)
        val m = s.main
        val mv = d.values[m.sig]
        // A missing main value falls back to the gauge's zero point rather than the bottom of the
        // track.
        out[0] = Needle.frac(mv ?: m.zero, m.lo, m.hi)
        // The speedo track is always 0..220 regardless of spec. This must match the ×220 in
        // publish and the speedo dial range in StyleA.
        out[1] = Needle.frac(d.values[Sig.SPEED], SpeedScale.LO, SpeedScale.HI)
        // Only the first four small gauges get needles. Unused slots keep target 0, so their
        // needles settle at the track start.
        s.small.take(4).forEachIndexed { i, g -> out[2 + i] = Needle.frac(d.values[g.sig], g.lo, g.hi) }
        return out
    }

    private fun publish(d: DashData) {
        val s = d.spec
        anim.main = main.value
        anim.speed = speed.value
        for (i in small.indices) anim.small[i] = small[i].value
        // Digits follow the smoothed needle position, not the raw value;
        // RPM digits are filtered in steps of ten.
        val sp = d.values[Sig.SPEED]
        anim.speedDigits = if (sp == null) speedDigits.show(null)
                           else speedDigits.show(speed.value * SpeedScale.HI)
        val mn = d.values[s.main.sig]
        val mainValue = if (mn == null) null else s.main.lo + (s.main.hi - s.main.lo) * main.value
        anim.mainDigits = if (s.main.type == ScaleType.RPM)
            // For RPM the filter works in tens and the result is scaled back, e.g. 3456 rpm enters
            // the filter as 345.6.
            mainDigits.show(mainValue?.div(10))?.times(10) else mainDigits.show(mainValue)
    }

    /** Snap every needle straight to the frame's targets. */
    fun snap(d: DashData) {
        val t = targets(d)
        main.snap(t[0]); speed.snap(t[1])
        for (i in small.indices) small[i].snap(t[2 + i])
        publish(d)
    }

    /** Step one animation frame. Returns true while any needle is still moving. */
    fun step(d: DashData, dt: Float): Boolean {
        val t = targets(d)
        var moving = main.step(t[0], dt)
        // The step call comes before || so every needle advances each frame. Writing moving ||
        // step(...) would skip later needles once one reports movement.
        moving = speed.step(t[1], dt) || moving
        for (i in small.indices) moving = small[i].step(t[2 + i], dt) || moving
        // Publishing after stepping keeps the digits in line with this frame's needle positions.
        publish(d)
        return moving
    }
}
