package com.weldera.chibicar.turo

/**
 * Turo settings the user can see and change in the menu.
 */
data class TuroSettings(
    val trip: TripConfig = TripConfig(),

    /** Whether a detected trip is written to the log. Default on. */
    val logTrips: Boolean = true,

    /** Location setting. Null means it has not been set yet. */
    val geo: Boolean? = null,
)
