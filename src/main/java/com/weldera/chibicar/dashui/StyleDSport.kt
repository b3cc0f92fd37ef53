/*
 * Paints one dashboard style in two layers over a fixed 2340×1080 layout. back draws the frame:
 * background, top bar, stripes, dial octagon, tick labels, tile outlines, gauge labels and units,
 * the mode tile and the info rows. front draws the live data into the same coordinates: the
 * segmented arc, needle and hub, the digital speed and speed bar, the small gauge values and bars,
 * and the lamp row. Both layers share the dial constants and slots(), so moving a tile or the dial
 * means changing both methods together. A value fraction from 0 to 1 maps onto the angles A0 to
 * A0+SW.
 */
package com.weldera.chibicar.dashui

import com.weldera.chibicar.dash.LampState
import com.weldera.chibicar.dash.Pal
import com.weldera.chibicar.dash.SpeedScale
import kotlin.math.max
import kotlin.math.min

// Style D "Sport": screen 2340×1080, dial centred at (1170,520).
object StyleDSport : StylePainter {

    private const val CX = 1170f; private const val CY = 520f
    private const val R = 340f; private const val SW = 260f
    /**
     * The sweep runs from 140 to 400 degrees, so a fraction of 0.5 lands at 270.
     */
    private const val A0 = 140f // dial start angle (degrees), sweep SW

    override fun back(k: Kit, f: Frame, pal: Pal) {
        // bare skips the gradient and the top bar, and column skips the red glow pool; the rest of
        // the frame is always drawn.
        if (!f.bare) k.vgrad(W, H, pal.get("bg0"), pal.get("bg1"))
        if (!f.column) k.pool(CX, 560f, 620f, 440f, pal.get("red_glow"), 0.26f)

        if (!f.bare) topbar(k, f, pal)

        // decorative gradient stripes
        fun stripes(x0: Float, y: Float, h: Float, sp: Float) {
            // The four slanted bands narrow from 70 to 9 px, scaled by sp, each shaded from cs[i]
            // to cs[i+1], so cs needs five entries. At sp = 1 the group advances 135 px of bands
            // plus four 10 px gaps.
            val ws = floatArrayOf(70f, 38f, 18f, 9f)
            val cs = intArrayOf(pal.get("s1"), pal.get("s2"), pal.get("s3"), pal.get("s3"), pal.get("s3"))
            var x = x0
            for (i in 0 until 4) {
                val w = ws[i] * sp
                k.poly(P(x + h * 0.45f, y), P(x + w + h * 0.45f, y), P(x + w, y + h), P(x, y + h), shaderX = intArrayOf(cs[i], cs[i + 1]), x0 = x, x1 = x + w)
                x += w + 10f * sp
            }
        }
        stripes(60f, 104f, 14f, 1f)
        stripes(2070f, 104f, 14f, 1f)
        k.line(290f, 111f, 750f, 111f, pal.get("faint"), 2f)
        k.line(1590f, 111f, 2040f, 111f, pal.get("faint"), 2f)
        // Eight corners 45 degrees apart at radius 374 frame the dial just outside the arc's outer
        // radius R.
        val oct = Array(8) { i -> pt(CX, CY, 374f, i * 45f - 158f) }
        k.poly(*oct, outline = pal.get("line"), width = 3f)
        // 132 and 408 degrees sit 8 degrees outside each end of the 140–400 sweep and mark its
        // limits.
        for (a in floatArrayOf(132f, 408f)) k.line(pt(CX, CY, 270f, a), pt(CX, CY, 366f, a), pal.get("red"), 4f)

        // major ticks and labels
        val sc = f.scale
        for (d in sc.majors) {
            val t = A0 + SW * fr(d, sc.lo, sc.hi); val lab = sc.label(d)
            k.line(pt(CX, CY, 264f, t), pt(CX, CY, 248f, t), pal.get("dim"), 4f)
            val q = pt(CX, CY, 212f, t)
            // A label turns red once its value reaches the start of any zone whose colour key is
            // "red".
            k.text(q.x, q.y, lab, if (f.rpm) 48f else 34f, if (sc.zones.any { it.color.key == "red" && d >= it.from }) pal.get("red") else pal.get("fg"), 800, shear = 0.16f)
        }

        // unit and SPORT badge under the dial
        val base = if (f.rpm) f.mainUnit.uppercase() else (f.t("u_kw") + " \u00b7 " + f.t("dash_regen_short") + " / " + f.t("dash_traction")).uppercase()
        k.text(CX, 725f, base, 22f, pal.get("dim"), 800)
        k.text(CX, 782f, "SPORT", 40f, pal.get("red"), 800, shear = 0.28f)
        stripes(840f, 838f, 12f, 0.8f); stripes(1340f, 838f, 12f, 0.8f)

        // speed band: title and ticks
        k.text(100f, 170f, f.t("sig_speed").uppercase(), 22f, pal.get("dim"), 800, anchor = "lm")
        // Speeds from 0 to 220 spread over 630 px starting at x = 90, so 120 lands near x = 434;
        // this matches the 630 px speed bar drawn by front.
        for (v in listOf(0, 60, 120, 180, 220)) k.text(90f + v * 630f / 220f, 488f, "$v", 19f, pal.get("dim"), 700)

        // small gauges: tiles, labels and units
        for ((i, g) in f.d.spec.small.withIndex()) {
            // slots() holds four rectangles, so spec.small must not have more than four entries or
            // this index fails.
            val s = slots()[i]
            ptile(k, s[0], s[1], s[2], s[3], pal)
            val ix = 44 + s[0]; val iy = 34 + s[1]
            k.text(ix, iy, f.label(g).uppercase(), 20f, pal.get("dim"), 800, anchor = "lm", maxW = 380f)
            // The unit's right edge sits 48 px inside the tile; front right-aligns the value 12 px
            // to the left of the unit's width.
            k.text(s[2] - 48, 46 + s[1], f.unit(g), 22f, pal.get("dim"), 700, anchor = "rm")
        }

        // SPORT mode tile
        ptile(k, 1610f, 150f, 2280f, 300f, pal, r = 24f, stroke = pal.get("red"))
        k.text(1945f, 210f, "SPORT", 78f, pal.get("red"), 800, shear = 0.30f)
        k.text(1945f, 274f, f.t("dash_sport_mode"), 19f, pal.get("dim"), 700)

        // info rows (label / value)
        for ((i, p) in f.info.withIndex()) {
            val y = 356f + i * 58f
            k.text(1640f, y, p.first, 22f, pal.get("dim"), 700, anchor = "lm")
            k.text(2270f, y, p.second, 30f, pal.get("fg"), 800, anchor = "rm")
            k.line(1640f, y + 30f, 2270f, y + 30f, pal.get("faint"), 1f)
        }
    }

    override fun front(k: Kit, f: Frame, pal: Pal) {
        // segmented arc (52 segments): inactive first, active on top, then needle and hub
        val sc = f.scale
        val mv = f.mainValue
        // With no main value, from = 1 and to = -1 make an empty range, so no segment is active.
        val from = if (f.hasMain) min(sc.zero, mv) else 1.0
        val to = if (f.hasMain) max(sc.zero, mv) else -1.0
        // Inactive segments are drawn in pass 0 and active ones in pass 1, so the glow outlines of
        // lit segments paint over their dark neighbours.
        for (pass in 0 until 2) {
            for (i in 0 until 52) {
                val v = sc.lo + (sc.hi - sc.lo) * (i + 0.5) / 52
                val act = from <= v && v <= to
                if (act != (pass == 1)) continue
                // Each segment covers SW/52 = 5 degrees with 0.7 degrees trimmed at each side,
                // leaving a gap. The outer corners shift by 1.4 degrees to slant the segment.
                val a = i * SW / 52f + A0 + 0.7f; val b = (i + 1) * SW / 52f + A0 - 0.7f
                // The inner radius shrinks from 314 to about 281, so the segments deepen from 26
                // px to about 59 px along the sweep.
                val ro = 314f - i * 34f / 52f
                val z = sc.zone(v); val base = if (z == null) pal.get("fg") else pal.get(z.color.key)
                val poly = arrayOf(pt(CX, CY, ro, a), pt(CX, CY, R, a + 1.4f), pt(CX, CY, R, b + 1.4f), pt(CX, CY, ro, b))
                // Active segments get a faint wide outline under a solid fill. Inactive ones are
                // mixed with bg1 at 0.83, or at 0.55 in red zones so that the red zone stays
                // visible when unlit.
                if (act) { k.poly(*poly, outline = Pal.alpha(base, 0.18f), width = 14f); k.poly(*poly, color = base) }
                else k.poly(*poly, color = Pal.lerp(base, pal.get("bg1"), if (z?.color?.key == "red") 0.55f else 0.83f))
            }
        }
        k.text(CX, 670f, f.mainText, 76f, pal.get("fg"), 800, shear = 0.18f)
        // anim.main is a 0–1 fraction: 0 points at 140 degrees and 1 at 400 degrees.
        val ra = A0 + SW * f.anim.main; val rw = 14f
        // The base corners sit at radius 40.8, 14 degrees either side. The tip reaches 348, past
        // the arc, and the negative radius puts the tail on the opposite side of the centre.
        k.glowPoly(arrayOf(pt(CX, CY, 40.8f, ra - rw), pt(CX, CY, 348f, ra), pt(CX, CY, 40.8f, ra + rw), pt(CX, CY, -20.4f, ra)), pal.get("needle"))
        val sp = Array(6) { i -> pt(CX, CY, 37.4f, i * 60f - 90f) }
        k.poly(*sp, color = pal.get("bg1"), outline = pal.get("red"), width = 3f)

        // digital speed
        k.text(90f, 300f, f.speedText, 190f, pal.get("fg"), 800, anchor = "lm", shear = 0.20f, maxW = 400f)
        k.text(520f, 270f, f.speedUnit, 32f, pal.get("dim"), 800, anchor = "lm")
        k.text(520f, 312f, f.speed2, 22f, pal.get("dim"), 700, anchor = "lm")

        // speed bar in 22 segments + red cursor
        val segW = 630f / 22f; val fill = f.anim.speed * SpeedScale.HI
        for (i in 0 until 22) {
            // A segment lights when its midpoint is at or below fill. For example, anim.speed =
            // 0.5 lights segments whose (i + 0.5)/22 ≤ 0.5, which is i = 0 to 10, eleven segments.
            val x = 90f + i * segW; val c = if (f.hasSpeed && (i + 0.5) * SpeedScale.HI / 22 <= fill) pal.get("fg") else pal.get("faint")
            k.poly(P(x + 10f, 410f), P(x + segW - 2f, 410f), P(x + segW - 12f, 444f), P(x, 444f), color = c)
        }
        if (f.hasSpeed) { val px = 90f + 630f * f.anim.speed; k.glowPoly(arrayOf(P(px - 4f, 386f), P(px + 14f, 386f), P(px - 6f, 466f), P(px - 24f, 466f)), pal.get("red")) }

        // secondary linear gauges, 16 segs
        for ((i, g) in f.d.spec.small.withIndex()) {
            val s = slots()[i]
            // The value ends 60 px plus the unit's width inside the tile, just left of the unit
            // text drawn by back.
            val vx = s[2] - 60 - k.tw(f.unit(g), 22f, 700); k.text(vx, s[1] + 40f, f.small(g), 48f, pal.get("fg"), 800, anchor = "rm", shear = 0.18f)
            // The bar spans from 34 px inside the left edge to 40 px inside the right edge; slot 0
            // gives segments of 37.25 px.
            val x0 = s[0] + 34; val ww = ((s[2] - 40f) - x0) / 16f; val yb = s[3] - 40f; val yt = s[3] - 22f
            for (j in 0 until 16) {
                val v = g.lo + (g.hi - g.lo) * (j + 0.5) / 16
                val z = g.zones.firstOrNull { v <= it.to && it.from <= v }
                val base = if (z != null) pal.get(z.color.key) else if (g.good) pal.get("green") else pal.get("fg")
                // A segment is lit when its midpoint value is at or below the current value; zone
                // bounds are inclusive at both ends.
                val on = f.has(g) && v <= f.value(g, i)
                val x = j * ww + x0
                k.poly(P(6f + x, yb), P(x + ww - 3f, yb), P(x + ww - 9f, yt), P(x, yt), color = if (on) base else Pal.lerp(base, pal.get("bg1"), 0.82f))
            }
        }

        // lamps — tiles 20, outline only if on
        val n = f.d.lamps.size; val tw = (2220f - (n - 1) * 18f) / n
        // tw shares 2220 px among n tiles with 18 px gaps, so four lamps get 541.5 px each. With
        // no lamps the loop never runs.
        for ((i, lamp) in f.d.lamps.withIndex()) {
            val x0 = 60f + i * (tw + 18f); val col = f.lampColor(lamp, pal); val on = lamp.state != LampState.OFF
            val ink: Int
            // Amber and red lamps become solid fills in nearly the lamp colour with black ink; the
            // others get a plain tile, outlined and inked in the lamp colour only when on.
            if (lamp.state == LampState.AMBER || lamp.state == LampState.RED) { k.poly(P(x0 + 20f, 932f), P(x0 + tw, 932f), P(x0 + tw - 20f, 1030f), P(x0, 1030f), color = Pal.lerp(col, pal.get("bg1"), 0.15f)); ink = 0xFF000000.toInt() }
            else { ptile(k, x0, 932f, x0 + tw, 1030f, pal, r = 20f, stroke = if (on) col else null); ink = if (on) col else pal.get("dim") }
            val tsz = if (n < 5) 23f else 21f; val lab = f.lamp(lamp)
            val txtW = k.tw(lab, tsz, 800).coerceAtMost(tw - 110f)
            // Icon and label form a group txtW + 56 px wide that is centred in the tile.
            val ix = tw / 2f + x0 - (txtW + 56f) / 2f
            // 1962/2 = 981 is the vertical middle of the tile band from 932 to 1030.
            k.icon(lamp.kind, ix + 17f, 1962f / 2f, s = 32f, col = ink, w = 3.5f)
            k.text(ix + 56f, 1962f / 2f, lab, tsz, ink, 800, anchor = "lm", maxW = tw - 110f)
        }
    }

    // slots of the 4 small gauges (x0, y0, x1, y1)
    private fun slots() = listOf(floatArrayOf(60f, 540f, 730f, 680f), floatArrayOf(60f, 700f, 730f, 840f), floatArrayOf(1610f, 540f, 2280f, 680f), floatArrayOf(1610f, 700f, 2280f, 840f))

    /** parallelogram tile; outline `stroke`, otherwise the "line" colour */
    private fun ptile(k: Kit, x0: Float, y0: Float, x1: Float, y1: Float, pal: Pal, r: Float = 18f, stroke: Int? = null) {
        // The top edge is shifted right by r and the bottom edge ends r short, which gives the
        // forward slant.
        k.poly(P(x0 + r, y0), P(x1, y0), P(x1 - r, y1), P(x0, y1), color = pal.get("tile"), outline = stroke ?: pal.get("line"), width = 2f)
    }
}
