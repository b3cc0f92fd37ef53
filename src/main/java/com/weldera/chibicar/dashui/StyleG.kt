/*
 * Paints one dashboard style in two layers: a large main gauge, a speed gauge, a column of small
 * gauges with segment bars, and a row of warning lamps. `back` draws the static parts (background,
 * top bar, ticks, labels and small-gauge frames), and `front` draws the live parts (lit blocks,
 * needles, readouts, bar segments and lamps). Both layers repeat the same centres, radii, x0/x1
 * and 200-pixel row pitch. Changing a position in one layer therefore needs the same change in the
 * other, or readouts drift off their frames.
 */
package com.weldera.chibicar.dashui

import com.weldera.chibicar.dash.LampState
import com.weldera.chibicar.dash.Pal
import com.weldera.chibicar.dash.SpeedScale
import com.weldera.chibicar.dash.Zone

internal object StyleG : StylePainter {

    /** Start angle and sweep of the gauges, in degrees. */
    private const val startAngle = 135f
    /**
     * Angles run from 135 to 405 degrees, and a value fraction f maps to startAngle + sweep * f.
     */
    private const val sweep = 270f

    /** Equal coloured blocks around an arc; only values within [from]..[to] light. */
    private fun blocks(
        k: Kit, cx: Float, cy: Float, r: Float, w: Float,
        lo: Double, hi: Double, n: Int, from: Double, to: Double,
        pal: Pal, zones: List<Zone>,
    ) {
        // With n = 22 each block spans about 12.27 degrees of the sweep.
        val step = sweep / n
        for (pass in 0..1) {
            for (i in 0 until n) {
                // The block's test value is its midpoint; with lo = 0, hi = 220 and n = 22, block
                // 0 tests 5 and block 21 tests 215.
                val v = lo + (hi - lo) * (i + 0.5) / n
                // Passing from greater than to, as front does with 1.0 and -1.0, gives an empty
                // range, so no block lights.
                val lit = v in from..to
                // Unlit blocks are drawn in the first pass, lit ones on top in the second.
                if (lit != (pass == 1)) continue
                // A 0.9 degree inset on each end leaves a 1.8 degree gap between neighbouring
                // blocks.
                val a0 = i * step + startAngle + 0.9f
                val a1 = (i + 1) * step + startAngle - 0.9f
                // The first matching zone wins where zones overlap; with no zone a lit block uses
                // accent and an unlit one uses track.
                val zone = zones.firstOrNull { v in it.from..it.to }
                val col = pal.get(zone?.color?.key ?: "accent")
                if (lit) {
                    // A wider translucent arc, reaching 0.4 degrees past each end, sits under the
                    // lit block as a glow.
                    k.arc(cx, cy, r, a0 - 0.4f, a1 + 0.4f, Pal.alpha(col, 0.14f), w + 18)
                    k.arc(cx, cy, r, a0, a1, col, w)
                } else {
                    val zoneCol = if (zone == null) pal.get("track")
                    else Pal.lerp(pal.get(zone.color.key), pal.get("bg"), 0.72f)
                    k.arc(cx, cy, r, a0, a1, zoneCol, w)
                }
            }
        }
    }

    private fun gaugeBack(
        k: Kit, cx: Float, cy: Float, r: Float,
        lo: Double, hi: Double, majors: List<Triple<Double, String, String>>,
        labelSize: Float, unitCaption: String, pal: Pal,
    ) {
        k.ring(cx, cy, r + 14, pal.get("off"), 3f)
        for ((value, label, key) in majors) {
            val deg = startAngle + sweep * fr(value, lo, hi)
            k.line(
                pt(cx, cy, r - 58, deg),
                pt(cx, cy, r - 76, deg),
                pal.get("fg"), 5f,
            )
            // The label centre moves inward with label size, so bigger labels stay clear of the
            // tick mark between r - 58 and r - 76.
            val lp = pt(cx, cy, r - 76f - labelSize * 0.85f, deg)
            k.text(lp.x, lp.y, label, labelSize, pal.get(key), 800)
        }
        if (unitCaption.isNotEmpty()) {
            // The caption sits below the centre at 0.74 of the radius; an empty caption draws
            // nothing.
            k.text(cx, cy + r * 0.74f, unitCaption, 22f, pal.get("dim"), 800)
        }
    }

    private fun gaugeFront(
        k: Kit, cx: Float, cy: Float, r: Float, value: Float,
        valueText: String, unitCaption: String, numberSize: Float, pal: Pal,
    ) {
        // The needle angle treats value as a fraction of the sweep, so 0.5 points at 270 degrees.
        k.needle(cx, cy, startAngle + sweep * value, r - 8, r * 0.12f, r * 0.06f, pal.get("needle"), 2.5f)
        k.circle(cx, cy, r * 0.09f, pal.get("panel"))
        k.ring(cx, cy, r * 0.09f, pal.get("needle"), 4f)
        k.text(cx, cy + r * 0.40f, valueText, numberSize, pal.get("fg"), 800)
        k.text(cx, cy + r * 0.40f + numberSize * 0.62f, unitCaption, numberSize * 0.28f, pal.get("dim"), 800)
    }

    override fun back(k: Kit, f: Frame, pal: Pal) {
        // Bare frames skip the background fill and top bar and keep only the gauge art.
        if (!f.bare) {
            k.rect(0f, 0f, W, H, pal.get("bg"))
            topbar(k, f, pal)
        }
        val scale = f.scale
        // In rpm mode, majors at or above hi use the red key; majors below the scale's zero use
        // green; all others use fg.
        val mains = scale.majors.map {
            Triple(it, scale.label(it), if (f.rpm && it >= scale.hi) "red"
            else if (it < scale.zero) "green" else "fg")
        }
        gaugeBack(k, 600f, 505f, 380f, scale.lo, scale.hi, mains,
            if (f.rpm) 64f else 44f,
            if (f.rpm) "× 1000" else "${f.t("dash_regen_short")} / ${f.t("dash_traction")}".uppercase(),
            pal)
        gaugeBack(k, 1370f, 505f, 290f, SpeedScale.LO, SpeedScale.HI,
            (0..220 step 40).map { Triple(it.toDouble(), it.toString(), "fg") },
            40f, "", pal)
        // These values match those in front, so frames and the readouts drawn over them stay
        // aligned.
        val x0 = 1745f
        val x1 = 2280f
        var y = 110f
        for (g in f.d.spec.small) {
            k.rrect(x0, y, x1, y + 184, 10f, pal.get("panel"))
            k.rrect(x0, y, x0 + 8, y + 184, 4f, pal.get("accent"))
            k.text(x0 + 30, y + 36, f.label(g).uppercase(), 22f, pal.get("dim"), 800, anchor = "lm", maxW = 270f)
            k.text(x1 - 26, y + 54, f.unit(g), 26f, pal.get("dim"), 800, anchor = "rm")
            y += 200f
        }
    }

    override fun front(k: Kit, f: Frame, pal: Pal) {
        val scale = f.scale
        val mainValue = f.mainValue
        // Blocks light between zero and the current value in either direction: with zero 0 and
        // value -30, the range is -30..0.
        blocks(k, 600f, 505f, 350f, 44f, scale.lo, scale.hi,
            if (f.rpm) 28 else 22,
            if (f.hasMain) minOf(scale.zero, mainValue) else 1.0,
            if (f.hasMain) maxOf(scale.zero, mainValue) else -1.0,
            pal, scale.zones)
        gaugeFront(k, 600f, 505f, 380f, f.anim.main, f.mainText, f.mainUnit.uppercase(), 88f, pal)
        blocks(k, 1370f, 505f, 260f, 44f, SpeedScale.LO, SpeedScale.HI, 22, 0.0,
            if (f.hasSpeed) f.anim.speed * SpeedScale.HI else -1.0,
            pal, emptyList())
        gaugeFront(k, 1370f, 505f, 290f, f.anim.speed, f.speedText,
            "${f.speedUnit} · ${f.speed2}".uppercase(), 96f, pal)

        val x0 = 1745f
        val x1 = 2280f
        var y = 110f
        for ((i, g) in f.d.spec.small.withIndex()) {
            // The value is right-aligned to end 10 pixels before the unit text, whose width is
            // measured at the same size.
            k.text(x1 - 26 - k.tw(f.unit(g), 26f, 800) - 10, y + 46,
                f.small(g), 58f, pal.get("fg"), 800, anchor = "rm")
            val segs = 20
            // Each of the 20 segments gets 23.95 pixels, minus 2 pixels on each side.
            val sw = 479f / segs
            repeat(segs) { s ->
                val v = g.lo + (g.hi - g.lo) * (s + 0.5) / segs
                val zone = g.zones.firstOrNull { v in it.from..it.to }
                val col = pal.get(zone?.color?.key ?: "accent")
                // A segment lights when its midpoint is at or below the value; with lo 0 and hi
                // 100, segment 9 (midpoint 47.5) needs at least 47.5.
                val lit = f.has(g) && v <= f.value(g, i)
                k.rrect(x0 + 30 + s * sw + 2, y + 138, x0 + 30 + (s + 1) * sw - 2, y + 162, 3f,
                    if (lit) col else Pal.lerp(col, pal.get("bg"), 0.80f))
            }
            y += 200f
        }

        val lamps = f.d.lamps
        val y0 = 930f
        val y1 = 1034f
        val gap = 14f
        // The width minus 60-pixel side margins and the gaps is split evenly; with W = 2340 and 4
        // lamps, each lamp is 544.5 wide.
        val w = (W - 120f - gap * (lamps.size - 1)) / lamps.size
        lamps.forEachIndexed { i, lamp ->
            val x = 60f + i * (w + gap)
            val col = f.lampColor(lamp, pal)
            val lit = lamp.state != LampState.OFF
            // Amber and red lamps are filled with black text; other lit states are outlined in
            // their colour, and OFF lamps are outlined in off with dim text.
            val filled = lamp.state == LampState.AMBER || lamp.state == LampState.RED
            val fg: Int
            if (filled) {
                k.rrect(x, y0, x + w, y1, 10f, col)
                fg = 0xFF000000.toInt()
            } else {
                k.rrect(x, y0, x + w, y1, 10f, pal.get("panel"), if (lit) col else pal.get("off"), 3f)
                fg = if (lit) col else pal.get("dim")
            }
            val fontSize = if (lamps.size < 5) 25f else 22f
            // Only short labels are upper-cased.
            val text = f.lamp(lamp)
            val label = if (text.length >= 22) text else text.uppercase()
            val maxW = w - 100f
            // The width is capped at maxW, so centring uses the clipped width of long labels.
            val wText = k.tw(label, fontSize, 800).coerceAtMost(maxW)
            val icon = 34f
            // The icon and text are centred as one group of width wText + 58, with the icon
            // centred 18 pixels in and the text starting at 58.
            val start = x + w / 2f - (wText + 58f) / 2f
            k.icon(lamp.kind, start + 18f, (y0 + y1) / 2f, icon, fg, 4f)
            k.text(start + 58f, (y0 + y1) / 2f, label, fontSize, fg, 800, anchor = "lm", maxW = maxW)
        }
    }
}
