/*
 * Rounds readings to whole numbers for display and holds the shown number until the reading moves
 * at least the hysteresis away from it, so a value near a .5 boundary does not flicker.
 */
package com.weldera.chibicar.dash

import kotlin.math.abs
import kotlin.math.roundToInt

class DigitFilter(private val hysteresis: Double = 0.7) {
    private var shown: Int? = null
    fun show(v: Double?): Int? {
        if (v == null || v.isNaN() || v.isInfinite()) { shown = null; return null }
        val target = v.roundToInt()
        shown = when {
            shown == null -> target
            // With 3 shown, 3.6 keeps 3 and 3.7 gives 4.
            abs(v - shown!!) >= hysteresis -> target
            // values close to zero snap to 0 regardless of the hysteresis
            target == 0 && abs(v) < 0.2 -> target
            else -> shown
        }
        return shown
    }
}
