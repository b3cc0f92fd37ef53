package com.weldera.chibicar.maint

import java.time.LocalDate

/**
 * One maintenance task for one vehicle. Interval and last-done may each be
 * left blank: only intervals that are set get tracked.
 */
data class MaintenanceItem(
    val id: String,
    val vehicleId: String,
    val kind: String,
    val title: String = "",
    val intervalKm: Int? = null,
    val intervalDays: Int? = null,
    val lastDoneKm: Double? = null,
    val lastDoneDate: LocalDate? = null,
    val notes: String = "",
    val enabled: Boolean = true,
    val source: String = ""
) {
    /**
     * Needs both interval and last-done km; e.g. 42000.0 + 15000 = 57000.0.
     */
    val nextDueKm: Double?
        get() = if (intervalKm != null && lastDoneKm != null) lastDoneKm + intervalKm else null

    val nextDueDate: LocalDate?
        get() = if (intervalDays != null && lastDoneDate != null) lastDoneDate.plusDays(intervalDays.toLong()) else null

    /**
     * Either interval counts, even before any done record, so the next-due values may still be
     * null.
     */
    val intervalSet: Boolean get() = intervalKm != null || intervalDays != null

    /** Record the task as done: date plus mileage (or null if unknown). */
    fun done(today: LocalDate, odoKm: Double?): MaintenanceItem =
        copy(lastDoneDate = today, lastDoneKm = odoKm)
}
