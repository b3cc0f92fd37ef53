package com.weldera.chibicar.turo

/**
 * In-memory state for the trip currently being tracked.
 */
class ActiveTrip(
    val id: String,
    /// The car the trip is being recorded against; null when no car is picked.
    val carId: String?,
    /// The selected vehicle's VIN.
    var vin: String?,
    /// Wall-clock millis at trip start.
    val start: Long,
) {
    val samples = arrayListOf<TripSample>()
    /**
     * This starts at the trip start, so idle time counts from the start until movement is
     * recorded.
     */
    var lastMove: Long = start
    /**
     * Both odometer ends stay null until a reading is set.
     */
    var odoStartKm: Double? = null
    var odoEndKm: Double? = null

    /**
     * This is null while no samples have been recorded.
     */
    val last: TripSample?
        get() = samples.lastOrNull()
}
