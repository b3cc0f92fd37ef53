/*
 * Immutable store for the Turo part of the app: cars, rentals, settings and an unsaved draft
 * report. Every change returns a new copy, so callers must keep the returned value. putCar and
 * putRental upsert by id. commitDraft turns the draft into a started or ended rental, clears the
 * draft and may record the report's VIN on its car.
 */
package com.weldera.chibicar.turo

/** Всё, что хранит приложение по Turo. */
data class TuroData(
    val cars: List<FleetCar>     = emptyList(),
    val rentals: List<Rental>    = emptyList(),
    val settings: TuroSettings   = TuroSettings(),
    /** Черновик отчёта. */
    val draft: RentalReport?     = null,
    val draftGuest: String       = "",
) {
    fun car(id: String?)            = cars.firstOrNull { it.id == id }
    fun rental(id: String?)         = rentals.firstOrNull { it.id == id }
    /**
     * One car may have several open rentals; the one with the latest time wins, and null comes
     * back if there are none.
     */
    fun openRental(carId: String?)  = rentals.filter { it.carId == carId && it.open }.maxByOrNull { it.time }
    fun rentalOfTrip(tripId: String) = rentals.firstOrNull { tripId in it.tripIds }
    fun ofCar(carId: String)       = rentals.filter { it.carId == carId }.sortedByDescending { it.time }

    /**
     * A null VIN gives null; matching ignores case, so "abc" finds a car stored as "ABC".
     */
    fun byVin(vin: String?): FleetCar? =
        vin?.let { v -> cars.firstOrNull { it.vin.equals(v, ignoreCase = true) } }

    /**
     * Replaces the car with the same id in place, keeping list order; otherwise appends it.
     */
    fun putCar(c: FleetCar) =
        copy(cars = if (cars.any { it.id == c.id }) cars.map { if (it.id == c.id) c else it } else cars + c)

    fun putRental(r: Rental) =
        copy(rentals = if (rentals.any { it.id == r.id }) rentals.map { if (it.id == r.id) r else it } else rentals + r)

    /** Удаление тачки; отчёты/аренды — по флагу. */
    fun removeCar(id: String, withReports: Boolean) = copy(
        cars = cars.filterNot { it.id == id },
        rentals = if (withReports) rentals.filterNot { it.carId == id } else rentals,
        draft = if (draft?.carId == id) null else draft,
        draftGuest = if (draft?.carId == id) "" else draftGuest,
    )

    /** Привязка поездки к аренде: снимаем с других, добавляем к target. */
    fun linkTrip(tripId: String, rentalId: String?) = copy(
        rentals = rentals.map {
            // The trip is dropped from every rental first, so it stays on at most one rental; a
            // null or unknown rentalId just unlinks it.
            val without = it.tripIds.filterNot { t -> t == tripId }
            val ids = if (it.id == rentalId) without + tripId else without
            if (ids != it.tripIds) it.copy(tripIds = ids) else it
        }
    )

    /** Применить черновик к аренде (открыть/закрыть). */
    fun commitDraft(now: Long): TuroData {
        val d = draft ?: return this
        val report = d.copy(time = now).withSource()
        val car = car(report.carId)
        val existing = rental(report.rentalId)
        val updated = when (report.kind) {
            // START builds a fresh rental that replaces any stored one with this id; blank guest
            // text becomes null.
            ReportKind.START -> Rental(
                id = report.rentalId,
                carId = report.carId,
                guestLabel = draftGuest.trim().ifEmpty { null },
                start = report,
                carName = car?.name ?: "",
            )
            // END keeps the existing rental and sets its end, or creates a bare rental if the id
            // is unknown.
            ReportKind.END -> (existing ?: Rental(
                id = report.rentalId, carId = report.carId,
                carName = car?.name ?: "",
            )).copy(end = report)
        }
        var s = putRental(updated).copy(draft = null, draftGuest = "")
        // первый OBD-VIN фиксируем на тачке
        if (car != null && car.vin == null && report.vin != null && report.obdAt != null && byVin(report.vin) == null) {
            // Only when the car has no VIN, the report read one over OBD, and no car already holds
            // it.
            s = s.putCar(car.copy(vin = report.vin))
        }
        return s
    }

    /** все VIN, связанные с тачками и отчётами, в верхнем регистре. */
    fun vins(): Set<String> = (
        cars.mapNotNull { it.vin } +
            rentals.flatMap { it.reports }.mapNotNull { it.vin } +
            listOfNotNull(draft?.vin)
        ).map { it.uppercase() }.toSet()

    /** все пути фото. */
    fun photoPaths(): Set<String> = (rentals.flatMap { it.reports } + listOfNotNull(draft))
        .flatMap { it.photos }.mapTo(mutableSetOf()) { it.path }
}
