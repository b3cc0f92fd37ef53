package com.weldera.chibicar.profile

/**
 * One indexed OBDb profile.
 *
 * @param repo OBDb repository holding the profile.
 * @param file profile file within the repo.
 * @param yearFrom generation range start, or null when ungrouped (then use [testYears]).
 * @param testYears tested-year list for ungrouped profiles.
 * @param signals count of signals in the profile.
 */
data class ObdbEntry(
    val id: String,
    val repo: String,
    val file: String,
    val make: String,
    val model: String,
    val yearFrom: Int?,
    val yearTo: Int?,
    val testYears: List<Int>,
    val drive: Drive,
    val commands: Int,
    val signals: Int,
    val commit: String?,
) {
    /** Years covered by this profile, newest first, capped at [currentYear]. */
    fun years(currentYear: Int = 2027): List<Int> = when {
        // Open-ended ranges stop at currentYear: 2019..null gives 2027 down to 2019. A yearFrom
        // after currentYear gives an empty list.
        yearFrom != null -> (yearFrom..(yearTo ?: currentYear).coerceAtMost(currentYear)).toList().reversed()
        else -> testYears.sortedDescending()
    }
}
