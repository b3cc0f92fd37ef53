/*
 * Draws dashboard graphics onto an Android Canvas that the caller must assign to cv before any
 * drawing call. The primitives share one fill paint, one stroke paint, one path and one rect, so
 * they set their colour and clear or set a shader themselves rather than relying on earlier calls.
 * Text goes through a cache holding one paint per font weight. The glow variants draw the three
 * GLOW passes, widest and faintest first, under the solid shape. Needles, the logo and the lamp
 * icons are built from these primitives, with P and pt supplying the geometry.
 */
package com.weldera.chibicar.dashui

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import com.weldera.chibicar.dash.LampKind
import com.weldera.chibicar.dash.Pal
import kotlin.math.abs
import kotlin.math.sin
import kotlin.math.cos

/**
 * Immediate-mode 2D drawing helpers over an android.graphics.Canvas.
 */
class Kit(private val face: Typeface?) {

    lateinit var cv: Canvas

    /**
     * Reused by every filled shape; gradient users set it back to a null shader after drawing so
     * later solid fills are not tinted.
     */
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    /**
     * Rewound and refilled by build for each polygon, so a path is only valid until the next poly
     * call.
     */
    private val path = Path()
    private val rect = RectF()
    private val textPaints = HashMap<Int, Paint>()

    /**
     * Caches one paint per weight because variation settings are per paint; size, colour, skew and
     * shadow are set again by each caller.
     */
    private fun textPaint(w: Int): Paint = textPaints.getOrPut(w) {
        Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
            typeface = face
            // Font-variation failures are swallowed, so that weight falls back to the typeface's
            // own weight; with no face the setting is skipped.
            if (face != null) runCatching { fontVariationSettings = "'wght' $w" }
        }
    }

    fun tw(t: String, size: Float, w: Int = 600): Float =
        textPaint(w).apply { textSize = size }.measureText(t)

    fun text(
        x: Float, y: Float, t: String, size: Float, color: Int, w: Int = 600,
        anchor: String = "mm", shear: Float = 0f, glow: Float = 0f,
        maxW: Float = 0f,
    ) {
        val p = textPaint(w)
        p.textSize = size
        // Negated so a positive shear slants the glyphs rightwards like italics; reset after
        // drawing because the cached paint is shared by weight.
        p.textSkewX = -shear
        var w0 = p.measureText(t)
        // maxW caps the rendered width by scaling the glyphs down.
        if (maxW > 0f && w0 > maxW) {
            // Shrinks proportionally: text measuring 400 with maxW 300 is redrawn at 0.75 × size,
            // and the width is re-measured for anchoring.
            p.textSize = size * (maxW / w0)
            w0 = p.measureText(t)
        }
        var xx = x
        var yy = y
        // The first anchor character picks the horizontal edge: 'l' left, 'r' right, anything else
        // centred; e.g. width 100 at x=500 with 'r' starts at 400.
        when (anchor[0]) {
            'l' -> {}
            'r' -> xx -= w0
            else -> xx -= w0 / 2
        }
        val fm = p.fontMetrics
        if (anchor[1] != 's') { // not baseline-anchored → vertical centre of the em box
            // Ascent is negative, so with ascent -30 and descent 8 the baseline moves down by 11,
            // putting the em box's middle on y.
            yy -= (fm.ascent + fm.descent) / 2
        }
        p.color = color
        // The shadow must be cleared when glow is zero, otherwise a glow from an earlier call
        // would stay on the cached paint.
        if (glow > 0f) p.setShadowLayer(glow, 0f, 0f, Pal.alpha(color, 0.75f)) else p.clearShadowLayer()
        cv.drawText(t, xx, yy, p)
        p.textSkewX = 0f
    }

    fun line(a: P, b: P, color: Int, width: Float = 2f, round: Boolean = false) {
        stroke.color = color; stroke.strokeWidth = width; stroke.shader = null
        stroke.strokeCap = if (round) Paint.Cap.ROUND else Paint.Cap.BUTT
        cv.drawLine(a.x, a.y, b.x, b.y, stroke)
    }

    fun line(x0: Float, y0: Float, x1: Float, y1: Float, color: Int, width: Float = 2f) =
        line(P(x0, y0), P(x1, y1), color, width)

    /** Glow-pass variant of [line] (see [glowRect]). */
    fun glowLine(a: P, b: P, color: Int, width: Float) {
        // Halos use round caps and widths of width+22, +14 and +7 before the plain line is drawn
        // on top.
        for ((expand, alpha) in GLOW) line(a, b, Pal.alpha(color, alpha), width + expand, true)
        line(a, b, color, width)
    }

    fun circle(cx: Float, cy: Float, r: Float, color: Int) {
        fill.color = color; fill.shader = null; cv.drawCircle(cx, cy, r, fill)
    }

    fun ring(cx: Float, cy: Float, r: Float, color: Int, width: Float) {
        stroke.color = color; stroke.strokeWidth = width; stroke.shader = null
        // Insetting by half the stroke keeps the outer edge at r: r=50, width 10 strokes radius
        // 45, covering 40 to 50.
        cv.drawCircle(cx, cy, r - width / 2, stroke)
    }

    fun radial(cx: Float, cy: Float, r: Float, colors: IntArray, stops: FloatArray) {
        // Paint alpha multiplies the shader, so colour is set to opaque black to let the gradient
        // colours show unchanged.
        fill.shader = RadialGradient(cx, cy, r, colors, stops, Shader.TileMode.CLAMP)
        fill.color = Color.BLACK
        cv.drawCircle(cx, cy, r, fill)
        fill.shader = null
    }

    fun pool(cx: Float, cy: Float, rx: Float, ry: Float, color: Int, alpha: Float) {
        cv.save()
        cv.translate(cx, cy)
        // The y-scale squashes the circular gradient into an ellipse: rx=200, ry=50 scales y by
        // 0.25; save and restore undo the transform.
        cv.scale(1f, ry / rx)
        radial(0f, 0f, rx, intArrayOf(
            Pal.alpha(color, alpha), Pal.alpha(color, alpha * 0.5f), Pal.alpha(color, 0f),
        ), floatArrayOf(0f, 0.5f, 1f))
        cv.restore()
    }

    fun arc(cx: Float, cy: Float, r: Float, a0: Float, a1: Float, color: Int, width: Float) {
        // Angles are degrees clockwise from the positive x axis; an empty or reversed span draws
        // nothing.
        if (a1 <= a0) return
        stroke.color = color; stroke.strokeWidth = width; stroke.shader = null
        stroke.strokeCap = Paint.Cap.BUTT
        rect.set(cx - r, cy - r, cx + r, cy + r)
        cv.drawArc(rect, a0, a1 - a0, false, stroke)
    }

    fun pie(cx: Float, cy: Float, r: Float, a0: Float, a1: Float, color: Int) {
        fill.color = color
        rect.set(cx - r, cy - r, cx + r, cy + r)
        cv.drawArc(rect, a0, a1 - a0, true, fill)
    }

    fun rrect(
        x0: Float, y0: Float, x1: Float, y1: Float, rad: Float,
        color: Int? = null, outline: Int? = null, width: Float = 1f,
    ) {
        if (x1 <= x0 || y1 <= y0) return
        if (color != null) {
            fill.color = color; fill.shader = null
            rect.set(x0, y0, x1, y1); cv.drawRoundRect(rect, rad, rad, fill)
        }
        if (outline != null) {
            stroke.color = outline; stroke.strokeWidth = width; stroke.shader = null
            // The outline is inset by half its width so it stays inside the box: x 0..100 with
            // width 4 strokes 2..98, radius reduced to match.
            rect.set(x0 + width / 2, y0 + width / 2, x1 - width / 2, y1 - width / 2)
            cv.drawRoundRect(rect, rad - width / 2, rad - width / 2, stroke)
        }
    }

    /** Filled rounded rect with glow halos around it. */
    fun glowRect(x0: Float, y0: Float, x1: Float, y1: Float, rad: Float, color: Int) {
        for ((expand, alpha) in GLOW) {
            // Each side grows by half the pass's growth, so halos extend 11, 7 and 3.5 px beyond
            // the box.
            val e = expand / 2
            rrect(x0 - e, y0 - e, x1 + e, y1 + e, rad + e, Pal.alpha(color, alpha))
        }
        rrect(x0, y0, x1, y1, rad, color)
    }

    /** Fill-only horizontal gradient; spans narrower than 1px paint nothing. */
    fun hgrad(x0: Float, y0: Float, x1: Float, y1: Float, c0: Int, c1: Int, rad: Float) {
        if (x1 - x0 < 1f) return
        // The gradient varies only along x and clamps beyond x0 and x1, so y0 and y1 bound just
        // the rounded rect.
        fill.shader = LinearGradient(x0, 0f, x1, 0f, c0, c1, Shader.TileMode.CLAMP)
        fill.color = Color.BLACK
        rect.set(x0, y0, x1, y1)
        cv.drawRoundRect(rect, rad, rad, fill)
        fill.shader = null
    }

    fun vgrad(w: Float, h: Float, c0: Int, c1: Int) {
        // Fills the area from (0,0) to (w,h) with c0 at the top fading to c1 at the bottom.
        fill.shader = LinearGradient(0f, 0f, 0f, h, c0, c1, Shader.TileMode.CLAMP)
        fill.color = Color.BLACK
        cv.drawRect(0f, 0f, w, h, fill)
        fill.shader = null
    }

    fun rect(x0: Float, y0: Float, x1: Float, y1: Float, color: Int) {
        fill.color = color; fill.shader = null
        cv.drawRect(x0, y0, x1, y1, fill)
    }

    private fun build(pts: Array<P>, close: Boolean = true) {
        path.rewind()
        // Needs at least one point; an empty array throws here.
        path.moveTo(pts[0].x, pts[0].y)
        for (i in 1 until pts.size) path.lineTo(pts[i].x, pts[i].y)
        if (close) path.close()
    }

    fun poly(
        pts: Array<P>, color: Int? = null, outline: Int? = null, width: Float = 1f,
        shaderX: IntArray? = null, x0: Float = 0f, x1: Float = 0f,
    ) {
        build(pts)
        // A two-colour horizontal gradient from shaderX[0] at x0 to shaderX[1] at x1 takes
        // precedence over color; the outline is drawn afterwards, on top.
        if (shaderX != null) {
            fill.shader = LinearGradient(x0, 0f, x1, 0f, shaderX[0], shaderX[1], Shader.TileMode.CLAMP)
            fill.color = Color.BLACK
            cv.drawPath(path, fill)
            fill.shader = null
        } else if (color != null) {
            fill.color = color; fill.shader = null; cv.drawPath(path, fill)
        }
        if (outline != null) {
            stroke.color = outline; stroke.strokeWidth = width
            stroke.strokeJoin = Paint.Join.ROUND; stroke.shader = null
            cv.drawPath(path, stroke)
        }
    }

    /** Same as the array form, points given one by one. */
    @JvmName("polyOf")
    fun poly(vararg pts: P, color: Int? = null, outline: Int? = null, width: Float = 1f, shaderX: IntArray? = null, x0: Float = 0f, x1: Float = 0f) =
        poly(arrayOf(*pts), color, outline, width, shaderX, x0, x1)

    fun glowPoly(pts: Array<P>, color: Int) {
        // Halos are outlines of width expand, so they reach expand/2 beyond each edge, matching
        // glowRect.
        for ((expand, alpha) in GLOW) poly(pts.copyOf(), outline = Pal.alpha(color, alpha), width = expand)
        poly(pts.copyOf(), color = color)
    }

    /** Arrow needle with a tail behind the pivot; tipw offsets the tip corners sideways. */
    fun needle(
        cx: Float, cy: Float, a: Float, length: Float, tail: Float, bw: Float, color: Int,
        tipw: Float = 2f,
    ) {
        // Example with pivot (0,0), a=0, length 100, tail 20, bw 10, tipw 2: tip (100,0), tail
        // point (-20,0), pivot corners (0,-5) and (0,5).
        val tip = pt(cx, cy, length, a)
        val pr = pt(cx, cy, -tail, a)
        val nl = pt(cx, cy, bw / 2, a - 90f)
        val nr = pt(cx, cy, bw / 2, a + 90f)
        // Traced in order, the corners are tail (-20,-3.5), pivot (0,-5), tip (100,-2), tip
        // (100,2), pivot (0,5), tail (-20,3.5), so the body is widest at the pivot.
        val pts = arrayOf(
            pt(pr.x, pr.y, bw * 0.35f, a - 90f),
            nl,
            pt(tip.x, tip.y, tipw, a - 90f),
            pt(tip.x, tip.y, tipw, a + 90f),
            nr,
            pt(pr.x, pr.y, bw * 0.35f, a + 90f),
        )
        glowPoly(pts, color)
    }

    fun logo(x: Float, y: Float, r: Float, pal: Pal, text: Boolean = true, size: Float = 26f) {
        // The mark is laid out on a radius-32 grid and scaled by k, so r=64 doubles every offset.
        val k = r / 32f
        circle(x, y, r, pal.get("logo_body"))
        pie(x, y, r, 0f, 90f, pal.get("logo_wing"))
        poly(arrayOf(P(x + 32 * k, y - 16 * k), P(x + 48 * k, y - 8 * k), P(x + 32 * k, y)), color = pal.get("logo_wing"))
        circle(x + 14 * k, y - 12 * k, 4 * k, pal.get("logo_eye"))
        if (text) {
            val tx = x + 56 * k
            text(tx, y, "Orbi", size, pal.get("logo_text"), 800, "lm")
            // The second word starts where the first, measured at the same size and weight, ends.
            text(tx + tw("Orbi", size, 800), y, "Tek", size, pal.get("logo_wing"), 800, "lm")
        }
    }

    /** Stroke icons for the dashboard lamps. */
    fun icon(kind: LampKind, cx: Float, cy: Float, s: Float, col: Int, w: Float = 3f, glow: Boolean = false) {
        // The glow passes recurse with glow left false, so recursion is one level deep, each pass
        // drawing wider, fainter strokes beneath.
        if (glow) for ((expand, alpha) in GLOW) icon(kind, cx, cy, s, Pal.alpha(col, alpha), w + expand)
        when (kind) {
            LampKind.ENGINE -> {
                val f = s / 24f
                // ENGINE spans x 2..23 and y 3..15 on its 24-unit grid, so subtracting (12.5, 9) ×
                // f centres it on (cx, cy).
                val ox = cx - 12.5f * f
                val oy = cy - 9 * f
                val pts = Array(ENGINE.size) { i -> P(ENGINE[i].x * f + ox, oy + ENGINE[i].y * f) }
                poly(pts, outline = col, width = w)
                line(ox + 9 * f, oy + f, ox + 13 * f, oy + f, col, w)
                line(ox + 11 * f, oy + f, ox + 11 * f, oy + 3 * f, col, w)
            }
            LampKind.BATTERY -> {
                val hh = 0.62f * s / 2
                // The body spans 0.62 × s plus 3 px margins, and the terminals are 6 px tall above
                // it; s=40 gives a body from cy-9.4 to cy+15.4.
                val y1 = cy - hh + 3; val y0 = cy - hh - 3
                rrect(cx - s / 2, y1, cx + s / 2, cy + hh + 3, 3f, outline = col, width = w)
                rect(cx - s * 0.36f, y0, cx - s * 0.16f, y1, col)
                rect(cx + s * 0.16f, y0, cx + s * 0.36f, y1, col)
                // A bar on each side, plus a vertical stroke on the right only, draws minus and
                // plus signs.
                line(cx - s * 0.34f, cy + 3f, cx - s * 0.18f, cy + 3f, col, w)
                line(cx + s * 0.18f, cy + 3f, cx + s * 0.34f, cy + 3f, col, w)
                line(cx + s * 0.26f, cy - s * 0.15f, cx + s * 0.26f, cy + s * 0.32f, col, w)
            }
            LampKind.TEMP -> {
                rrect(cx - s * 0.1f, cy - 0.55f * s, cx + s * 0.1f, cy + s * 0.15f, s * 0.1f, outline = col, width = w)
                circle(cx, cy + s * 0.22f, s * 0.16f, col)
                for (i in 1..2) {
                    // Tick marks sit 0.17 × s apart, at cy-0.33s and cy-0.16s.
                    val y = cy - s * 0.5f + i * s * 0.17f
                    line(cx + 0.14f * s, y, cx + s * 0.32f, y, col, w)
                }
                // wave: two peaks under the bulb
                val by = cy + 0.48f * s
                val half = s * 0.5f
                val quarter = s * 0.25f
                val left = cx - quarter
                val peakY = by - s * 0.12f
                // Four segments zigzag from cx-0.5s to cx+0.5s, peaking 0.12 × s above the
                // baseline at cx∓0.25s.
                line(cx - half, by, left, peakY, col, w)
                line(left, peakY, cx, by, col, w)
                val right = quarter + cx
                line(cx, by, right, peakY, col, w)
                line(right, peakY, cx + half, by, col, w)
            }
            LampKind.OBD -> {
                // The outline is wider at the top (±0.5s) than the bottom (±0.38s); rows of four
                // and three pins are spaced 0.18 × s apart.
                poly(
                    arrayOf(
                        P(cx - s * 0.5f, cy - 0.3f * s), P(s * 0.5f + cx, cy - 0.3f * s),
                        P(cx + 0.38f * s, cy + 0.3f * s), P(cx - 0.38f * s, cy + 0.3f * s),
                    ),
                    outline = col, width = w,
                )
                for (i in 0..3) circle(cx - 0.27f * s + i * s * 0.18f, cy - 0.08f * s, 0.045f * s, col)
                for (i in 0..2) circle(cx - s * 0.18f + i * s * 0.18f, cy + s * 0.12f, s * 0.045f, col)
            }
            LampKind.READY -> {
                // A ring with a two-segment check mark inside.
                ring(cx, cy, s * 0.45f, col, w)
                line(cx - 0.2f * s, cy, cx - 0.05f * s, cy + s * 0.16f, col, w)
                line(cx - 0.05f * s, cy + s * 0.16f, cx + s * 0.22f, cy - s * 0.16f, col, w)
            }
        }
    }

    companion object {
        /** Three glow passes: (outline growth, opacity). */
        val GLOW = arrayOf(22f to 0.05f, 14f to 0.08f, 7f to 0.14f)

        /** Engine-block outline on a 24-unit grid. */
        private val ENGINE = arrayOf(
            P(4, 5), P(7, 5), P(7, 3), P(15, 3),
            P(15, 5), P(17, 5), P(19, 7), P(21, 7),
            P(21, 5), P(23, 5), P(23, 14), P(21, 14),
            P(21, 12), P(19, 12), P(17, 15), P(7, 15),
            P(5, 13), P(4, 13), P(4, 11), P(2, 11),
            P(2, 7), P(4, 7),
        )

        /**
         * Absolute tolerance of 0.001, not relative to the magnitudes.
         */
        fun nearlyEqual(a: Float, b: Float): Boolean = abs(a - b) < 1e-3f
    }
}

/* ─────────────────────────── helpers ─────────────────────────── */

/** A point in design units. */
class P(val x: Float, val y: Float) {
    /**
     * Lets integer grid tables such as ENGINE be written without float suffixes.
     */
    constructor(x: Int, y: Int) : this(x.toFloat(), y.toFloat())
}

/** Point at [deg]° on the circle of radius [r] around ([cx], [cy]). */
fun pt(cx: Float, cy: Float, r: Float, deg: Float): P {
    val rad = Math.toRadians(deg.toDouble())
    // Screen y grows downwards, so 0° points right and larger angles turn clockwise, consistent
    // with arc and pie.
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
