package com.weldera.chibicar.turo

/**
 * One trip's analysis: the [summary] aggregates plus the visual [events].
 */
data class TripResult(val summary: TripSummary, val events: List<TripEvent>)
