package com.weldera.chibicar.turo

import com.weldera.chibicar.maint.MaintCalc
import com.weldera.chibicar.maint.MaintData
import com.weldera.chibicar.maint.MaintLimits
import com.weldera.chibicar.maint.MaintResult
import com.weldera.chibicar.maint.MaintStatus
import com.weldera.chibicar.maint.MaintTemplates
import com.weldera.chibicar.maint.MaintenanceItem
import com.weldera.chibicar.profile.Drive
import java.time.LocalDate

/**
 * Fleet maintenance roll-up over [MaintData.items]: per-car evaluation
 * (reusing `MaintCalc.status`), urgency ordering, the car's "last known
 * odometer", and auto-templating a car's standard items.
 */
object FleetMaint {
    /**
     * The highest odometer reading for a car from its reports and trips,
     * by (km, time). Only ecu/dash readings count.
     */
    fun lastOdo(
        car: FleetCar,
        rentals: List<Rental>,
        trips: List<Trip>,
    ): FleetOdo? {
        // One report can yield both an ecu and a dash reading, each stamped with the report's
        // time.
        val fromReports = rentals.filter { it.carId == car.id }
            .flatMap { it.reports }
            .flatMap { report ->
                listOfNotNull(
                    report.ecuOdoKm?.let { FleetOdo(it, report.time, "ecu") },
                    report.dashOdoKm?.let { FleetOdo(it, report.time, "dash") },
                )
            }
        // Trip readings carry the trip's end time, so they order against report times on the same
        // clock.
        val fromTrips = trips.filter { it.carId == car.id }
            .flatMap { trip ->
                listOfNotNull(
                    // end reading, falling back to the start reading,
                    // stamped with the trip's end time
                    (trip.odoEndKm ?: trip.odoStartKm)?.let { end ->
                        FleetOdo(end, trip.end, "ecu")
                    },
                    trip.dashKm?.let { FleetOdo(it, trip.end, "dash") },
                )
            }
        // NaN, infinite and negative readings are dropped. The highest km wins even when it is
        // older: 12000 km read earlier beats 11950 km read later. Time only breaks equal-km ties.
        return (fromReports + fromTrips)
            .filter { it.km.isFinite() && it.km >= 0.0 }
            .maxWithOrNull(compareBy({ it.km }, { it.time }))
    }

    /**
     * Headroom left as a fraction of the interval: the smaller of
     * km-left ÷ km-interval and days-left ÷ day-interval; no data sinks
     * to the bottom.
     */
    internal fun left(i: MaintenanceItem, r: MaintResult): Double {
        // A missing interval divides by 1, leaving the raw amount. Example: 500 km left of a 10000
        // km interval is 0.05, and 30 days left of 365 is about 0.082, so the headroom is 0.05.
        val legs = listOfNotNull(
            r.kmLeft?.let { it / (i.intervalKm ?: 1) },
            r.daysLeft?.let { it.toDouble() / (i.intervalDays ?: 1) },
        )
        // With neither leg the item sorts after every item sharing its status.
        return legs.minOrNull() ?: Double.MAX_VALUE
    }

    /**
     * Urgency-ordered evaluation of a car's items: status descending,
     * items with the same status sort by remaining headroom; the
     * original list order is the final tie-break (sortedWith is stable).
     */
    fun schedule(
        car: FleetCar,
        items: List<MaintenanceItem>,
        odoKm: Double?,
        today: LocalDate,
        lim: MaintLimits = MaintLimits(),
    ): List<Due> =
        items.filter { it.vehicleId == car.id }
            .map { Due(it, MaintCalc.status(it, odoKm, today, lim)) }
            .sortedWith(
                compareByDescending<Due> { it.result.status }
                    .thenBy { left(it.item, it.result) },
            )

    /**
     * The "next due" caption source: the first scheduled row whose status
     * is at least OK; null when there is none.
     */
    fun nextDue(
        car: FleetCar,
        items: List<MaintenanceItem>,
        odoKm: Double?,
        today: LocalDate,
        lim: MaintLimits = MaintLimits(),
    ): Due? =
        schedule(car, items, odoKm, today, lim)
            .firstOrNull { it.result.status >= MaintStatus.OK }

    /** Id suffix of the fleet-form tire_wear item. */
    const val TIRE_WEAR = "tire_wear"

    /** [MaintTemplates.forVehicle] + the fleet-form `tire_wear` custom. */
    fun templates(car: FleetCar, drive: Drive, tires: String): List<MaintenanceItem> =
        MaintTemplates.forVehicle(car.id, drive) +
            MaintenanceItem(
                id = "${car.id}:$TIRE_WEAR",
                vehicleId = car.id,
                kind = "custom",
                title = tires,
            )

    /**
     * Auto-template a car's items once: only when the car has no items
     * yet.
     */
    fun ensure(
        d: MaintData,
        car: FleetCar,
        drive: Drive,
        tires: String,
    ): MaintData =
        if (d.items.any { it.vehicleId == car.id }) d
        else d.copy(items = d.items + templates(car, drive, tires))

    /**
     * Drop a car's items, its odometer entry and the notified entries
     * for those items.
     */
    fun remove(d: MaintData, carId: String): MaintData {
        // The ids are collected before the items are filtered out, because afterwards the car's
        // items are gone. The notified entries for these ids are dropped below.
        val removedIds = d.of(carId).map { it.id }.toSet()
        return d.copy(
            items = d.items.filterNot { it.vehicleId == carId },
            odo = d.odo - carId,
            notified = d.notified - removedIds,
        )
    }

    data class Due(
        val item: MaintenanceItem,
        val result: MaintResult,
    )
}
