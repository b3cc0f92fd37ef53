/*
 * Keeps a time-ordered, thinned window of samples for one signal and fits a least-squares slope
 * over it.
 */
package com.weldera.chibicar.warn

class SignalHistory(private val windowMs: Long = 5 * 60 * 1000L, private val minStepMs: Long = 5_000L) {
    private val pts = ArrayDeque<Pair<Long, Double>>()
    val size get() = pts.size
    fun add(t: Long, v: Double) {
        if (v.isNaN()) return
        val last = pts.lastOrNull()
        when {
            // An earlier timestamp than the last drops all history; samples under minStepMs after
            // the last kept one are ignored.
            last != null && t < last.first -> pts.clear()
            last != null && t - last.first < minStepMs -> return
        }
        pts.addLast(t to v)
        // Trims points older than windowMs before the newest; the new point itself always stays.
        while (t - pts.first().first > windowMs) pts.removeFirst()
    }

    fun values(): List<Double> = pts.map { it.second }

    // Least-squares slope of the stored values, in units per minute
    fun slopePerMin(minPoints: Int): Double? {
        if (pts.size < minPoints || pts.size < 2) return null
        val t0 = pts.first().first
        // Times become minutes since the oldest point, so the slope comes out per minute.
        val x = pts.map { (it.first - t0) / 60_000.0 }
        val y = values()
        val mx = x.average()
        val my = y.average()
        var num = 0.0
        var den = 0.0
        for (i in x.indices) {
            num += (x[i] - mx) * (y[i] - my); den += (x[i] - mx) * (x[i] - mx)
        }
        return if (den == 0.0) null else num / den
    }
}
