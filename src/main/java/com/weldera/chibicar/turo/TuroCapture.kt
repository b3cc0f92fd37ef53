package com.weldera.chibicar.turo

import com.weldera.chibicar.obd.Vin
import com.weldera.chibicar.profile.VehicleProfile
import com.weldera.chibicar.session.ConnState
import com.weldera.chibicar.session.ReportRead
import com.weldera.chibicar.session.SessionState

/** Connected-car resolution and report stamping for rentals. */
object TuroCapture {
    /** Fold a read onto a draft. Nulls preserve — a failed field must not erase a success. */
    fun merge(d: RentalReport, r: ReportRead): RentalReport = d.copy(
        vin = r.vin ?: d.vin,
        ecuOdoKm = r.odoKm ?: d.ecuOdoKm,
        fuelPct = r.fuelPct ?: d.fuelPct,
        evSocPct = r.socPct ?: d.evSocPct,
        dtcs = r.dtcs ?: d.dtcs,
        dtcRead = d.dtcRead || r.dtcs != null,
        obdAt = r.at, // the time the data arrived
    ).withSource()

    fun connected(st: SessionState): Boolean = st.conn == ConnState.CONNECTED

    /** Who's plugged in; null when not connected or no car matches. */
    fun current(st: SessionState, d: TuroData, p: VehicleProfile): FleetCar? {
        if (!connected(st)) return null
        return TripLogger.carFor(d, st.vin?.vin, p.id)?.let { d.car(it) }
    }

    /** Both VINs known and different. */
    fun otherCar(d: RentalReport, car: FleetCar?): Boolean {
        val a = d.vin ?: return false
        val b = car?.vin ?: return false
        // VIN comparison ignores case.
        return !a.equals(b, ignoreCase = true)
    }

    fun start(car: FleetCar, now: Long, id: () -> String) =
        RentalReport(id(), car.id, ReportKind.START, id(), now, car.vin)

    fun end(r: Rental, car: FleetCar?, now: Long, id: () -> String) =
        RentalReport(id(), r.carId, ReportKind.END, r.id, now, car?.vin ?: r.start?.vin)

    /** Only this rental's trips, oldest first. */
    fun tripsOf(r: Rental, all: List<Trip>) = all.filter { it.id in r.tripIds }.sortedBy { it.start }

    /** Trimmed, upper-cased VIN, or null if malformed. */
    fun cleanVin(s: String): String? = s.trim().uppercase().takeIf(Vin::isWellFormed)
}
