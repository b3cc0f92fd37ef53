/*
 * Summarizes a rental as end-minus-start differences, OdoRule mismatches and case-insensitive DTC
 * changes in both directions; a missing report leaves fields null and photo counts zero.
 */
package com.weldera.chibicar.turo

/** The start/end diff summary of a rental. */
object RentalCompare {
    /**
     * Yields b − a or null; e.g. 100.0 then 142.5 gives 42.5.
     */
    private fun diff(a: Double?, b: Double?): Double? =
        if (a != null && b != null) b - a else null

    /** DTCs present in b that are absent from a. */
    fun newCodes(a: RentalReport, b: RentalReport): List<String> =
        (b.dtcs.map { it.uppercase() } - a.dtcs.map { it.uppercase() }.toSet()).distinct()

    /**
     * Code lists stay null unless both reports exist and read DTCs, so an empty list means both
     * reports read DTCs and found no change.
     */
    fun compare(start: RentalReport?, end: RentalReport?): RentalDiff {
        // Codes are only compared when both reports read DTCs.
        val bothRead = start != null && start.dtcRead && end != null && end.dtcRead
        // Distance by each odometer; distanceMismatchKm compares the two, e.g. ECU 42 and dash 40
        // give 2.
        val ecu = diff(start?.ecuOdoKm, end?.ecuOdoKm)
        val dash = diff(start?.dashOdoKm, end?.dashOdoKm)
        // goneCodes reuses newCodes with the reports swapped, listing codes present at start but
        // absent at end.
        return RentalDiff(
            ecuKm = ecu,
            dashKm = dash,
            startMismatchKm = OdoRule.mismatch(start?.ecuOdoKm, start?.dashOdoKm),
            endMismatchKm = OdoRule.mismatch(end?.ecuOdoKm, end?.dashOdoKm),
            distanceMismatchKm = OdoRule.mismatch(ecu, dash),
            fuelPp = diff(start?.fuelPct, end?.fuelPct),
            evPp = diff(start?.evSocPct, end?.evSocPct),
            newCodes = if (start != null && end != null && bothRead) newCodes(start, end) else null,
            goneCodes = if (start != null && end != null && bothRead) newCodes(end, start) else null,
            durationMs = if (start != null && end != null) end.time - start.time else null,
            photosStart = start?.photos?.size ?: 0,
            photosEnd = end?.photos?.size ?: 0,
            vinDiffers = start?.vin != null && end?.vin != null &&
                !start.vin.equals(end.vin, ignoreCase = true),
        )
    }
}
