/*
 * Paints a compact dashboard in two passes: back draws the static parts (gradient, logo, clock,
 * profile title, both dial faces with ticks and zones, the chip pill) and front draws live parts
 * (needles, readouts, small-gauge tiles, lamp icons). Both passes share the dial centre constants.
 */
package com.weldera.chibicar.dashui

import com.weldera.chibicar.dash.Pal
import com.weldera.chibicar.dash.SpeedScale

/** Compact — speed and main gauge side by side, small-gauge tiles, lamp icon row. */
object CompactPainter : StylePainter {
    private const val SX = 250f; private const val TX = 700f
    private const val CY = 345f; private const val R = 150f

    override fun back(k: Kit, f: Frame, pal: Pal) {
        k.vgrad(CW, CH, pal["bg0"], pal["bg1"])
        k.logo(70f, 52f, 20f, pal)
        k.text(920f, 52f, f.clock, 28f, pal["fg"], w = 700, anchor = "rm")
        // The title's right edge sits 20 px left of the clock text; for example, a clock 80 px
        // wide gives titleRight 820 and a maxW of 560.
        val titleRight = 920f - k.tw(f.clock, 28f, 700) - 20
        k.text(titleRight, 52f,
            f.d.profileTitle + (if (f.d.demo) " · " + f.t("demo_badge") else ""),
            22f, if (f.d.demo) pal["amber"] else pal["dim"], w = 600, anchor = "rm",
            maxW = titleRight - 260)

        val sc = f.scale
        // Speed dial: plain 0–220 scale, no zones.
        DParts.thinBack(k, SX, CY, R, SpeedScale.LO, SpeedScale.HI,
            (0..220 step 40).map { it.toDouble() to it.toString() },
            emptyList(), 18f, pal)
        DParts.thinBack(k, TX, CY, R, sc.lo, sc.hi, DParts.mainMajors(f), sc.zones, 18f, pal)
        if (f.rpm) k.text(TX, CY + 58f, f.t("u_rpm") + " × 1000", 19f, pal["dim"])

        k.rrect(370f, CY + 185f, 580f, CY + 227f, rad = 21f, outline = pal["line"], width = 2f)
        k.text(475f, CY + 206f, chip, 19f, pal["accent2"], w = 800)
    }

    /** Label shown in the pill between the two dials. */
    var chip: String = "COMFORT"

    override fun front(k: Kit, f: Frame, pal: Pal) {
        val sc = f.scale
        DParts.thinFront(k, SX, CY, R, f.anim.speed, 0f, false, pal)
        k.text(SX, CY - 10f, f.speedText, 96f, pal["fg"], w = 300)
        k.text(SX, CY + 58f, f.speedUnit, 22f, pal["dim"])

        // Passing the zero fraction starts the band at the scale's zero, so with regen on, values
        // below zero draw it green.
        DParts.thinFront(k, TX, CY, R, f.anim.main, fr(sc.zero, sc.lo, sc.hi), sc.regen, pal)
        // In rpm mode the readout shows thousands, matching the "× 1000" caption drawn in back.
        k.text(TX, CY - 10f, if (f.rpm) f.mainThousands else f.mainText, 84f, pal["fg"], w = 300)
        if (!f.rpm) k.text(TX, CY + 58f, f.t("u_kw") + " · " + f.kwMode, 19f, pal["dim"])

        val x0 = 50f; val gap = 16f; val tileW = 427f
        f.d.spec.small.forEachIndexed { i, g ->
            val cx = x0 + (i % 2) * (tileW + gap)
            // Tiles go two per row: i % 2 picks the column and i / 2 the row, so i = 3 lands at x
            // 493, y 756.
            val cy = 600f + (i / 2) * 156f
            DParts.tile(k, f, g, i, cx, cy, cx + tileW, cy + 140f, pal)
        }

        DParts.lampIcons(k, f, pal, 50f, 920f, 916f, 1016f)
    }
}
