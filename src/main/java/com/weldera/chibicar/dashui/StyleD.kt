/*
 * Paints dashboard style D in two passes. Back lays down the gradient, the faint pool, the static
 * faces of both ring gauges, the mode chip and the trip tile. Front adds the ring fills, large
 * readouts, small-gauge tiles and lamp row. Both rings go through DParts: speed at x 400 and the
 * main value at x 1030, sharing radius and centre height.
 */
package com.weldera.chibicar.dashui

import com.weldera.chibicar.dash.Pal
import com.weldera.chibicar.dash.SmallGauge
import com.weldera.chibicar.dash.SpeedScale

/** D — dark vertical gradient with a faint pool, two thin ring gauges (speed and main value),
 *  rounded tiles with slim progress bars for the small gauges, a trip tile with hairline
 *  separators and a lamp row. */
object StyleD : StylePainter {
    private const val SX = 400f
    private const val R = 262f
    private const val CY = 500f
    private const val TX = 1030f

    override fun back(k: Kit, f: Frame, pal: Pal) {
        if (!f.bare) k.vgrad(W, H, pal.get("bg0"), pal.get("bg1"))
        // The pool is skipped only in column layout, so a bare frame still gets it.
        if (!f.column) k.pool(SX + 325f, CY + 5f, 620f, 330f, Pal.lerp(pal.get("bg0"), pal.get("fg"), 0.2f), 0.16f)
        if (!f.bare) topbar(k, f, pal)

        val scale = f.scale
        // Speed face: six labels, 0 to 220 in steps of 40, and no zones.
        DParts.thinBack(k, SX, CY, R, SpeedScale.LO, SpeedScale.HI,
            (0..220 step 40).map { it.toDouble() to it.toString() }, emptyList(), 22f, pal)
        DParts.thinBack(k, TX, CY, R, scale.lo, scale.hi,
            DParts.mainMajors(f), scale.zones, if (f.rpm) 22f else 20f, pal)
        // In rpm mode the caption marks thousands, matching the mainThousands readout drawn in
        // front.
        if (f.rpm) k.text(TX, CY + 80f, f.t("u_rpm") + " × 1000", 24f, pal.get("dim"))
        else k.text(TX, CY + 116f, f.t("dash_regen_green"), 18f, pal.get("green"))

        // mode chip
        k.rrect(715f - 115f, 837f - 25f, 715f + 115f, 837f + 25f, 25f,
            null, pal.get("line"), 2f)
        k.text(715f, 837f, "COMFORT", 22f, pal.get("accent2"), w = 800)

        // trip tile
        val y = 112f
        k.rrect(1400f, y, 2280f, y + 264f, 28f, pal.get("tile"), pal.get("line"), 2f)
        k.text(1400f + 40f, y + 48f, f.t("dash_trip_title"), 24f, pal.get("dim"),
            w = 600, anchor = "lm")
        // Trip columns start at x 1440 and sit 280 apart; from the second column on, a hairline 26
        // pixels to its left separates it.
        f.info.forEachIndexed { i, (label, value) ->
            val cx = 1400f + 40f + i * 280f
            k.text(cx, y + 178f, value, 44f, pal.get("fg"), w = 700, anchor = "ls", maxW = 250f)
            k.text(cx, y + 222f, label, 21f, pal.get("dim"), w = 600, anchor = "ls", maxW = 250f)
            if (i > 0) k.line(cx - 26f, y + 124f, cx - 26f, y + 228f, pal.get("line"), 2f)
        }
    }

    override fun front(k: Kit, f: Frame, pal: Pal) {
        val scale = f.scale
        // The speed ring starts at 0 with no regen, while the main ring is given the fr of its
        // scale zero as its start.
        DParts.thinFront(k, SX, CY, R, f.anim.speed, 0f, regen = false, pal = pal)
        k.text(SX, CY - 10f, f.speedText, 150f, pal.get("fg"), w = 300)
        k.text(SX, CY + 86f, f.speedUnit, 28f, pal.get("dim"), w = 600)
        k.text(SX, CY + 124f, f.speed2, 19f, pal.get("mph"), w = 600)

        DParts.thinFront(k, TX, CY, R, f.anim.main,
            fr(scale.zero, scale.lo, scale.hi), scale.regen, pal)
        k.text(TX, CY - 10f, if (f.rpm) f.mainThousands else f.mainText,
            130f, pal.get("fg"), w = 300)
        if (!f.rpm) {
            k.text(TX, CY + 80f, "${f.t("u_kw")} · ${f.kwMode}", 24f, pal.get("dim"))
        }

        // Tiles fill a two-column grid, 448 across and 259 down: index 3 sits at x 1848, y 653,
        // leaving 16-pixel gaps between the 432 by 243 tiles.
        f.d.spec.small.forEachIndexed { i, g ->
            val x = 1400f + (i % 2) * 448f
            val y = 394f + (i / 2) * 259f
            bigTile(k, f, g, i, x, y, x + 432f, y + 243f, pal)
        }
        DParts.lamps(k, f, pal, 60f, 2280f, 930f, 1028f)
    }

    private fun bigTile(kit: Kit, frame: Frame, g: SmallGauge, i: Int,
                        x0: Float, y0: Float, x1: Float, y1: Float, pal: Pal) {
        kit.rrect(x0, y0, x1, y1, 26f, pal.get("tile"), pal.get("line"), 2f)
        kit.text(x0 + 32f, y0 + 48f, frame.label(g), 25f, pal.get("dim"),
            w = 600, anchor = "lm", maxW = x1 - x0 - 60f)
        val v = frame.small(g)
        kit.text(x0 + 32f, y0 + 158f, v, 80f, pal.get("fg"), w = 600, anchor = "ls")
        val vw = kit.tw(v, 80f, 600)
        // The unit follows the measured value width with a 14-pixel gap (46 - 32).
        kit.text(x0 + 46f + vw, y0 + 158f, frame.unit(g), 30f, pal.get("dim"), w = 600, anchor = "ls")

        val bx0 = x0 + 32f
        val bx1 = x1 - 32f
        val by = y1 - 42f
        kit.rrect(bx0, by - 5f, bx1, by + 5f, 5f, pal.get("faint"))
        // Zone marks sit 12 to 16 pixels below the bar centre, with their ends mapped through fr
        // onto the bar span.
        g.zones.forEach { z ->
            kit.rrect(bx0 + (bx1 - bx0) * fr(z.from, g.lo, g.hi), by + 12f,
                bx0 + (bx1 - bx0) * fr(z.to, g.lo, g.hi), by + 16f, 1f,
                pal.get(z.color.key))
        }
        // The fill is drawn only when the gauge has a value, its length the animated fraction of
        // the bar, green for good gauges and accent otherwise.
        if (frame.has(g)) {
            kit.rrect(bx0, by - 5f, bx0 + (bx1 - bx0) * frame.anim.small[i], by + 5f, 5f,
                pal.get(if (g.good) "green" else "accent"))
        }
    }
}
