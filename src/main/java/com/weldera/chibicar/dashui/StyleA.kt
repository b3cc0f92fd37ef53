/*
 * Paints one dashboard layout in two passes on a shared Kit canvas. back draws the static layer:
 * the optional background and top bar, the bezelled main dial and speedometer with zone arcs,
 * ticks and labels, an inner mph ring, up to four small dials, the trip panel and the screen bar.
 * front draws what changes per frame: the number readouts, the battery bar, needles placed from
 * the smoothed fractions in f.anim, and the lamp row. Both passes use the same centres and angles:
 * big gauges sweep 270° from 135°, small ones 240° from 150°, so front's needles must keep the
 * a0/sweep values used in back.
 */
package com.weldera.chibicar.dashui

import com.weldera.chibicar.dash.LampState
import com.weldera.chibicar.dash.Pal
import com.weldera.chibicar.dash.Sig
import com.weldera.chibicar.dash.SpeedScale
import com.weldera.chibicar.dash.Zone
import kotlin.math.abs
import kotlin.math.pow

/* ─────────────────── shared bezel/dial primitives ─────────────────── */

object StyleA : StylePainter {

    /**
     * Both big gauges share this vertical centre.
     */
    private const val CY = 500f
    private const val LX = 560f     // main gauge x
    private const val RX = 1780f    // speedo x
    private const val R  = 352f     // radius
    /**
     * Ordered top row then bottom row; index i matches the index of spec.small and of anim.small.
     */
    private val POS = listOf(       // small gauges, 2x2 grid (cx, cy)
        P(1060f, 290f), P(1280f, 290f),
        P(1060f, 568f), P(1280f, 568f))

    /** Centre of small gauge [i]. */
    fun smallCentre(i: Int): P = POS[i]

    /**
     * Draws 12 filled circles, outermost first, each wdt/12 smaller, so each later circle covers
     * all but a ring of the one before. The innermost has radius r + wdt/12, so the face fill at r
     * never covers the rim.
     */
    private fun bezel(g: Kit, cx: Float, cy: Float, r: Float, p: Pal, wdt: Float = 22f) {
        // machined rim: dark → hot highlight → dark
        val steps = 12
        for (i in 0 until steps) {
            val u = (i.toFloat() / (steps - 1).toFloat())
            // Brightness peaks near u = 0.35 and falls to 0 at u = 1. At u = 0 (outer edge), hl =
            // (1 − 0.35/0.65)^1.6 ≈ 0.29, so the outer edge is lighter than the dark inner edge.
            val hl = maxOf(0f, 1 - abs(u - 0.35f) / 0.65f).pow(1.6f)
            val rr = r + wdt - i * wdt / steps
            g.circle(cx, cy, rr, Pal.lerp(p.get("bez_d"), p.get("bez_l"), hl))
        }
        // Radial face fill with face_in at the centre, face_out at the edge, and a mix of the two
        // at half radius.
        g.radial(cx, cy, r, intArrayOf(p.get("face_in"),
            Pal.lerp(p.get("face_out"), p.get("face_in"), 0.62f),
            p.get("face_out")), floatArrayOf(0f, 0.5f, 1f))
    }

    /**
     * Draws the bezel, then zone arcs, major and minor ticks, and labels. Each value is placed at
     * angle a0 + sweep × its position between lo and hi.
     */
    private fun dial(
        g: Kit, cx: Float, cy: Float, r: Float, lo: Double, hi: Double,
        step: Double, minorDiv: Int, labels: List<Pair<Double, String>>,
        zones: List<Zone>, p: Pal,
        a0: Float, sweep: Float, numSize: Float, scale: Float,
    ) {
        // Small dials (scale < 1) get a thinner 14 px rim.
        bezel(g, cx, cy, r, p, if (scale < 1f) 14f else 22f)
        // zones
        for (z in zones) {
            val aa = a0 + sweep * fr(z.from, lo, hi)
            val bb = a0 + sweep * fr(z.to, lo, hi)
            // Zone band sits 22·scale inside the face edge and is 12·scale wide.
            g.arc(cx, cy, r - 22 * scale, aa, bb, p.get(z.color.key), 12 * scale)
        }
        // ticks: major marks from lo up to hi, both ends included
        val majors = Math.round((hi - lo) / step).toInt()
        // Rounding absorbs inexact step division. For 0..220 with step 20, majors is 11 and 12
        // marks are drawn.
        var m = 0; while (m <= majors) {
            val v = lo + m * step
            val a = a0 + sweep * fr(v, lo, hi)
            // Stroke is 5 × max(scale, 0.7), so small dials at scale 0.5 get 3.5.
            g.line(pt(cx,cy,r-10*scale,a), pt(cx,cy,r-46*scale,a),
                p.get("tick"), (5f * maxOf(scale, 0.7f)))
            // Minor ticks fill only the gaps between majors, never past the last one.
            if (m < majors) {
                for (k in 1 until minorDiv) {
                    val aa = a0 + sweep * fr(v + step * k / minorDiv, lo, hi)
                    // With an even division the midpoint tick is longer (28 vs 20). With minorDiv
                    // 2 the single minor tick is that long one.
                    val h = if (minorDiv % 2 == 0 && k == minorDiv / 2) 28 else 20
                    g.line(pt(cx,cy,r-10*scale,aa), pt(cx,cy,r-(h+10)*scale,aa),
                        p.get("minor"), 2.5f)
                }
            }
            // Breaks after drawing the final major, before m would step past it.
            if (m == majors) break; m++
        }
        for ((v, text) in labels) {
            val a = a0 + sweep * fr(v, lo, hi)
            // Labels sit numSize·0.95 inside the inner end of the major ticks (46 px, unscaled).
            val pt = pt(cx, cy, r - 46 - numSize * 0.95f, a)
            g.text(pt.x, pt.y, text, numSize, p.get("num"), 700)
        }
    }

    /* ─────────────────────── BACKGROUND PASS ─────────────────────── */

    override fun back(k: Kit, f: Frame, pal: Pal) {
        // A bare frame keeps whatever lies underneath and skips the background and top bar.
        if (!f.bare) {
            k.rect(0f, 0f, W, H, pal.get("bg"))
            topbar(k, f, pal)
        }

        // ---- main gauge (left) ----
        val s = f.scale
        val lo = s.lo; val hi = s.hi; val step = s.majorStep
        // RPM dials get four minor divisions per major, other dials two.
        val md = if (f.rpm) 4 else 2
        val labels = s.majors.map { it to s.label(it) }
        dial(k, LX, CY, R, lo, hi, step, md, labels, s.zones, pal,
            a0 = 135f, sweep = 270f, numSize = if (f.rpm) 52f else 34f, scale = 1f)
        val cen = if (f.rpm) f.t("u_rpm") + " × 1000"
                  else f.t("dash_regen_short")
        val cenCol = if (f.rpm) pal.get("dim") else pal.get("green")
        if (f.rpm) {
            k.text(LX, CY - 126.72f, cen, 22f, cenCol)
        } else {
            // "regen/TRACTION" + kW unit on one line
            k.text(LX - 120f, CY + 95.04f, cen, 19f, cenCol, 700)
            k.text(LX + 120f, CY + 95.04f, f.t("dash_traction"), 19f, pal.get("dim"), 700)
            k.text(LX, CY + 95.04f, f.t("u_kw"), 22f, pal.get("dim"), 700)
        }

        // ---- speedo (right) ----
        val sl = (0..220 step 20).map { it.toDouble() to it.toString() }
        // Speedo has no zones; 20 km/h majors split in two give 10 km/h minors.
        dial(k, RX, CY, R, SpeedScale.LO, SpeedScale.HI, 20.0, 2, sl, emptyList(), pal,
            135f, 270f, 38f, 1f)
        // mph inner ring
        for (m in 0..130 step 20) {
            // Converts mph to km/h and places it on a 0..220 span over 270°. For example, 60 mph →
            // 96.54 km/h → 118.5° + 135° = 253.5°. The loop stops at 120 because 140 exceeds 130.
            val arc2 = m * 1.609f / 220f * 270f + 135f
            // mph numbers sit at R−150, inside their short ticks drawn from R−120 to R−132.
            val pt = pt(RX, CY, R - 150, arc2)
            k.text(pt.x, pt.y, "$m", 17f, pal.get("dim"))
            val tick = pt(RX, CY, R - 120, arc2)
            val base = pt(RX, CY, R - 132, arc2)
            k.line(tick, base, pal.get("minor"), 2f)
        }
        k.text(RX, CY - 126.72f, f.t("u_kmh"), 24f, pal.get("dim"), 700)
        k.text(RX, CY - 96.72f, "mph", 16f, pal.get("dim"))

        // ---- small gauges (2x2) ----
        f.d.spec.small.forEachIndexed { i, sg ->
            val c = POS[i]
            // Radius 96, majors every quarter of the range, no numeric labels. Scale 0.5 thins
            // ticks and the rim.
            dial(k, c.x, c.y, 96f, sg.lo, sg.hi, (sg.hi - sg.lo)/4, 2, emptyList(), sg.zones, pal,
                150f, 240f, 12f, 0.5f)
            // min/max labels at both ends
            val (lo2, hi2) = f.ends(sg)
            // 150° and 390° (that is, 30°) are the two ends of the 240° sweep, where the min and
            // max texts go.
            val pl = pt(c.x, c.y, 52f, 150f)
            val pr = pt(c.x, c.y, 52f, 390f)
            k.text(pl.x, pl.y, lo2, 19f, pal.get("num"), 700)
            k.text(pr.x, pr.y, hi2, 19f, pal.get("num"), 700)
            // Caption sits 132 px above the centre, capped at 205 px wide.
            k.text(c.x, c.y - 96 - 36, f.label(sg).uppercase(), 17f, pal.get("dim"), 800,
                maxW = 205f)
        }

        // ---- trip panel ----
        k.rrect(960f, 714f, 1380f, 884f, 20f, pal.get("panel"), pal.get("bez_d"), 2f)
        // Rows are 49 apart from y = 750 (750, 799, 848) inside the 714..884 panel. Names are
        // left-aligned at 990 and values right-aligned at 1350.
        f.info.forEachIndexed { i, (name, value) ->
            val y = 750f + i * 49
            k.text(990f, y, name, 21f, pal.get("dim"), 600, "lm")
            k.text(1350f, y, value, 24f, pal.get("fg"), 800, "rm")
        }

        // ---- screen bar ----
        k.rrect(60f, 930f, 2280f, 1032f, 22f, pal.get("panel"), pal.get("bez_d"), 2f)
    }

    /* ─────────────────────── FOREGROUND PASS ─────────────────────── */

    private fun readout(g: Kit, cx: Float, cy: Float, txt: String, unit: String, p: Pal, size: Float) {
        // Box width is the value text, the half-size unit, and 60 px of padding. Height is 1.5 ×
        // size.
        val w = g.tw(txt, size, 800) + g.tw(unit, size * 0.5f, 600) + 60
        g.rrect(cx - w/2, cy - size*0.75f, cx + w/2, cy + size*0.75f, 14f, p.get("panel"), p.get("off"), 2f)
        val x0 = cx - w/2 + 26
        g.text(x0, cy, txt, size, p.get("fg"), 800, "lm")
        // Unit starts 10 px after the value and is nudged down by 0.12·size.
        g.text(x0 + g.tw(txt, size, 800) + 10, cy + size*0.12f, unit,
            size * 0.5f, p.get("dim"), 600, "lm")
    }

    /**
     * Hub circles are drawn after the needle so they cover its pivot.
     */
    private fun bigNeedle(g: Kit, cx: Float, cy: Float, a: Float, p: Pal) {
        g.needle(cx, cy, a, R - 16f, 59.84f, 18f, p.get("needle"))
        g.circle(cx, cy, 35.2f, p.get("cap"))
        g.ring(cx, cy, 35.2f, p.get("bez_d"), 4f)
        g.circle(cx, cy, 12.32f, p.get("needle"))
    }

    override fun front(k: Kit, f: Frame, pal: Pal) {
        // big readouts
        if (f.rpm) {
            readout(k, LX, CY + 176f, f.mainText, f.t("u_rpm"), pal, 44f)
        } else {
            readout(k, LX, CY + 165.44f, f.mainText, f.t("u_kw"), pal, 42f)
            if (f.d.spec.batteryBar) {
                val soc = f.d.values[Sig.SOC]
                // small batt temp from data
                val bt = f.d.spec.small.firstOrNull { it.sig == Sig.BATT_TEMP }
                // battery % bar + SoC/temps sub-line
                k.rrect(LX - 120, CY + 242.88f - 11, LX + 120, CY + 242.88f + 11, 8f, pal.get("panel"), pal.get("bez_d"), 2f)
                // Fill is inset 4 px, and its width is 232 × SoC/100 clamped to 0..1. SoC 50 gives
                // 116 px. No fill is drawn when SoC is null.
                if (soc != null) k.rrect(LX - 120 + 4, CY + 242.88f - 7,
                    LX - 120 + 4 + (120 * 2 - 8) * (soc/100).toFloat().coerceIn(0f, 1f),
                    CY + 242.88f + 7, 5f, pal.get("green"))
                // SoC and battery temperature; "—" where a reading is missing.
                val socSmall = f.d.spec.small.firstOrNull { it.sig == Sig.SOC }
                // Texts come from the spec's small gauges for SoC and battery temperature, falling
                // back to "—" when no such gauge exists.
                val socText = socSmall?.let { f.small(it) } ?: "—"
                val tempText = bt?.let { "${f.small(it)} ${f.unit(it)}" } ?: "—"
                k.text(LX, CY + 242.88f + 34, "${f.t("g_batt")} $socText% · $tempText",
                    20f, pal.get("fg"), 700)
            }
        }

        // needles (from the smoothed animated positions)
        bigNeedle(k, LX, CY, 135f + f.anim.main * 270f, pal)
        // Column mode shows only the unit in a larger 66 box; otherwise the second speed value is
        // appended.
        readout(k, RX, CY + 176f, f.speedText,
            if (f.column) f.speedUnit else "${f.speedUnit} · ${f.speed2}",
            pal, if (f.column) 66f else 44f)
        bigNeedle(k, RX, CY, 135f + f.anim.speed * 270f, pal)
        f.d.spec.small.forEachIndexed { i, sg ->
            val c = POS[i]
            if (!f.column) k.text(c.x, c.y + 49.92f, "${f.small(sg)} ${f.unit(sg)}",
                26f, pal.get("fg"), 800)
            // Angle 150 + fraction × 240 matches the small dial's a0 and sweep.
            k.needle(c.x, c.y, 150f + f.anim.small[i] * 240f, 82f, 14f, 9f, pal.get("needle"))
            k.circle(c.x, c.y, 11f, pal.get("cap"))
            k.ring(c.x, c.y, 11f, pal.get("bez_d"), 2f)
        }

        // lamps
        val lx0 = 60f
        // The lamp row spans W minus 60 px margins, split into equal slots.
        val slot = (W - lx0 * 2) / f.d.lamps.size
        f.d.lamps.forEachIndexed { i, lamp ->
            val col = f.lampColor(lamp, pal)
            val on = lamp.state != LampState.OFF
            // Labels shrink from 24 to 21 once there are five or more lamps.
            val ls = if (f.d.lamps.size < 5) 24f else 21f
            val label = f.lamp(lamp)
            val w = k.tw(label, ls, 700).coerceAtMost(slot - 90)
            // Icon plus label (w + 60 wide) is centred in its slot, with the icon at +18 and the
            // text at +60.
            val startX = lx0 + i * slot + slot/2 - (w + 60) / 2
            k.icon(lamp.kind, startX + 18, H - 99f, 34f, col, 3.5f, on)
            k.text(startX + 60, H - 99f, label, ls,
                if (on) col else pal.get("dim"), 700, "lm", maxW = slot - 90)
            // A divider is drawn at each slot's left edge, except the first.
            if (i > 0) k.line(lx0 + i * slot, H - 128f, lx0 + i * slot, H - 70f, pal.get("off"), 2f)
        }
    }
}
