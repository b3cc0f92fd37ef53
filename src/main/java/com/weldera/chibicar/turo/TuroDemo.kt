/*
 * Builds an in-memory demo world for the rental section as of the moment `now`: three fleet cars,
 * three rentals with start and end reports, two synthetic Jeep trips and maintenance marks.
 * `world` first creates the cars, using VINs from a simulated adapter. It then generates
 * per-second speed samples with the local `ride` helper and passes them through `TripAnalyzer` via
 * `trip`. Reports and trips are tied into `TuroData`. Maintenance items come from
 * `FleetMaint.ensure` for each car and are then overridden by id through the local `set` helper.
 * Every timestamp is an offset back from `now`, so the data looks current whenever it is built.
 */
package com.weldera.chibicar.turo

import com.weldera.chibicar.maint.MaintData
import com.weldera.chibicar.maint.MaintenanceItem
import com.weldera.chibicar.profile.Drive
import com.weldera.chibicar.sim.SimElm
import com.weldera.chibicar.sim.SimScenario
import java.time.Instant
import java.time.ZoneId

/**
 * Демо-данные раздела аренды: три машины, три аренды, две поездки Jeep
 * и отметки обслуживания. Всё строится в памяти.
 */
object TuroDemo {

    /**
     * These car ids also serve as prefixes of maintenance item ids such as "demo_jeep:oil".
     */
    const val JEEP = "demo_jeep"
    const val LEAF = "demo_leaf"
    const val COROLLA = "demo_corolla"

    /**
     * One hour in milliseconds; for example, `now - 90 * 24 * H` is 90 days before `now`.
     */
    private const val H = 3_600_000L

    /**
     * Only "en" gets the English label; every other language value gets the Russian one.
     */
    private fun suffix(lang: String) = if (lang == "en") "(demo)" else "(демо)"

    /** Демо-мир на момент [now]. */
    fun world(
        now: Long,
        lang: String,
        tires: String,
        zone: ZoneId = ZoneId.systemDefault(),
    ): World {
        // The simulator supplies the Jeep and Leaf VINs; the Corolla is built with a null VIN.
        val e = SimElm(SimScenario.CHEROKEE)
        val cars = listOf(
            FleetCar(JEEP, "Jeep Cherokee ${suffix(lang)}", e.cherokeeVin,
                "cherokee_kl_2016", "DEMO-001", createdAt = now - 90 * 24 * H),
            FleetCar(LEAF, "Nissan Leaf ${suffix(lang)}", e.leafVin,
                "leaf_aze0_2013", "DEMO-002", createdAt = now - 80 * 24 * H),
            FleetCar(COROLLA, "Toyota Corolla ${suffix(lang)}", null,
                "generic_obd", "DEMO-003", createdAt = now - 70 * 24 * H),
        )

        // Каждый шаг плана: n секунд линейного перехода к скорости toKmh при оборотах r.
        fun ride(start: Long, plan: List<Triple<Int, Double, Double>>): List<TripSample> {
            // Each plan step emits n samples one second apart. Speed moves linearly from the
            // previous step's end speed to toKmh and is rounded, while rpm stays fixed. Example:
            // from 0 with (6, 78.0, 4900.0) the speeds are 13, 26, 39, 52, 65, 78.
            val out = mutableListOf<TripSample>()
            var prev = 0.0
            var t = start
            for ((n, toKmh, r) in plan) {
                var cur = prev
                for (i in 1..n) {
                    cur = prev + (toKmh - prev) * i / n
                    out.add(TripSample(t, Math.round(cur).toDouble(), r))
                    t += 1000
                }
                // For n ≥ 1 the last sample equals toKmh exactly, so the next step starts there;
                // with n = 0 no samples are added and the speed carries over unchanged.
                prev = cur
            }
            return out
        }

        // Поездка 1.
        val demoTrip1 = ride(now - 40 * H, listOf(
            Triple(6, 78.0, 4900.0), Triple(60, 92.0, 2300.0), Triple(5, 18.0, 1200.0),
            Triple(7, 98.0, 4700.0), Triple(40, 138.0, 3400.0), Triple(120, 141.0, 3300.0),
            Triple(60, 95.0, 2300.0), Triple(300, 88.0, 2100.0), Triple(5, 14.0, 1100.0),
            Triple(30, 45.0, 1800.0), Triple(20, 0.0, 800.0),
        ))
        // Поездка 2.
        val demoTrip2 = ride(now - 30 * H, listOf(
            Triple(20, 48.0, 2000.0), Triple(240, 52.0, 1900.0),
            Triple(30, 70.0, 2400.0), Triple(400, 68.0, 2000.0), Triple(25, 0.0, 800.0),
        ))

        // Trip 2 starts at 84 430 km, the ECU odometer value where trip 1 ended; only trip 1 has a
        // dashboard reading.
        val t1 = trip(e, "demo_t1", demoTrip1, 84_412.0, 84_430.0, 84_431.0)
        val t2 = trip(e, "demo_t2", demoTrip2, 84_430.0, 84_442.0, null)

        // Rental r1 holds both Jeep trips. The r2 reports give null codes, so their DTCs count as
        // unread, and carry the charge level instead of fuel. Rental r3 has no end report yet, and
        // its empty code list means the codes were read and none were found.
        val data = TuroData(
            cars,
            listOf(
                Rental(
                    "demo_r1", JEEP, "Guest A",
                    report("demo_r1s", JEEP, ReportKind.START, "demo_r1",
                        now - 44 * H, 84_412.0, 84_411.0, 92.0, null, listOf("P0442"), e.cherokeeVin),
                    report("demo_r1e", JEEP, ReportKind.END, "demo_r1",
                        now - 20 * H, 84_705.0, 84_692.0, 55.0, null, listOf("P0442", "P0301", "P0171"), e.cherokeeVin),
                    listOf(t1.id, t2.id), cars[0].name,
                ),
                Rental(
                    "demo_r2", LEAF, "Guest B",
                    report("demo_r2s", LEAF, ReportKind.START, "demo_r2",
                        now - 70 * H, null, 61_240.0, null, 96.0, null, e.leafVin),
                    report("demo_r2e", LEAF, ReportKind.END, "demo_r2",
                        now - 50 * H, null, 61_338.0, null, 41.0, null, e.leafVin),
                    emptyList(), cars[1].name,
                ),
                Rental(
                    "demo_r3", COROLLA, "Guest C",
                    report("demo_r3s", COROLLA, ReportKind.START, "demo_r3",
                        now - 5 * H, 40_118.4, 40_118.0, 100.0, null, emptyList(), null),
                    null, emptyList(), cars[2].name,
                ),
            ),
        )

        // The maintenance dates below are measured back from this local date in `zone`.
        val date = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
        var maint = MaintData()
        for (car in cars) {
            // The Leaf is registered as an EV and the other two as ICE, which decides which items
            // `ensure` creates for each car.
            maint = FleetMaint.ensure(maint, car, if (car.id == LEAF) Drive.EV else Drive.ICE, tires)
        }

        // Replaces only the item whose id matches; an unknown id leaves the list as it is, because
        // `map` finds nothing to change.
        fun set(id: String, change: (MaintenanceItem) -> MaintenanceItem) {
            maint = maint.copy(items = maint.items.map { if (it.id == id) change(it) else it })
        }

        // Демо-отметки обслуживания.
        set("$JEEP:oil") {
            it.copy(intervalKm = 8000, lastDoneKm = 76_300.0, lastDoneDate = date.minusDays(200), notes = "demo")
        }
        set("$JEEP:${FleetMaint.TIRE_WEAR}") {
            it.copy(intervalKm = 10000, lastDoneKm = 75_100.0, notes = "demo")
        }
        set("$COROLLA:oil") {
            it.copy(intervalKm = 8000, lastDoneKm = 32_500.0, notes = "demo")
        }
        set("$LEAF:tires") {
            it.copy(intervalDays = 365, lastDoneDate = date.minusDays(355), notes = "demo")
        }

        // Raw samples are keyed by trip id so each trip's series can be looked up next to its
        // analyzed summary.
        return World(data, listOf(t1, t2), mapOf(t1.id to demoTrip1, t2.id to demoTrip2), maint)
    }

    /**
     * codes == null sets dtcRead to false (not read), while an empty list means read with none
     * found.
     */
    private fun report(
        id: String, carId: String, kind: ReportKind, rentalId: String, time: Long,
        ecuOdoKm: Double?, dashOdoKm: Double?, fuelPct: Double?, evSocPct: Double?,
        codes: List<String>?, vin: String?, currency: String = "",
    ): RentalReport = RentalReport(
        id, carId, kind, rentalId, time, vin, ecuOdoKm, dashOdoKm,
        OdoSource.NONE, fuelPct, evSocPct, codes.orEmpty(), codes != null,
    ).withSource()

    /** Поездка Jeep, разобранная анализатором. */
    private fun trip(
        e: SimElm, id: String, samples: List<TripSample>,
        odoStartKm: Double?, odoEndKm: Double?, dashKm: Double?,
    ): Trip {
        // The start and end times come from the first and last samples, so `samples` must not be
        // empty, or `first()` throws.
        val r = TripAnalyzer.analyze(samples)
        return Trip(
            id, JEEP, e.cherokeeVin, samples.first().t, samples.last().t,
            r.summary, r.events, odoStartKm, odoEndKm, dashKm, true,
        )
    }

    /**
     * Bundles everything `world` builds: rental data, analyzed trips, their raw samples and
     * maintenance state.
     */
    data class World(
        val data: TuroData,
        val trips: List<Trip>,
        val samples: Map<String, List<TripSample>>,
        val maint: MaintData,
    )
}
