package com.weldera.chibicar.dashui

/** Fraction of [v] over [lo]..[hi], clamped to 0..1. */
fun fr(v: Double, lo: Double, hi: Double): Float =
    (((v - lo) / (hi - lo)).coerceIn(0.0, 1.0)).toFloat()
