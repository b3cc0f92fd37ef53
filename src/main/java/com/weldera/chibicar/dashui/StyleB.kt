/*
 * Paints dashboard style B in two passes: back draws the static layer (background and top bar
 * unless the frame is bare, arc labels, captions, small-gauge boxes with zone marks, the trip box)
 * and front draws the live layer over it (pill arcs, pointers, large numbers, small-gauge fills,
 * lamp pills). Both passes start the small gauges at top 112, step 168 and run each bar from x 880
 * to 1460, so the fills from front land inside the boxes from back, and any layout change must be
 * made in both.
 */
package com.weldera.chibicar.dashui

import com.weldera.chibicar.dash.LampState
import com.weldera.chibicar.dash.Pal
import com.weldera.chibicar.dash.SpeedScale
import com.weldera.chibicar.dash.Zone

/** B — full-bleed dark canvas, two fat arcs of tick pills with a pointer (glow on the lit part),
 *  large numbers, boxed small gauges with gradient bars, a boxed trip row and boxed lamp pills. */
object StyleB : StylePainter {
    /**
     * Geometry shared by both big gauges: centre height, arc radius, a 270-degree sweep starting
     * at 135 degrees, and pill stroke width.
     */
    private const val CY = 505f
    private const val R = 318f
    private const val SW = 270f
    private const val A0 = 135f
    private const val WD = 36f

    private const val LX = 450f
    private const val RX = 1890f

    /**
     * Scales the fr result by the sweep and offsets it by the start, so fr 0 gives 135 degrees and
     * fr 1 gives 405.
     */
    private fun angleOf(v: Double, lo: Double, hi: Double): Float = A0 + fr(v, lo, hi) * SW

    /** Draws the tick pills of one gauge: either the lit ones (inside from..to) or the unlit ones. */
    private fun segArc(kit: Kit, cx: Float, lo: Double, hi: Double, n: Int, from: Double, to: Double,
                       pal: Pal, zones: List<Zone>, lit: Boolean) {
        // The sweep is split into n equal steps with a 1.6-degree gap, so n = 55 gives steps of
        // about 4.91 degrees and pills of about 3.31. A pill is lit when the scale value at its
        // middle lies in from..to, and it takes the colour of the first zone holding that middle
        // value. When from is above to the range is empty and no pill lights. Pills whose state
        // differs from the flag are skipped, so callers make one pass for each state.
        val step = SW / n
        val gap = 1.6f
        for (i in 0 until n) {
            val mid = lo + (hi - lo) * (i + 0.5) / n
            val a1 = A0 + i * step + gap / 2
            val a2 = A0 + (i + 1) * step - gap / 2
            val zone = zones.firstOrNull { mid in it.from..it.to }
            val on = mid in from..to
            if (on != lit) continue
            if (on) {
                val c = pal.get(zone?.color?.key ?: "accent")
                // The glow is half a degree wider on each side, 22 pixels thicker and at 16%
                // alpha, drawn first so the pill sits on top.
                kit.arc(cx, CY, R, a1 - 0.5f, a2 + 0.5f, Pal.alpha(c, 0.16f), WD + 22f)   // glow
                kit.arc(cx, CY, R, a1, a2, c, WD)
            } else {
                // Unlit pills in a red or green zone use that zone's dim tone; all others use the
                // plain track.
                val t = when (zone?.color?.key) { "red" -> "red_dim"; "green" -> "green_dim"; else -> "track" }
                kit.arc(cx, CY, R, a1, a2, pal.get(t), WD)
            }
        }
    }

    private fun marker(kit: Kit, cx: Float, angle: Float, pal: Pal) {
        // Glowing line from 24 inside to 34 outside the radius, plus a triangle with its tip at
        // the inner end and its base 52 inside, 3.2 degrees to either side.
        kit.glowLine(pt(cx, CY, R - 24f, angle), pt(cx, CY, R + 34f, angle), pal.get("fg"), 8f)
        kit.poly(arrayOf(
            pt(cx, CY, R - 24f, angle),
            pt(cx, CY, R - 52f, angle - 3.2f),
            pt(cx, CY, R - 52f, angle + 3.2f)
        ), pal.get("fg"))
    }

    override fun back(k: Kit, f: Frame, pal: Pal) {
        if (!f.bare) {
            k.rect(0f, 0f, W, H, pal.get("bg"))
            topbar(k, f, pal)
        }
        val scale = f.scale

        // main arc number labels
        for (v in scale.majors) {
            // Labels sit 62 inside the arc; values below the scale zero are green, the rest dim.
            val p = pt(LX, CY, R - 62f, angleOf(v, scale.lo, scale.hi))
            k.text(p.x, p.y, scale.label(v), if (f.rpm) 28f else 22f,
                if (v < scale.zero) pal.get("green") else pal.get("dim"), w = 700)
        }
        k.text(LX, CY + 230f, f.t(if (f.rpm) "dash_tach" else "dash_power_regen").uppercase(),
            22f, pal.get("dim"), w = 800, maxW = 420f)

        // speedometer number labels
        for (v in 0..220 step 20) {
            val p = pt(RX, CY, R - 64f, angleOf(v.toDouble(), SpeedScale.LO, SpeedScale.HI))
            k.text(p.x, p.y, v.toString(), 22f, pal.get("dim"), w = 700)
        }
        k.text(RX, CY + 230f, f.t("dash_speedo").uppercase(), 22f, pal.get("dim"), w = 800)

        // small gauges: stacked boxes with a track bar and zone marks
        var top = 112f
        for (g in f.d.spec.small) {
            k.rrect(850f, top, 1490f, top + 150f, 22f, pal.get("panel"), pal.get("line"), 2f)
            k.text(850f + 30f, top + 40f, f.label(g).uppercase(), 21f, pal.get("dim"), w = 800, anchor = "lm")
            k.text(1490f - 30f, top + 50f, f.unit(g), 24f, pal.get("dim"), w = 700, anchor = "rm")
            val y = top + 116f
            // track bar with the zone marks under it
            k.rrect(850f + 30f, y - 9f, 1490f - 30f, y + 9f, 9f, pal.get("track"))
            for (z in g.zones) {
                // Zone ends map through fr onto the 580-pixel bar and are drawn as thin marks 13
                // to 17 pixels below its centre.
                val x1 = (850f + 30f) + (1490f - 30f - (850f + 30f)) * fr(z.from, g.lo, g.hi)
                val x2 = (850f + 30f) + (1490f - 30f - (850f + 30f)) * fr(z.to, g.lo, g.hi)
                k.rrect(x1, y + 13f, x2, y + 17f, 2f, pal.get(z.color.key))
            }
            top += 168f
        }
        k.rrect(850f, top, 1490f, top + 108f, 22f, pal.get("panel"), pal.get("line"), 2f)
        // Each info pair gets a third of the 640-wide box, label above and value below, so the
        // layout fits three entries.
        val third = 640f / 3f
        f.info.forEachIndexed { i, (l, v) ->
            k.text(850f + i * third + third / 2, top + 36f, l, 19f, pal.get("dim"), w = 700, maxW = third - 16f)
            k.text(850f + i * third + third / 2, top + 74f, v, 26f, pal.get("fg"), w = 800, maxW = third - 12f)
        }
    }

    override fun front(k: Kit, f: Frame, pal: Pal) {
        val scale = f.scale
        val mainV = f.mainValue
        // The lit span runs between the scale zero and the value on whichever side it falls: zero
        // 0 and value -30 give -30..0. Without a main value, 1.0..-1.0 is empty and nothing
        // lights.
        val from = if (f.hasMain) minOf(scale.zero, mainV) else 1.0
        val to = if (f.hasMain) maxOf(scale.zero, mainV) else -1.0
        val n = if (f.rpm) 56 else 55

        // Unlit pills go first and lit ones second, so each glow overlaps its unlit neighbours.
        segArc(k, LX, scale.lo, scale.hi, n, from, to, pal, scale.zones, lit = false)
        segArc(k, LX, scale.lo, scale.hi, n, from, to, pal, scale.zones, lit = true)
        // The animated fraction times the sweep gives the pointer angle, so 0.5 points at 270
        // degrees.
        if (f.hasMain) marker(k, LX, f.anim.main * SW + A0, pal)
        k.text(LX, CY + 10f, f.mainText, 128f, pal.get("fg"), w = 800)
        k.text(LX, CY + 100f, if (f.rpm) f.t("u_rpm") else "${f.t("u_kw")} · ${f.kwMode}", 30f, pal.get("dim"), w = 700)

        // Speed lights from 0 up to the animated fraction of the top speed; -1 leaves the range
        // empty when there is no speed.
        val speedTo = if (f.hasSpeed) f.anim.speed * SpeedScale.HI else -1.0
        segArc(k, RX, SpeedScale.LO, SpeedScale.HI, 55, 0.0, speedTo, pal, emptyList(), lit = false)
        segArc(k, RX, SpeedScale.LO, SpeedScale.HI, 55, 0.0, speedTo, pal, emptyList(), lit = true)
        if (f.hasSpeed) marker(k, RX, f.anim.speed * SW + A0, pal)
        k.text(RX, CY + 5f, f.speedText, 170f, pal.get("fg"), w = 800, glow = 24f)
        k.text(RX, CY + 110f, "${f.speedUnit}  ·  ${f.speed2}", 30f, pal.get("dim"), w = 700)

        var top = 112f
        // The value is right-aligned 10 pixels left of its unit, measured at the size and weight
        // back uses for that unit.
        f.d.spec.small.forEachIndexed { i, g ->
            k.text(1490f - 30f - k.tw(f.unit(g), 24f, 700) - 10f, top + 44f,
                f.small(g), 50f, pal.get("fg"), w = 800, anchor = "rm")
            if (f.has(g)) {
                val y = top + 116f
                val fill = f.anim.small[i]
                val track = pal.get(if (g.good) "green" else "accent")
                k.rrect(880f - 4f, y - 14f, 880f + 580f * fill + 4f, y + 14f, 14f,
                    Pal.alpha(track, 0.12f))  // wide halo
                k.hgrad(880f, y - 9f, 880f + 580f * fill, y + 9f,
                    if (g.good) pal.get("green_dim") else pal.get("accent2"),
                    if (g.good) pal.get("green") else pal.get("accent"), 9f)
                k.rrect(880f + 580f * fill - 3f, y - 14f, 880f + 580f * fill + 3f, y + 14f, 3f, pal.get("fg"))  // end tick
            }
            top += 168f
        }

        // lamps as boxed pills, lit ones outlined in their color
        val lampCount = f.d.lamps.size
        val gap = 18f
        // Lamps share the 2220 pixels from x 60 to 2280, less 18-pixel gaps: six lamps give (2220
        // - 90) / 6 = 355 each. With no lamps the width is infinite, but the loop draws nothing.
        val w = (2280f - 60f - gap * (lampCount - 1)) / lampCount
        f.d.lamps.forEachIndexed { i, l ->
            val x = 60f + i * (w + gap)
            val c = f.lampColor(l, pal)
            val lit = l.state != LampState.OFF
            k.rrect(x, 926f, x + w, 926f + 104f, 52f, pal.get("panel"), if (lit) c else pal.get("line"), 2f)
            val label = f.lamp(l)
            val txt = if (lampCount >= 5) 21f else 24f
            // Icon and label are centred together as a group 56 plus the text width wide, with the
            // text width capped to the pill's inner margin.
            val tw = k.tw(label, txt, 700).coerceAtMost(w - 100f)
            val startX = x + w / 2f - (tw + 56f) / 2f
            k.icon(l.kind, startX + 18f, 926f + 52f, 32f, c, 3.5f, glow = lit)
            k.text(startX + 56f, 926f + 52f, label, txt, if (lit) c else pal.get("dim"), w = 700, anchor = "lm", maxW = w - 100f)
        }
    }
}
