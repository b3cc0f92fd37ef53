package com.weldera.chibicar.turo

data class TripEvent(
    val type: TripEventType,
    val start: Long,
    val end: Long,
    val peak: Double, // m/s^2 for accel/brake, km/h for speed, rpm for RPM
) {
    /**
     * This is zero for an event built from a single sample.
     */
    val durationMs: Long get() = end - start
}
