package com.weldera.chibicar.dash

import kotlin.math.abs
import kotlin.math.exp

/**
 * Frame-rate-independent easing of a [0,1] value toward a target, with the travel per step
 * capped by [maxRate].
 */
class Needle(start: Float = 0f, private val tau: Float = 0.14f, private val maxRate: Float = 2.2f) {
    var value: Float = start.coerceIn(0f, 1f)
        private set

    /** Advance one frame. Returns true if the value changed. */
    fun step(target: Float, dtSec: Float): Boolean {
        // A NaN target holds the current value.
        val t = if (target.isNaN()) value else target.coerceIn(0f, 1f)
        if (dtSec.isNaN() || dtSec <= 0f) return false
        val diff = t - value
        if (diff == 0f) return false
        // Snapping below EPS ends the exponential tail, which would otherwise never reach the
        // target.
        if (abs(diff) < EPS) {
            value = t
            return true
        }
        // Capping dt limits the jump after a long frame gap. At dt 0.1 and tau 0.14 the move is
        // about 51% of diff, but never more than 0.22.
        val dt = dtSec.coerceAtMost(MAX_DT)
        val maxStep = maxRate * dt
        val move = (diff * (1f - exp(-dt / tau))).coerceIn(-maxStep, maxStep)
        value = (value + move).coerceIn(0f, 1f)
        return true
    }

    fun snap(target: Float) {
        // Unlike step, a NaN target here sets 0.
        value = if (target.isNaN()) 0f else target.coerceIn(0f, 1f)
    }

    companion object {
        const val EPS = 0.0008f
        const val MAX_DT = 0.1f

        /** Map a signal to its [0,1] needle fraction; null, NaN or an empty range give 0. */
        fun frac(v: Double?, lo: Double, hi: Double): Float {
            if (v == null || v.isNaN() || hi <= lo) return 0f
            return ((v - lo) / (hi - lo)).coerceIn(0.0, 1.0).toFloat()
        }
    }
}
