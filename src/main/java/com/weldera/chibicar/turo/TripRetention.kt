package com.weldera.chibicar.turo

/**
 * Retention / downsampling for the stored history. Pure; no Android.
 *
 * The summaries (all the stats) are kept for [SUMMARIES] trips while only the
 * newest [RAW_TRIPS] trips within [RAW_DAYS] days keep their raw samples: older
 * trips drop the heavy raw line but the summary stays browsable.
 */
object TripRetention {
    const val SUMMARIES = 2000
    /**
     * This is counted in newest-first order, so the 201st newest trip loses its raw samples
     * however recent it is.
     */
    const val RAW_TRIPS = 200
    /**
     * Age is measured from the trip's end, not its start.
     */
    const val RAW_DAYS = 30L
    private const val DAY = 86_400_000L

    /** Apply retention: cap total trips, and strip [Trip.hasRaw] from older ones. */
    fun apply(all: List<Trip>, now: Long): List<Trip> =
        all.sortedByDescending { it.start }
            .take(SUMMARIES)
            .mapIndexed { i, t ->
                if (!t.hasRaw) t
                else if (i >= RAW_TRIPS || now - t.end > RAW_DAYS * DAY) t.copy(hasRaw = false)
                else t
            }
}
