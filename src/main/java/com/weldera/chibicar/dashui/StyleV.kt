/*
 * StyleV draws a dashboard in two passes. back paints the parts that change little: the top bar,
 * the horizontal main scale with zone bands, ticks and labels, the tick marks of the speed arc,
 * the tracks of the small gauges and an info line. front then draws the live parts over them: the
 * marker for the main value, the speed arc fill and needle, the giant speed number, the small
 * gauge readings and the lamp row. Every position comes from the fixed constants below. The same
 * minis anchor serves gauge i in both passes.
 */
package com.weldera.chibicar.dashui

import com.weldera.chibicar.dash.LampState
import com.weldera.chibicar.dash.MainScale
import com.weldera.chibicar.dash.Pal
import com.weldera.chibicar.dash.SmallGauge
import com.weldera.chibicar.dash.SpeedScale
import kotlin.math.abs

/** Style V: top horizontal scale with a marker at the value, giant speed
 *  over an arc, small gauges at the sides and a row of lamps at the bottom. */
object StyleV : StylePainter {

    /**
     * The main scale runs 1940 px, from X0 to X1, at height Y. The lamp row reuses that width.
     */
    private const val X0 = 200f; private const val X1 = 2140f; private const val Y = 196f
    private const val CX = 1170f; private const val CY = 610f; private const val R = 300f
    /**
     * These are anchors for at most four small gauges. spec.small[i] uses minis[i], so a fifth
     * gauge would index past the list.
     */
    private val minis = listOf(P(200f, 470f), P(200f, 680f), P(1760f, 470f), P(1760f, 680f))

    /**
     * fr clamps, so values outside lo..hi pin to X0 or X1. The midpoint of lo..hi maps to 1170.
     */
    private fun MainScale.xOf(v: Double) = X0 + fr(v, lo, hi) * (X1 - X0)

    /**
     * Angles are in degrees. The arc sweeps 240°, so LO lands at 150 and HI at 390.
     */
    private fun angleOf(v: Double) = 150f + fr(v, SpeedScale.LO, SpeedScale.HI) * 240f

    override fun back(k: Kit, f: Frame, pal: Pal) {
        if (!f.bare) {
            k.rect(0f, 0f, W, H, pal["bg"]); topbar(k, f, pal)
        }
        val s = f.scale

        // --- band + horizontal scale
        k.line(X0, Y, X1, Y, pal["faint"], 2f)
        for (r in s.zones) {
            // Amber zones are left off the band.
            if (r.color.key == "amber") continue
            k.line(s.xOf(r.from), Y, s.xOf(r.to), Y, pal[r.color.key], 6f)
        }
        // Ticks come every half major step. A tick is major when (t - lo) / majorStep is within
        // 1e-6 of a whole number. With lo=0 and majorStep=20, t=10 gives 0.5 (minor) and t=20
        // gives 1 (major). The 1e-6 slack in the loop keeps the tick at hi despite float drift.
        val step = s.majorStep / 2
        var t = s.lo
        while (t <= s.hi + 1e-6) {
            val major = (((t - s.lo) / s.majorStep) - Math.round((t - s.lo) / s.majorStep)).let { abs(it) < 1e-6 }
            k.line(s.xOf(t), Y - (if (major) 18 else 9), s.xOf(t), Y, if (major) pal["dim"] else pal["faint"], 2f)
            // In rpm mode the label at hi is red; any label below zero is green.
            if (major) k.text(s.xOf(t), Y - 42, s.label(t),
                24f, if (f.rpm && t >= s.hi) pal["red"] else if (t < s.zero) pal["green"] else pal["dim"], 600)
            t += step
        }
        k.text(X0 - 20, Y, f.mainUnit, 18f, pal["dim"], 600, "rm")
        if (f.rpm) k.text(X1 + 22, Y - 42, "× 1000", 18f, pal["dim"], 600, "lm")
        else {
            // The regen and traction captions sit at the fixed scale values -15 and 40.
            k.text(s.xOf(-15.0), Y + 34, f.t("dash_regen"), 18f, pal["green"])
            k.text(s.xOf(40.0), Y + 34, f.t("dash_traction"), 18f, pal["dim"])
        }

        // --- speed arc (background marks; the needle is drawn in front)
        k.arc(CX, CY, R, 150f, 390f, pal["faint"], 2f)
        // Ticks every 10 from 0 to 220, with a major tick every 40. The value 220 is labelled as
        // well, because it is not a multiple of 40.
        var v = 0
        while (v <= 220) {
            val major = v % 40 == 0
            val a = angleOf(v.toDouble())
            k.line(pt(CX, CY, R + 2, a), pt(CX, CY, R + (if (major) 16 else 8), a),
                if (major) pal["dim"] else pal["faint"], 2f)
            if (major || v == 220)
                pt(CX, CY, R + 40, a).let { k.text(it.x, it.y, "$v", 20f, pal["dim"]) }
            v += 10
        }

        // --- horizontal gauges (track background)
        f.d.spec.small.forEachIndexed { i, g ->
            val c = minis[i]; val ty = c.y + 108
            k.text(c.x, c.y, f.label(g), 22f, pal["dim"], 600, "ls")
            k.line(c.x, ty, c.x + 380, ty, pal["faint"], 2f)
            for (r in g.zones) k.line(c.x + 380 * fr(r.from, g.lo, g.hi), ty,
                c.x + 380 * fr(r.to, g.lo, g.hi), ty, pal[r.color.key], 2f)
        }
        // info must hold at least one pair.
        val (label, value) = f.info[0]
        k.text(CX, CY + 295, "$label  $value", 22f, pal["dim"])
        k.line(X0, CY + 330, X1, CY + 330, pal["line"], 2f)
    }

    override fun front(k: Kit, f: Frame, pal: Pal) {
        val s = f.scale
        // --- horizontal marker at the main value
        if (f.hasMain) {
            // anim.main is a 0..1 fraction of the scale width. The bar spans from the zero
            // position to the marker.
            val xn = X0 + f.anim.main * (X1 - X0)
            k.line(minOf(s.xOf(s.zero), xn), Y, maxOf(s.xOf(s.zero), xn), Y,
                if (f.mainValue < s.zero) pal["green"] else pal["fg"], 6f)
            k.poly(arrayOf(P(xn, Y + 6), P(xn - 11, Y + 26), P(xn + 11, Y + 26)), pal["accent"])
            k.line(xn, Y - 24, xn, Y + 8, pal["accent"], 4f)
            val lab = "${f.mainText} ${f.mainUnit}"
            // Within 220 px of X1, the label flips to the left of the marker so it stays on
            // screen.
            if (xn > X1 - 220) k.text(xn - 22, Y + 40, lab, 26f, pal["fg"], 700, "rm")
            else k.text(xn + 22, Y + 40, lab, 26f, pal["fg"], 700, "lm")
        } else k.text(X0, Y + 40, "${f.mainUnit}: ${f.t("value_unavailable")}", 22f, pal["dim"], 600, "lm")

        // --- speed arc + giant speed
        if (f.hasSpeed) {
            // This matches angleOf, applied to the animated fraction.
            val a = 150f + f.anim.speed * 240f
            k.arc(CX, CY, R, 150f, a, pal["fg"], 4f)
            k.line(pt(CX, CY, R - 30, a), pt(CX, CY, R + 22, a), pal["accent"], 4f)
        }
        k.text(CX, CY - 10, f.speedText, 330f, pal["fg"], 200, maxW = 540f)
        k.text(CX, CY + 165, f.speedUnit, 30f, pal["dim"], 600)
        k.text(CX, CY + 205, f.speed2, 20f, pal["mph"], 600)

        // --- horizontal gauges
        f.d.spec.small.forEachIndexed { i, g ->
            mini(k, f, g, i, minis[i], pal)
        }

        // --- lamp row
        val n = f.d.lamps.size; val gap = 1940f / n
        // Each lamp gets an equal slot of 1940/n px. Its icon plus label block is centred in the
        // slot, with the label capped at gap-70. For n=4 that is a 485 px slot and a 415 px label
        // at most.
        f.d.lamps.forEachIndexed { i, lamp ->
            val col = f.lampColor(lamp, pal); val on = lamp.state != LampState.OFF
            // Rows of five or more lamps use the smaller font.
            val lfs = if (n < 5) 22f else 20f
            val lab = f.lamp(lamp)
            val labW = k.tw(lab, lfs, 600).coerceAtMost(gap - 70)
            val blockX = X0 + i * gap + gap / 2 - (labW + 48) / 2
            k.icon(lamp.kind, blockX + 15, CY + 380, 28f, if (on) col else pal["off"], 2.5f)
            k.text(blockX + 48, CY + 380, lab, lfs, if (on) col else pal["dim"], 600, "lm", maxW = gap - 70)
        }
    }

    /**
     * The unit is placed after the measured width of the number. The fill line sits at ty+30,
     * which is c.y+108, on top of the track drawn by back.
     */
    private fun mini(k: Kit, f: Frame, g: SmallGauge, i: Int, c: P, pal: Pal) {
        val num = f.small(g); val ty = c.y + 78
        k.text(c.x, c.y + 78, num, 66f, pal["fg"], 300, "ls")
        k.text(c.x + k.tw(num, 66f, 300) + 12, c.y + 78, f.unit(g), 26f, pal["dim"], 600, "ls")
        if (f.has(g)) {
            val xn = c.x + 380 * f.anim.small[i]
            k.line(c.x, ty + 30, xn, ty + 30, pal["fg"], 4f)
            k.circle(xn, ty + 30, 6f, pal["accent"])
        }
    }
}
