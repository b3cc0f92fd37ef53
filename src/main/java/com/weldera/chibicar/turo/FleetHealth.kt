package com.weldera.chibicar.turo

import com.weldera.chibicar.maint.MaintData
import com.weldera.chibicar.maint.MaintStatus
import java.time.LocalDate

/**
 * Per-car health roll-up:
 * - new-codes badge = codes [RentalCompare.newCodes] finds between the
 *   car's latest OBD-read END report and the OBD-read report before it.
 * - odometer mismatch = compare() of the car's most recent rental.
 * - maintenance due counts/earliest via FleetMaint + MaintCalc.
 */
object FleetHealth {
    /**
     * New codes for a car: [RentalCompare.newCodes] of the OBD-read
     * report just before the latest OBD-read END report against that END
     * report. When an OBD-read report newer than that END report exists,
     * only codes still present in the newest such report are kept.
     * null = no OBD-read END report, or no earlier OBD-read report.
     */
    fun newCodes(carId: String, rentals: List<Rental>): List<String>? {
        // Only reports that read DTCs take part; sorting by time makes every lastOrNull below pick
        // the newest match.
        val reports = rentals.filter { it.carId == carId }
            .flatMap { it.reports }
            .filter { it.dtcRead }
            .sortedBy { it.time }
        val latestEnd = reports.lastOrNull { it.kind == ReportKind.END } ?: return null
        // Without an earlier report there is nothing to diff against.
        val prior = reports.lastOrNull { it.time < latestEnd.time } ?: return null
        val codes = RentalCompare.newCodes(prior, latestEnd)
        // Both time comparisons are strict, so a report stamped at exactly latestEnd's time is
        // neither the prior nor the later one. With no later report, the diff is returned
        // unfiltered.
        val after = reports.lastOrNull { it.time > latestEnd.time } ?: return codes
        // Keep only codes still present in the newest later report.
        return codes.filter { code -> after.dtcs.any { d -> d.equals(code, ignoreCase = true) } }
    }

    /**
     * True when the car's most recent rental (by latest report time)
     * has an odometer warning between its start and end. False with no
     * rentals for the car.
     */
    fun odoMismatch(carId: String, rentals: List<Rental>): Boolean {
        // A rental without reports ranks at time 0, so any rental with a report outranks it; on
        // equal times the first in list order wins.
        val latest = rentals.filter { it.carId == carId }
            .maxByOrNull { r -> r.reports.maxOfOrNull { it.time } ?: 0L }
            ?: return false
        return RentalCompare.compare(latest.start, latest.end).odoWarning
    }

    fun of(
        car: FleetCar,
        d: TuroData,
        trips: List<Trip>,
        maint: MaintData,
        today: LocalDate,
    ): CarHealth {
        val odo = FleetMaint.lastOdo(car, d.rentals, trips)
        // A null odometer passes a null km to both schedule and nextDue.
        val due = FleetMaint.schedule(car, maint.items, odo?.km, today, maint.limits)
        val overdueCount = due.count { it.result.status == MaintStatus.OVERDUE }
        val codes = newCodes(car.id, d.rentals)
        val attention = mutableSetOf<Attention>()
        if (overdueCount > 0) attention.add(Attention.MAINT_OVERDUE)
        // Null (no diff possible) and empty both leave the badge off; CarHealth gets an empty list
        // either way.
        if (!codes.isNullOrEmpty()) attention.add(Attention.NEW_CODES)
        if (odoMismatch(car.id, d.rentals)) attention.add(Attention.ODO_MISMATCH)
        return CarHealth(
            attention = attention,
            newCodes = codes ?: emptyList(),
            next = FleetMaint.nextDue(car, maint.items, odo?.km, today, maint.limits),
            overdue = overdueCount,
            odo = odo,
        )
    }
}
