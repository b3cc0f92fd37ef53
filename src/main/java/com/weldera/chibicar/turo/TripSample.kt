package com.weldera.chibicar.turo

import java.util.Locale

/**
 * One raw reading captured while a trip is live, the source the analyzer
 * turns into events (see [TripAnalyzer]). [rpm] is stored alongside speed
 * when a reading carries it, else null.
 */
data class TripSample(
    val t: Long,
    val speedKmh: Double,
    val rpm: Double? = null
) {
    /** Stable one-line form:  t;speed;rpm (rpm blank when absent). */
    fun csv(): String {
        // Locale.US keeps '.' as the decimal mark so parse can read it back. Speed is rounded, so
        // 42.37 is stored as 42.4.
        val sp = String.format(Locale.US, "%.1f", speedKmh)
        val rp = rpm?.let { String.format(Locale.US, "%.0f", it) } ?: ""
        return "$t;$sp;$rp"
    }

    companion object {
        /** Inverse of [csv]; null for a malformed line. */
        fun parse(line: String): TripSample? {
            val p = line.split(';')
            val t = p.getOrNull(0)?.toLongOrNull() ?: return null
            val sp = p.getOrNull(1)?.toDoubleOrNull() ?: return null
            // A blank or unreadable rpm yields null rather than rejecting the line.
            val rp = p.getOrNull(2)?.toDoubleOrNull()
            return TripSample(t, sp, rp)
        }
    }
}
