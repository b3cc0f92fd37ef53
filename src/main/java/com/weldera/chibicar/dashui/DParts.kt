package com.weldera.chibicar.dashui

import com.weldera.chibicar.dash.LampKind
import com.weldera.chibicar.dash.LampState
import com.weldera.chibicar.dash.Pal
import com.weldera.chibicar.dash.SmallGauge
import com.weldera.chibicar.dash.Zone
import kotlin.math.max
import kotlin.math.min

/** Shared gauge, tile and lamp parts used by the painters. */
object DParts {

    /** Maps a value in [lo, hi] to its dial angle in degrees (130°–410°). */
    private fun angle(lo: Double, hi: Double, v: Double): Float = fr(v, lo, hi) * 280f + 130f

    fun thinBack(k: Kit, cx: Float, cy: Float, r: Float, lo: Double, hi: Double,
                 majors: List<Pair<Double, String>>, zones: List<Zone>, lab: Float, pal: Pal) {
        // The dial sweeps 280° starting at 130°, so a fraction of 0.5 lands at 270°.
        k.arc(cx, cy, r, 130f, 410f, pal["faint"], 3f)        // full, dim zero-state arc
        // Zone bands; amber zones are not drawn on the dial.
        zones.forEach { z ->
            if (z.color.key != "amber")
                // Zone bands sit 6 inside the dial radius so they don't cover the full arc.
                k.arc(cx, cy, r - 6, angle(lo, hi, z.from), angle(lo, hi, z.to), pal[z.color.key], 9f)
        }
        majors.forEach { (v, t) ->
            k.line(pt(cx, cy, r + 6, angle(lo, hi, v)), pt(cx, cy, r + 22, angle(lo, hi, v)), pal["dim"], 3f)
            val lb = pt(cx, cy, r + 46, angle(lo, hi, v))
            k.text(lb.x, lb.y, t, lab, pal["dim"], 600)
        }
    }

    /** Needle plus a gradient band from the zero point to the needle, drawn in 40 steps
     *  that brighten towards the needle. Regen below zero draws the band green. */
    fun thinFront(k: Kit, cx: Float, cy: Float, r: Float, frac: Float, zeroFrac: Float, regen: Boolean, pal: Pal) {
        val ea = frac * 280f + 130f
        val ez = 280f * zeroFrac + 130f
        val lo = min(ea, ez); val hi = max(ea, ez)
        // The band turns green only when regen is on and the needle is below the zero point.
        val restCol = pal[if (regen && ea < ez) "green" else "accent"]
        // Below a 0.2° span no band is drawn, so the needle sits alone at zero.
        if (hi - lo > 0.2f) {
            val steps = 40
            val span = (hi - lo)
            for (i in 0 until steps) {
                // Brightness rises towards the needle in either direction. When the needle is
                // below zero, lo is the needle end, so the ramp is reversed.
                val ramp = if (ea >= ez) (i + 1f) / steps else 1f - i.toFloat() / steps
                // Alpha runs quadratically from 0.12 up to 0.67.
                val alpha = 0.55f * ramp * ramp + 0.12f
                // Each segment runs 0.3° past its end, so neighbouring segments overlap.
                k.arc(cx, cy, r - 16f, lo + span * i / steps, lo + span * (i + 1) / steps + 0.3f,
                      Pal.lerp(pal["bg1"], restCol, alpha), 30f)
            }
        }
        // Needle
        val inR = r - 46f
        val outR = r + 14f
        k.glowLine(pt(cx, cy, inR, ea), pt(cx, cy, outR, ea), pal["fg"], 6f)
    }

    /** Small gauge tile: label, value + unit, and a bar over the gauge's range
     *  with its zone strips drawn beneath it. */
    fun tile(k: Kit, f: Frame, g: SmallGauge, i: Int, x0: Float, y0: Float, x1: Float, y1: Float, pal: Pal) {
        k.rrect(x0, y0, x1, y1, rad = 22f, color = pal["tile"], outline = pal["line"], width = 2f)
        val pd = 26f
        k.text(x0 + pd, y0 + 34f, f.label(g), 21f, pal["dim"], w = 600, anchor = "lm", maxW = (x1 - x0) - 50)
        val v = f.small(g)
        val vy = y1 - 30f
        k.text(x0 + pd, vy, v, 44f, pal["fg"], w = 700, anchor = "ls")
        // The unit starts 8 right of the value's measured width.
        k.text(x0 + 34f + k.tw(v, 44f, 700), vy, f.unit(g), 22f, pal["dim"], w = 600, anchor = "ls")
        // Bar track, zone strips below it, then the live fill (green when good).
        val barW = 190; val bx0 = x1 - barW.toFloat(); val bx1 = x1 - pd
        val bcy = y1 - 42f; val bh = 8f
        k.rrect(bx0, bcy - bh / 2, bx1, bcy + bh / 2, rad = 4f, color = pal["faint"])
        g.zones.forEach { z ->
            val zl = bx0 + (bx1 - bx0) * fr(z.from, g.lo, g.hi)
            val zr = bx0 + (bx1 - bx0) * fr(z.to, g.lo, g.hi)
            k.rrect(zl, bcy + 9f, zr, bcy + 12f, rad = 1f, color = pal[z.color.key])
        }
        if (f.has(g)) {
            // The fill width is the animated fraction for this tile's index i.
            k.rrect(bx0, bcy - bh / 2,
                bx0 + (bx1 - bx0) * f.anim.small[i], bcy + bh / 2, rad = 4f,
                color = pal[if (g.good) "green" else "accent"])
        }
    }

    fun lamps(k: Kit, f: Frame, pal: Pal, x0: Float, x1: Float, y0: Float, y1: Float) {
        // The row width is shared equally between lamps. With no lamps the loop draws nothing.
        val gap = 14f; val bw = ((x1 - x0) - gap * (f.d.lamps.size - 1)) / f.d.lamps.size
        val cy = (y0 + y1) / 2 - 2
        f.d.lamps.forEachIndexed { i, lp ->
            val bx = x0 + i * (bw + gap)
            val col = f.lampColor(lp, pal)
            val on = lp.state != LampState.OFF
            k.rrect(bx, y0, bx + bw, y1, rad = 20f, color = pal["tile"], outline = pal["line"], width = 2f)
            if (on) k.rrect(bx + 18f, y1 - 8f, bx + bw - 18f, y1 - 4f, rad = 2f, color = col)
            val t = f.lamp(lp)
            // Five or more lamps get smaller text.
            val txt = if (f.d.lamps.size < 5) 23f else 21f
            // Icon and text are centred as a group in the pill with a fixed gap;
            // the text width is capped at the pill width minus 90.
            val shown = k.tw(t, txt, 600).coerceAtMost(bw - 90f)
            val gp = 54f
            // For example, bw=200 and shown=100 give left = bx + 100 - 77 = bx + 23.
            val left = bx + bw / 2 - (shown + gp) / 2
            k.icon(lp.kind, left + 17, cy, 30f, if (on) col else pal["off"], 3f)
            k.text(left + gp, cy, t, txt, if (on) col else pal["dim"], w = 600, anchor = "lm", maxW = bw - 90)
        }
    }

    /** Icon-only big cards (compact status row): icon dominates + fault code. */
    fun lampIcons(k: Kit, f: Frame, pal: Pal, x0: Float, x1: Float, y0: Float, y1: Float) {
        val gap = 12f; val bw = ((x1 - x0) - gap * (f.d.lamps.size - 1)) / f.d.lamps.size
        f.d.lamps.forEachIndexed { i, lp ->
            val bx = x0 + i * (bw + gap)
            val col = f.lampColor(lp, pal)
            val on = lp.state != LampState.OFF
            k.rrect(bx, y0, bx + bw, y1, rad = 18f, color = pal["tile"], outline = if (on) col else pal["line"], width = 2f)
            // Only a lit engine lamp shows the fault code.
            val code = if (lp.kind == LampKind.ENGINE && on) f.d.code else null
            // With a code, the icon moves up to 34 so the code fits below it.
            k.icon(lp.kind, bx + bw / 2, y0 + (if (code == null) (y1 - y0) / 2 else 34f), 40f, if (on) col else pal["off"], 3.5f)
            if (code != null) k.text(bx + bw / 2, y1 - 22f, code, 24f, col, w = 800)
        }
    }

    /** Labelled major ticks for the main dial; the fixed kW list is clipped to the scale. */
    fun mainMajors(f: Frame): List<Pair<Double, String>> {
        val sc = f.scale
        // RPM uses the scale's own majors. The kW list keeps only values inside lo..hi.
        return if (f.rpm) sc.majors.map { it to sc.label(it) }
        else listOf(-30.0, -10.0, 0.0, 20.0, 40.0, 60.0, 80.0)
            .filter { it >= sc.lo && it <= sc.hi }
            .map { it to sc.label(it) }
    }
}
