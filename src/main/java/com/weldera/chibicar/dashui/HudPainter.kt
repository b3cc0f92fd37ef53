package com.weldera.chibicar.dashui

import com.weldera.chibicar.dash.LampKind
import com.weldera.chibicar.dash.LampState
import com.weldera.chibicar.dash.Pal

/**
 * HUD style: segmented main scale, large centered speed, engine and red warning lamps,
 * a compact gauge strip on the right and the OBD connection state at the bottom.
 */
object HudPainter : StylePainter {
    private val HUD_ORDER = listOf("COOLANT", "SOC", "BATT_TEMP", "VOLT12", "FUEL")

    override fun back(k: Kit, f: Frame, pal: Pal) {
        k.rect(0f, 0f, HUD_W, HUD_H, pal.get("bg"))
        // Scale labels above the segment bar
        val majors = f.scale.majors
        for (v in majors) {
            val t = fr(v, f.scale.lo, f.scale.hi)
            // Labels use the same 470 start and 1400 width as the segment bar, so they line up
            // with it.
            k.text(470f + t * 1400f, 264f, f.scale.label(v),
                if (f.rpm) 30f else 26f, pal.get("dim"), 800)
        }
        k.text(1170f, 800f, f.speedUnit, 52f, pal.get("dim"), 800)
    }

    override fun front(k: Kit, f: Frame, pal: Pal) {
        val sc = f.scale
        // Segmented main scale; segments between zero and the current value are lit
        val segs = 35
        // 1400 / 35 = 40 per segment. The 4 inset on each side leaves 32-wide bars.
        val segW = 1400f / segs
        val main = f.mainValue
        // The lit span runs from zero to the current value in either direction, so negative values
        // light below zero. Without a main value, zs 1 > ze -1 and nothing lights.
        val zs = if (f.hasMain) kotlin.math.min(sc.zero, main) else 1.0
        val ze = if (f.hasMain) kotlin.math.max(sc.zero, main) else -1.0
        for (i in 0 until segs) {
            // Each segment is tested at its midpoint, e.g. lo 0, hi 7000 → segment 0 at 100.
            val v = sc.lo + (sc.hi - sc.lo) * (i + 0.5) / segs
            val zc = sc.zone(v)?.color?.key
            val colr = if (zc == "red") pal.get("red")
            else if (zc == "amber" || (f.rpm && v >= 5000)) pal.get("warn") else pal.get("main")
            val sx = i * segW + 470f + 4f; val ex = (i + 1) * segW + 470f - 4f
            // The top edge falls from 191 (i = 0) to 170.6 (i = 34), so bars grow taller to the
            // right.
            val sy = 170f + (segs - i) * 0.6f
            if (zs <= v && v <= ze) k.glowRect(sx, sy, ex, 230f, 3f, colr)
            else k.rrect(sx, sy, ex, 230f, 3f, Pal.lerp(colr, pal.get("bg"), 0.82f))
        }
        k.text(1910f, 200f, f.mainText, 44f, pal.get("fg"), 800, "lm")
        k.text(1910f, 240f, f.mainUnit, 22f, pal.get("dim"), 700, "lm")
        k.text(1170f, 560f, f.speedText, 400f, pal.get("main"),
            800, glow = 40f, maxW = 900f)

        // Engine lamp with the fault code below it
        val eng = f.d.lamps.find { it.kind == LampKind.ENGINE }
        if (eng != null && eng.state != LampState.OFF) {
            val col = if (eng.state == LampState.RED) pal.get("red") else pal.get("warn")
            k.icon(LampKind.ENGINE, 330f, 520f, 120f, col, 8f, true)
            f.d.code?.let { k.text(330f, 640f, it, 48f, col, 800) }
            k.text(330f, 690f, "Check Engine", 26f, pal.get("warn_dim"), 700)
        }
        // Other red lamps in a row
        f.d.lamps.filter { it.state == LampState.RED && it.kind != LampKind.ENGINE && it.kind != LampKind.OBD }
            .forEachIndexed { i, l ->
                k.icon(l.kind, 250f + i * 160, 810f, 80f,
                    pal.get("red"), 6f, true)
            }

        // Gauge strip on the right: first three small gauges in HUD_ORDER
        f.d.spec.small.take(3).sortedBy { HUD_ORDER.indexOf(it.sig.name) }.forEachIndexed { i, g ->
            val sy = 440f + i * 120
            k.text(1780f, sy, f.label(g), 28f, pal.get("dim"), 700, "lm",
                maxW = 190f)
            k.text(2180f, sy, "${f.small(g)} ${f.unit(g)}", 52f, pal.get("fg"), 800,
                "rm", maxW = 220f)
        }

        // OBD connection state
        val obdOk = f.d.connected
        val obdLabel = f.t(if (obdOk) "lamp_obd_short_ok" else "lamp_obd_off")
        // The dot sits 24 left of the centered label's left edge.
        k.circle(1170 - k.tw(obdLabel, 28f, 700) / 2 - 24, 920f, 10f,
            pal.get(if (obdOk) "main" else "red"))
        k.text(1170f, 920f, obdLabel, 28f, pal.get("dim"), 700)
    }
}
