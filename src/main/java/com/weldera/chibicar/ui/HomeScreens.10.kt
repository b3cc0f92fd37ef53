package com.weldera.chibicar.ui

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

// Draws the named menu icon on a 24x24 grid scaled to the scope's width; unknown names draw nothing.
private fun menuIcon(scope: DrawScope, name: String, color: Color) {
    // Only the width sets the scale, so a non-square scope stretches nothing but may clip or leave
    // space below. For example, a width of 48 gives unit 2.
    val unit = scope.size.width / 24f
    // The stroke is 2 grid units wide, so its thickness scales with the icon.
    val stroke = Stroke(width = 2f * unit, cap = StrokeCap.Round, join = StrokeJoin.Round)
    when (name) {
        "TURO" -> {
            ring(scope, color, unit, stroke, 7f, 12f, 4.5f); dot(scope, color, unit, 7f, 12f, 1.4f)
            line(scope, color, stroke, unit, 11.5f, 12f, 22f, 12f, 22f, 16.5f)
            line(scope, color, stroke, unit, 17.5f, 12f, 17.5f, 15.5f)
        }
        "CONNECT" -> line(scope, color, stroke, unit, 6f, 7f, 18f, 17f, 12f, 22f, 12f, 2f, 18f, 7f, 6f, 17f)
        "VALUES" -> listOf(3f, 14f).forEach { x -> listOf(3f, 14f).forEach { y -> box(scope, color, unit, stroke, x, y, 7f, 7f, 1.5f) } }
        "NAVIGATION", "MAP" -> { arc(scope, color, unit, stroke, 12f, 9f, 7f, 150f, 240f); line(scope, color, stroke, unit, 5.9f, 12.5f, 12f, 22f, 18.1f, 12.5f); dot(scope, color, unit, 12f, 9f, 2.6f) }
        "RADIO" -> { dot(scope, color, unit, 7.5f, 18f, 3.5f); line(scope, color, stroke, unit, 11f, 18f, 11f, 4f, 19f, 8f) }
        "STYLE" -> { arc(scope, color, unit, stroke, 12f, 15f, 9f, 180f, 180f); line(scope, color, stroke, unit, 12f, 15f, 16f, 9f); dot(scope, color, unit, 12f, 15f, 2f) }
        "CAR" -> { line(scope, color, stroke, unit, 5f, 11f, 7f, 5f, 17f, 5f, 19f, 11f); box(scope, color, unit, stroke, 2f, 11f, 20f, 7f); dot(scope, color, unit, 7f, 14.5f, 1.3f); dot(scope, color, unit, 17f, 14.5f, 1.3f); line(scope, color, stroke, unit, 5f, 18f, 5f, 20.5f); line(scope, color, stroke, unit, 19f, 18f, 19f, 20.5f) }
        "SETTINGS" -> { ring(scope, color, unit, stroke, 12f, 12f, 4.5f); for (i in 0 until 8) { val a = i * PI / 4; val cosA = cos(a).toFloat(); val sinA = sin(a).toFloat(); scope.drawLine(color, Offset((cosA * 8f + 12f) * unit, (8f * sinA + 12f) * unit), Offset((cosA * 10f + 12f) * unit, (12f + sinA * 10f) * unit), strokeWidth = 2f * unit, cap = StrokeCap.Round) } }
        "MAINT" -> { line(scope, color, stroke, unit, 4f, 20f, 13.5f, 10.5f); arc(scope, color, unit, stroke, 16.5f, 7.5f, 4.5f, 10f, 260f) }
        "HUD" -> { box(scope, color, unit, stroke, 2f, 4f, 20f, 13f); line(scope, color, stroke, unit, 8f, 21f, 16f, 21f) }
        "VOICE" -> { box(scope, color, unit, stroke, 9f, 2f, 6f, 11f, 3f); arc(scope, color, unit, stroke, 12f, 11f, 7f, 0f, 180f); line(scope, color, stroke, unit, 12f, 18f, 12f, 22f); line(scope, color, stroke, unit, 8f, 22f, 16f, 22f) }
        "ERRORS" -> { line(scope, color, stroke, unit, 12f, 3f, 22f, 21f, 2f, 21f, closed = true); line(scope, color, stroke, unit, 12f, 10f, 12f, 14f); dot(scope, color, unit, 12f, 17.6f, 1.2f) }
        "POLLING" -> line(scope, color, stroke, unit, 2f, 13f, 7f, 13f, 10f, 5f, 14f, 20f, 17f, 13f, 22f, 13f)
        "LOG" -> { box(scope, color, unit, stroke, 4f, 2f, 16f, 20f); listOf(8f, 12f, 16f).forEach { y -> line(scope, color, stroke, unit, 8f, y, 16f, y) } }
        "MORE" -> listOf(5f, 12f, 19f).forEach { x -> dot(scope, color, unit, x, 12f, 2.4f) }
        else -> {}
    }
}

/**
 * The points are x,y pairs in grid units. An odd count throws on points[index + 1], and an empty
 * list throws on points[0]. Because closed follows the vararg, it can only be passed by name.
 */
private fun line(scope: DrawScope, color: Color, stroke: Stroke, unit: Float, vararg points: Float, closed: Boolean = false) {
    val path = Path().apply {
        moveTo(points[0] * unit, points[1] * unit)
        var index = 2
        while (index < points.size) {
            lineTo(points[index] * unit, points[index + 1] * unit)
            index += 2
        }
        if (closed) close()
    }
    scope.drawPath(path, color, style = stroke)
}

private fun ring(scope: DrawScope, color: Color, unit: Float, stroke: Stroke, x: Float, y: Float, radius: Float) {
    scope.drawCircle(color, radius * unit, Offset(x * unit, y * unit), style = stroke)
}

/**
 * With no style given this is a filled circle, unlike ring().
 */
private fun dot(scope: DrawScope, color: Color, unit: Float, x: Float, y: Float, radius: Float) {
    scope.drawCircle(color, radius * unit, Offset(x * unit, y * unit))
}

/**
 * The corner radius defaults to 2 grid units.
 */
private fun box(scope: DrawScope, color: Color, unit: Float, stroke: Stroke, x: Float, y: Float, width: Float, height: Float, radius: Float = 2f) {
    scope.drawRoundRect(color, Offset(x * unit, y * unit), Size(width * unit, height * unit), CornerRadius(radius * unit), style = stroke)
}

private fun arc(scope: DrawScope, color: Color, unit: Float, stroke: Stroke, x: Float, y: Float, radius: Float, start: Float, sweep: Float) {
    // This turns the centre and radius into a top-left corner and a bounding box. Angles are in
    // degrees, clockwise from three o'clock, and no lines are drawn to the centre.
    scope.drawArc(color, start, sweep, false, Offset((x - radius) * unit, (y - radius) * unit), Size(2f * radius * unit, 2f * radius * unit), style = stroke)
}
