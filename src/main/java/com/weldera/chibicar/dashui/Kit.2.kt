package com.weldera.chibicar.dashui

import kotlin.math.cos
import kotlin.math.sin

/* ─────────────────────────── helpers ─────────────────────────── */

/** Point at [deg]° on the circle of radius [r] around ([cx], [cy]). */
fun pt(cx: Float, cy: Float, r: Float, deg: Float): P {
    // Angles are in degrees from the +x axis toward +y, so pt(0, 0, 10, 90) is about (0, 10).
    val rad = Math.toRadians(deg.toDouble())
    return P((cx + r * cos(rad)).toFloat(), (cy + r * sin(rad)).toFloat())
}

// HUD band: 2340 wide, 1080 tall.
const val HUD_W = 2340f
const val HUD_H = 1080f
/** Aliases of the HUD size. */
const val W = HUD_W
const val H = HUD_H
const val CW = 970f
const val CH = 1040f
