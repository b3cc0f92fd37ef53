package com.weldera.chibicar.turo

/**
 * carId and vin may be null, so a trip can exist without either.
 */
data class Trip(
    val id: String,
    val carId: String?,
    val vin: String?,
    val start: Long,
    val end: Long,
    val summary: TripSummary = TripSummary(),
    val events: List<TripEvent> = emptyList(),
    val odoStartKm: Double? = null,
    val odoEndKm: Double? = null,
    val dashKm: Double? = null,
    val hasRaw: Boolean = false,
    val config: TripConfig = TripConfig(),
) {
    /**
     * Scans all events on every call; returns 0 when none match.
     */
    fun count(t: TripEventType): Int = events.count { it.type == t }

    // ECU odometer distance; null if a reading is missing or the difference is negative
    val ecuKm: Double? get() = odoStartKm?.let { s -> odoEndKm?.minus(s)?.takeIf { it >= 0 } }
}
