package com.weldera.chibicar.dashui

import com.weldera.chibicar.dash.DashStyle
import com.weldera.chibicar.dash.DriveColumn
import com.weldera.chibicar.dash.DriveRect
import com.weldera.chibicar.dash.Lamp
import com.weldera.chibicar.dash.LampState
import com.weldera.chibicar.dash.Pal
import com.weldera.chibicar.dash.SmallGauge
import kotlin.math.max
import kotlin.math.min

/**
 * Lays a style's dash out as a drive column.
 *
 * The style's speed face, and its main face (or a ruler when the style has
 * none), are cut out of the style's own painter and fitted into the column's
 * rects. Small gauges and lamps are drawn as tiles styled to match.
 */
class DriveColumnPainter(
    private val style: DashStyle,
) : StylePainter {

    // the style's own painter; its faces are cut out and drawn into the column
    private val painter: StylePainter = painterFor(style)

    // where each face is cut from, in the style's own coordinates
    private val cut = cuts.getValue(style)

    private fun geometry(f: Frame): DriveColumn {
        // The layout gets width/height ratios, not sizes. Style A's speed cut is 760/760 = 1.
        return DriveColumn(
            f.vh,
            f.d.spec.small.size,
            f.d.spec.lamps.size,
            cut.speed.w / cut.speed.h,
            cut.main?.let { it.w / it.h } ?: RULER_ASPECT,
            cut.share,
        )
    }

    /**
     * Draw [draw]'s content — authored inside [src] — fitted into [dst]. Aspect
     * preserved and centred, clipped to [src].
     */
    private fun Kit.part(src: DriveRect, dst: DriveRect, draw: () -> Unit) {
        // Scale so the whole of src fits dst without stretching. For example, a 760×760 src into a
        // 400×600 dst gives s ≈ 0.526: the width is filled and there is (600 − 400) / 2 = 100 px
        // of space above and below.
        val s = min(dst.w / src.w, dst.h / src.h)
        cv.save()
        cv.translate(dst.x0 + (dst.w - src.w * s) / 2, dst.y0 + (dst.h - src.h * s) / 2)
        cv.scale(s, s)
        // The clip is set after the scale, so it is in src units. The final translate then maps
        // src.x0/src.y0 to the clip's origin. Moving the clip after that translate would clip the
        // wrong region.
        cv.clipRect(0f, 0f, src.w, src.h)
        cv.translate(-src.x0, -src.y0)
        draw()
        cv.restore()
    }

    // style A's small dial [i], as a square around its centre on the face
    private fun dialA(i: Int): DriveRect {
        val c = StyleA.smallCentre(i)
        // A 220×220 square around the dial centre, in style A face coordinates.
        return DriveRect(c.x - 110, c.y - 110, c.x + 110, c.y + 110)
    }

    // where a style A tile shows its dial: a square at the tile's left, centred vertically
    private fun dialSpot(g: DriveRect): DriveRect {
        // The dial side is limited by the tile height less 16 and by 48% of its width. For
        // example, a 400×180 tile gives min(164, 192) = 164.
        val side = min(g.h - 16, g.w * 0.48f)
        val top = (g.y0 + g.y1 - side) / 2
        return DriveRect(g.x0 + 10, top, g.x0 + 10 + side, side + top)
    }

    override fun back(k: Kit, f: Frame, pal: Pal) {
        val g = geometry(f)

        k.demoBadge(f, pal, 540f, 40f)

        k.part(cut.speed, g.speed) { painter.back(k, f, pal) }
        cut.main?.let { c -> k.part(c, g.main) { painter.back(k, f, pal) } }
            ?: rulerBack(k, f, pal, g.main)

        // The tile rects are built from spec.small.size, so index i matches a gauge.
        f.d.spec.small.forEachIndexed { i, gg -> tileBack(k, f, pal, gg, i, g.tiles[i]) }
        // lamps have nothing behind them; they're drawn in front()
    }

    override fun front(k: Kit, f: Frame, pal: Pal) {
        val g = geometry(f)

        k.part(cut.speed, g.speed) { painter.front(k, f, pal) }
        cut.main?.let { c -> k.part(c, g.main) { painter.front(k, f, pal) } }
            ?: rulerFront(k, f, pal, g.main)

        f.d.spec.small.forEachIndexed { i, gg -> tileFront(k, f, pal, gg, i, g.tiles[i]) }
        // lamps go last, over the tiles
        f.d.lamps.forEachIndexed { i, l -> lamp(k, f, pal, l, g.lampRects[i]) }
    }

    // ==================== the ruler — drawn where a style has no main face

    private fun rulerY(g: DriveRect) = g.y0 + g.h * 0.36f
    /**
     * The ruler is inset 40 on each side. For example, with x0 0 and w 880, a fraction of 0.5
     * lands at 40 + 400 = 440.
     */
    private fun rulerX(g: DriveRect, f: Float) = g.x0 + 40 + (g.w - 80) * f

    private fun rulerBack(kit: Kit, f: Frame, pal: Pal, g: DriveRect) {
        val s = f.scale
        val y = rulerY(g)
        fun tx(v: Double) = rulerX(g, fr(v, s.lo, s.hi))
        kit.line(tx(s.lo), y, tx(s.hi), y, pal.get("faint"), 3f)
        s.zones.forEach { z ->
            if (z.color.key == "amber") return@forEach
            kit.line(tx(z.from), y, tx(z.to), y, pal.get(z.color.key), 8f)
        }
        s.majors.forEach { v ->
            kit.line(tx(v), y - 22, tx(v), y, pal.get("dim"), 3f)
            kit.text(
                tx(v), y - 52, s.label(v), if (f.rpm) 38f else 30f,
                when {
                    // The rpm top label is red. Otherwise labels are dim at or above zero and
                    // green below it.
                    f.rpm && v >= s.hi -> pal.get("red")
                    v >= s.zero -> pal.get("dim")
                    else -> pal.get("green")
                },
                600,
            )
        }
    }

    private fun rulerFront(kit: Kit, f: Frame, pal: Pal, g: DriveRect) {
        val s = f.scale
        val y = rulerY(g)
        fun tx(v: Double) = rulerX(g, fr(v, s.lo, s.hi))

        if (f.hasMain) {
            // f.anim.main goes straight to rulerX as the fraction along the ruler, not through the
            // scale.
            val ox = rulerX(g, f.anim.main)
            // min/max let the bar run from zero to the needle on either side of zero. It turns
            // green when the value is below zero.
            kit.line(min(tx(s.zero), ox), y, max(tx(s.zero), ox), y,
                if (f.mainValue < s.zero) pal.get("green") else pal.get("fg"), 9f)
            kit.poly(
                P(ox, y + 8), P(ox - 15, y + 34), P(ox + 15, y + 34),
                color = pal.get("accent"),
            )
            kit.line(ox, y - 28, ox, y + 10, pal.get("accent"), 5f)
        }

        // rpm shows its unit alone; otherwise the kW mode follows the unit
        val unit = if (f.rpm) f.mainUnit else "${f.mainUnit} · ${f.kwMode}"
        val num = 92f
        val numW = kit.tw(f.mainText, num, 300) + 18
        val unitW = kit.tw(unit, 34f, 600)
        // Value and unit are centred as one group. numW already includes the 18px gap before the
        // unit.
        val x0 = (g.x0 + g.x1 - numW - unitW) / 2
        // value + unit sit below the ruler
        val by = y + min(150f, g.h * 0.60f)
        kit.text(x0, by, f.mainText, num, pal.get("fg"), 300, "ls")
        kit.text(x0 + numW, by, unit, 34f, pal.get("dim"), 600, "ls")
    }

    // ==================== small gauge tiles
    //
    // style A cuts each tile's dial out of its own face; the other styles draw
    // their own bar under the value.

    private fun slant(g: DriveRect, sl: Float = 20f) = arrayOf(
        P(g.x0 + sl, g.y0), P(g.x1, g.y0),
        P(g.x1 - sl, g.y1), P(g.x0, g.y1),
    )

    // where a tile's text and bar start, per style
    private fun textX(g: DriveRect): Float = g.x0 + when (style) {
        // Style A text starts 30 past the dial's width. The dial begins at x0 + 10, which leaves a
        // 20px gap after it.
        DashStyle.A -> dialSpot(g).w + 30
        DashStyle.V -> 8f
        DashStyle.D_SPORT -> 48f
        else -> 34f
    }

    // right end of a tile's bar, per style
    private fun barX1(g: DriveRect): Float = g.x1 - when (style) {
        DashStyle.V -> 8f
        DashStyle.D_SPORT -> 44f
        else -> 32f
    }

    // plate and label; style A adds its dial, B, D and V their bar track and zones
    private fun tileBack(kit: Kit, f: Frame, pal: Pal, gg: SmallGauge, i: Int, g: DriveRect) {
        when (style) {
            DashStyle.A -> kit.rrect(g.x0, g.y0, g.x1, g.y1, 22f, pal.get("panel"), pal.get("bez_d"), 2f)
            DashStyle.V -> {}   // V tiles have no plate
            DashStyle.D_SPORT -> kit.poly(*slant(g), color = pal.get("tile"), outline = pal.get("line"), width = 2f)
            DashStyle.B -> kit.rrect(g.x0, g.y0, g.x1, g.y1, 22f, pal.get("panel"), pal.get("line"), 2f)
            DashStyle.G -> {
                kit.rrect(g.x0, g.y0, g.x1, g.y1, 10f, pal.get("panel"))
                kit.rrect(g.x0, g.y0, g.x0 + 10, g.y1, 4f, pal.get("accent"))   // accent strip on the left edge
            }
            DashStyle.D -> kit.rrect(g.x0, g.y0, g.x1, g.y1, 26f, pal.get("tile"), pal.get("line"), 2f)
        }

        // Upper-case labels use weight 800; mixed-case ones use 600.
        val upper = style != DashStyle.V && style != DashStyle.D   // V and D keep mixed case
        val x = textX(g)
        kit.text(x, g.y0 + 42, f.label(gg).let { if (upper) it.uppercase() else it }, 32f,
            pal.get("dim"), if (upper) 800 else 600, "lm", maxW = g.x1 - x - 24)

        // Style A tiles show the cut-out dial in place of a bar, so they stop here.
        if (style == DashStyle.A) {
            val cut = dialA(i)
            val spot = dialSpot(g)
            kit.part(cut, spot) { painter.back(kit, f, pal) }
            return
        }

        val right = barX1(g)
        val by = g.y1 - 36
        if (style == DashStyle.B || style == DashStyle.D)
            kit.rrect(x, by - 8, right, by + 8, 8f, pal.get(if (style == DashStyle.B) "track" else "faint"))
        if (style == DashStyle.V) kit.line(x, by, right, by, pal.get("faint"), 3f)

        // zone bands under the bar
        if (style == DashStyle.B || style == DashStyle.D || style == DashStyle.V)
            gg.zones.forEach { z ->
                kit.rrect(
                    x + (right - x) * fr(z.from, gg.lo, gg.hi), by + 14,
                    x + (right - x) * fr(z.to, gg.lo, gg.hi), by + 19,
                    2f, pal.get(z.color.key),
                )
            }
    }

    private fun tileFront(kit: Kit, f: Frame, pal: Pal, gg: SmallGauge, i: Int, g: DriveRect) {
        val x = textX(g)
        val v = f.small(gg)
        val w = if (style == DashStyle.V) 300 else if (style == DashStyle.D) 600 else 800
        val avail = g.x1 - x - 24
        // the value shrinks so value + unit fit the tile
        val size = min(82f, (avail - 12 - kit.tw(f.unit(gg), 34f, 600)) * 82f / kit.tw(v, 82f, w).coerceAtLeast(1f))
        // Style A values sit lower in the tile than the others.
        val ly = (g.y0 + g.y1) / 2 + if (style == DashStyle.A) 62 else 32
        kit.text(x, ly, v, size, pal.get("fg"), w, "ls", if (style == DashStyle.D_SPORT) 0.18f else 0f)
        kit.text(x + kit.tw(v, size, w) + 12, ly, f.unit(gg), 34f, pal.get("dim"), 600, "ls")

        if (style == DashStyle.A) {
            val cut = dialA(i)
            val spot = dialSpot(g)
            kit.part(cut, spot) { painter.front(kit, f, pal) }
            return
        }

        val right = barX1(g)
        val by = g.y1 - 36
        val full = right - x
        // The animated fraction sets how much of the bar from x to right is filled.
        val end = x + f.anim.small[i] * full
        when (style) {
            DashStyle.V -> if (f.has(gg)) {
                // a line to the value, a dot at its end
                kit.line(x, by, end, by, pal.get("fg"), 5f)
                kit.circle(end, by, 9f, pal.get("accent"))
            }
            DashStyle.B -> if (f.has(gg)) {
                kit.hgrad(
                    x, by - 8, end, by + 8,
                    pal.get(if (gg.good) "green_dim" else "accent2"),
                    pal.get(if (gg.good) "green" else "accent"), 8f,
                )
                kit.rrect(end - 3, by - 14, end + 3, by + 14, 3f, pal.get("fg"))
            }
            DashStyle.D -> if (f.has(gg))
                kit.rrect(x, by - 8, end, by + 8, 8f, if (gg.good) pal.get("green") else pal.get("accent"))
            else -> {
                val n = if (style == DashStyle.G) 20 else 16
                val cell = full / n
                for (c in 0 until n) {
                    // Each cell is tested at its midpoint. With lo 0, hi 100 and 20 cells, cell 0
                    // is tested at 2.5. The cell is lit only once the value reaches that midpoint.
                    val v0 = gg.lo + (gg.hi - gg.lo) * (c + 0.5) / n
                    // Zone bounds are inclusive at both ends, so a midpoint on a shared edge takes
                    // the first zone listed.
                    val zone = gg.zones.find { v0 <= it.to && it.from <= v0 }
                    val on = f.has(gg) && v0 <= f.value(gg, i)
                    val cx = x + c * cell
                    if (style == DashStyle.G) {
                        // solid cells, coloured by zone, dimmed past the value
                        val col = (zone?.let { pal.get(it.color.key) } ?: pal.get("accent"))
                            .let { if (on) it else Pal.lerp(it, pal.get("bg"), 0.80f) }
                        kit.rrect(cx + 2, by - 12, cx + cell - 2, by + 12, 3f, col)
                    } else {
                        // a slanted bar, lit to the value, ghosted past it
                        val col = (zone?.let { pal.get(it.color.key) } ?: if (gg.good) pal.get("green") else pal.get("fg"))
                            .let { if (on) it else Pal.lerp(it, pal.get("bg1"), 0.82f) }
                        kit.poly(
                            P(cx + 7, by - 10), P(cx + cell - 3, by - 10),
                            P(cx + cell - 10, by + 10), P(cx, by + 10),
                            color = col,
                        )
                    }
                }
            }
        }
    }

    // ==================== lamps

    private fun lamp(kit: Kit, f: Frame, pal: Pal, l: Lamp, g: DriveRect) {
        val col = f.lampColor(l, pal)
        val lit = l.state != LampState.OFF
        // amber and red lamps fill their plate in D_SPORT and G, with black ink on top
        val warm = l.state == LampState.AMBER || l.state == LampState.RED
        // These are vars so the warm fills in D_SPORT and G can switch the ink to black.
        var ink = if (lit) col else pal.get("off")
        var label = if (lit) col else pal.get("dim")

        when (style) {
            DashStyle.A -> kit.rrect(g.x0, g.y0, g.x1, g.y1, 22f, pal.get("panel"),
                if (lit) col else pal.get("bez_d"), 2f)
            DashStyle.V -> {}
            DashStyle.D_SPORT -> if (warm) {
                kit.poly(*slant(g), color = Pal.lerp(col, pal.get("bg1"), 0.15f))
                ink = BLACK
                label = BLACK
            } else {
                kit.poly(*slant(g), color = pal.get("tile"), outline = if (lit) col else pal.get("line"), width = 2f)
            }
            DashStyle.B -> kit.rrect(g.x0, g.y0, g.x1, g.y1, 52f, pal.get("panel"), if (lit) col else pal.get("line"), 2f)
            DashStyle.G -> if (warm) {
                kit.rrect(g.x0, g.y0, g.x1, g.y1, 10f, col)
                ink = BLACK
                label = BLACK
            } else {
                kit.rrect(g.x0, g.y0, g.x1, g.y1, 10f, pal.get("panel"), if (lit) col else pal.get("off"), 3f)
            }
            DashStyle.D -> {
                kit.rrect(g.x0, g.y0, g.x1, g.y1, 20f, pal.get("tile"), pal.get("line"), 2f)
                if (lit) kit.rrect(g.x0 + 18, g.y1 - 10, g.x1 - 18, g.y1 - 5, 2f, col)
            }
        }

        // icon + label centred as a group; the label never runs past the tile
        val cy = (g.y0 + g.y1) / 2
        val name = f.lamp(l)
        // The label width is capped at the same maxW the text is clipped to, so the group centring
        // matches what is drawn.
        val lw = (g.w - 140).let { avail -> kit.tw(name, 34f, 700).coerceAtMost(avail) }
        val isz = 76f
        // The icon takes 76px in front of the label and is centred 28px into that space.
        val x0 = (g.x0 + g.x1 - lw - isz) / 2   // centre the group, not the label
        kit.icon(l.kind, x0 + 28, cy, 54f, ink, 4.5f)
        kit.text(x0 + isz, cy, name, 34f, label, 700, "lm", maxW = g.w - 140)
    }

    /**
     * share is passed through to the column layout unchanged.
     */
    private class Cut(val speed: DriveRect, val main: DriveRect?, val share: Float)

    companion object {
        // ink on a filled warm lamp plate
        private const val BLACK = 0xff000000.toInt()

        // width / height of the ruler area, for styles without a main face
        private const val RULER_ASPECT = 4.2f

        // a square of half-side [r] around ([cx], [cy])
        private fun around(cx: Float, cy: Float, r: Float) = DriveRect(cx - r, cy - r, cx + r, cy + r)

        // per style: the speed face's cut, the main face's cut (none: a ruler),
        // and the share handed to the column layout
        private val cuts = mapOf(
            DashStyle.A to Cut(around(1780f, 500f, 380f), around(560f, 500f, 380f), 0.54f),
            DashStyle.B to Cut(around(1890f, 505f, 366f), around(450f, 505f, 366f), 0.55f),
            DashStyle.V to Cut(DriveRect(815f, 256f, 1525f, 838f), null, 0.77f),
            DashStyle.G to Cut(around(1370f, 505f, 310f), around(600f, 505f, 400f), 0.52f),
            DashStyle.D to Cut(DriveRect(77f, 172f, 704f, 776f), DriveRect(706f, 172f, 1372f, 776f), 0.54f),
            DashStyle.D_SPORT to Cut(DriveRect(60f, 140f, 745f, 510f), DriveRect(780f, 136f, 1560f, 870f), 0.40f),
        )
    }
}
