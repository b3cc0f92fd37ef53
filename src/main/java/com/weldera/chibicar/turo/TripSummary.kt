package com.weldera.chibicar.turo

/**
 * Aggregates for one trip. [durationMs] is the wall-clock tracked span;
 * [coveredMs] excludes known data gaps; [movingMs] is time above the low-
 * speed threshold; [distanceKm] is the distance covered.
 */
data class TripSummary(
    val durationMs: Long = 0,
    val coveredMs: Long = 0,
    val movingMs: Long = 0,
    val distanceKm: Double = 0.0,
    val maxSpeedKmh: Double? = null,
    val avgMovingKmh: Double? = null,
    val maxRpm: Double? = null,
    val gaps: Int = 0,
    val samples: Int = 0
)
