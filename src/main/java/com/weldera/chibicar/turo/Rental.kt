package com.weldera.chibicar.turo

/**
 * A rental. start/end reports bracket one guest booking; end is
 * null while the rental is open.
 */
data class Rental(
    val id: String,
    val carId: String,
    val guestLabel: String? = null,
    val start: RentalReport? = null,
    val end: RentalReport? = null,
    val tripIds: List<String> = emptyList(),
    /** Car name; empty by default. */
    val carName: String = "",
) {
    /**
     * Only end is checked, so a rental with no reports at all also counts as open.
     */
    val open: Boolean get() = end == null
    val reports: List<RentalReport> get() = listOfNotNull(start, end)
    /**
     * Falls back to end's time, then 0 when both reports are absent.
     */
    val time: Long get() = start?.time ?: end?.time ?: 0
}
