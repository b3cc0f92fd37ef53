package com.weldera.chibicar.ui

/** Shared fit-to-width rule: the largest size ≤ [max] (stepping by 0.5) whose
 * measured width ([widthAt]) fits [available], never below [min]. */
object FitRule {
    /**
     * Example: max 14, min 10.2, never fits → 10.0 after stepping, clamped up to 10.2; max below
     * min returns min.
     */
    fun size(max: Float, min: Float, available: Float, widthAt: (Float) -> Float): Float {
        var s = max
        while (s > min && widthAt(s) > available) s -= 0.5f
        return s.coerceAtLeast(min)
    }
}
