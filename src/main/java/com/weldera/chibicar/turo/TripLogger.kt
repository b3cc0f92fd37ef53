package com.weldera.chibicar.turo

/**
 * The automatic-trip state machine — pure logic, no Android.
 *
 * A trip STARTS only when a FRESH speed reading shows the car actually moved
 * (> [START_KMH] km/h). Nothing else can start one, so a stale "last speed"
 * can never create a phantom trip: when the first reported speed is 0 we idle.
 * Mid-trip, samples are kept at ~[STEP_MS] cadence, and a car that reports no
 * speed simply never starts a trip.
 *
 * It ENDS after [IDLE_MS] (5 min) of no motion, on a VIN change, on a backwards
 * clock (more than [CLOCK_BACK_MS] before the last sample — the spacing math
 * assumes monotonic time), or at the [MAX_SAMPLES] cap. The host feeds it one
 * [TripTick] per reading.
 */
class TripLogger(private val newId: (start: Long) -> String) {

    /** The trip currently being recorded. */
    var active: ActiveTrip? = null
        private set

    /**
     * Advance the state machine with one tick. Returns the finished [ActiveTrip]
     * when this tick closed one out (and it was worth keeping); otherwise null.
     * [carId] resolves a VIN to our car id (null = "whole account") — see [carFor].
     */
    fun tick(k: TripTick, carId: (vin: String?) -> String?): ActiveTrip? {
        var finished: ActiveTrip? = null

        // 1) end the current trip on any boundary.
        active?.let { a ->
            val vinChanged = k.vin != null && a.vin != null && k.vin != a.vin
            // A backward step of up to CLOCK_BACK_MS is tolerated. For example, with the last
            // sample at 100000 the trip ends only once now drops below 40000.
            val clockBack = a.last != null && k.now < a.last!!.t - CLOCK_BACK_MS
            // This uses now, not speedAt, so a trip still times out when no fresh speed arrives.
            val idle = k.now - a.lastMove > IDLE_MS
            // The cap is checked before adding, so a trip never exceeds MAX_SAMPLES. A moving tick
            // then starts a fresh trip below.
            if (vinChanged || clockBack || idle || a.samples.size >= MAX_SAMPLES) {
                finished = finish()
            } else if (a.vin == null && k.vin != null) {
                a.vin = k.vin // the car identified itself mid-trip
            }
        }

        // 2) start / extend.
        val spd = k.speedKmh
        val at = k.speedAt
        if (spd != null && at != null) {
            var a = active
            if (a == null) {
                if (spd > START_KMH) {
                    a = ActiveTrip(
                        id = newId(at), carId = carId(k.vin),
                        vin = k.vin, start = at
                    )
                    active = a
                } else return finished // parked and not yet moving — nothing to do
            }
            // Spacing uses the reading's own time. For example, with the last kept sample at 1000,
            // a reading at 1800 is dropped and one at 1900 is kept. A small backwards step gives a
            // negative gap and is skipped.
            val extend = a.last == null || (at - a.last!!.t) >= STEP_MS
            if (extend) a.samples.add(TripSample(at, spd, k.rpm))
            // This is updated even when the sample was not kept, so idle timing follows the latest
            // motion.
            if (spd > START_KMH) a.lastMove = at
        }
        return finished
    }

    /** End the current trip now; returns it when it was worth keeping, else null. */
    fun finish(): ActiveTrip? {
        val a = active ?: return null
        // This is cleared before the worth check, so a trip that is not worth keeping is gone too.
        active = null
        // Trim stationary trailing samples down to a short tail after the last
        // motion, so a trip that ended at the idle timeout holds at most
        // TAIL_MS of standstill, not the whole 5-minute wait.
        while (a.samples.size > 1 && a.samples.last().t > a.lastMove + TAIL_MS) {
            a.samples.removeAt(a.samples.lastIndex)
        }
        return if (worth(a)) a else null
    }

    companion object {
        const val START_KMH = 2.0
        const val STEP_MS = 900L
        const val IDLE_MS = 5 * 60_000L
        const val TAIL_MS = 10_000L
        const val MIN_MS = 20_000L
        const val MIN_KM = 0.10
        const val MAX_SAMPLES = 12 * 3600 // >12 h of 1-Hz samples = stuck data
        /** Tolerated backwards jump before we treat it as a real clock change. */
        private const val CLOCK_BACK_MS = 60_000L

        /** At least [MIN_MS] AND [MIN_KM] both: a coast from a stale speed has
         *  one sample and no distance, so it drops out here too. */
        fun worth(a: ActiveTrip): Boolean {
            val s = TripAnalyzer.analyze(a.samples).summary
            return s.durationMs >= MIN_MS && s.distanceKm >= MIN_KM
        }

        /** Materialize a trip from a tracked span (trailing standstill included).
         *  Pure: no store needed. */
        fun toTrip(a: ActiveTrip, cfg: TripConfig): Trip {
            val r = TripAnalyzer.analyze(a.samples, cfg)
            return Trip(
                id = a.id, carId = a.carId, vin = a.vin, start = a.start,
                end = a.last?.t ?: a.start, summary = r.summary, events = r.events,
                odoStartKm = a.odoStartKm, odoEndKm = a.odoEndKm,
                hasRaw = true, config = cfg
            )
        }

        /**
         * Map a sample's VIN/profile to our car id. No VIN: attribute only when
         * exactly one car belongs to that profile — otherwise null (whole
         * account), never a guess between several cars.
         */
        fun carFor(d: TuroData, vin: String?, profileId: String): String? =
            if (vin != null) d.byVin(vin)?.id
            else d.cars.filter { it.profileId == profileId }.singleOrNull()?.id
    }
}
