package com.weldera.chibicar.turo

/**
 * All times are in milliseconds and all speeds in km/h.
 */
object TripAnalyzer {

    const val MOVING_KMH = 1.0
    const val MIN_STEP_MS = 900L       // drop redundant samples
    const val MAX_GAP_MS = 5000L       // bigger gap -> split into separate trip segment
    const val SPEED_MIN_MS = 2000L     // over-speed must persist this long
    const val OVER_MERGE_MS = 3000L    // merge over-limit episodes within 3 s
    const val JERK_MIN_MS = 1500L      // an accel/brake should sustain this long
    const val JERK_MERGE_MS = 1500L

    private const val MAX_KMH = 300.0
    private const val IMPOSSIBLE_MS2 = 12.0
    fun analyze(raw: List<TripSample>, config: TripConfig = TripConfig()): TripResult {
        // Out-of-range thresholds are clamped, not rejected.
        val cfg = config.sane()
        val samples = clean(raw)
        // When no sample survives cleaning, the result is a default summary with no events.
        if (samples.isEmpty()) return TripResult(TripSummary(), emptyList())

        val segments = split(samples)

        var distanceKm = 0.0
        var durationMs = 0L
        var movingMs = 0L
        for (seg in segments) {
            for (i in 1 until seg.size) {
                // Samples are sorted with unique timestamps, so dt is positive and at most
                // MAX_GAP_MS. Time across gaps never reaches durationMs.
                val dt = seg[i].t - seg[i - 1].t
                val v = (seg[i].speedKmh + seg[i - 1].speedKmh) / 2
                // Trapezoid rule: ms times km/h over 3,600,000 gives km. For example, 1000 ms
                // averaging 36 km/h adds 0.01 km.
                distanceKm += dt * v / 3_600_000.0
                durationMs += dt
                if (v > MOVING_KMH) movingMs += dt
            }
        }

        val events = ArrayList<TripEvent>()
        for (seg in segments) {
            // Only the accel and brake checks use thinned samples, so each rate spans at least
            // MIN_STEP_MS. The speed and rpm checks see every sample.
            val thin = thin(seg)
            events += jerks(thin, TripEventType.ACCEL, cfg.accelMs2)
            events += jerks(thin, TripEventType.BRAKE, cfg.brakeMs2)
            events += over(seg, TripEventType.SPEED, cfg.speedLimitKmh, SPEED_MIN_MS) { it.speedKmh }
            events += over(seg, TripEventType.RPM, cfg.rpmLimit, 0L) { it.rpm }
        }
        // Events that share a start time are ordered by the enum's declaration order.
        events.sortWith(compareBy({ it.start }, { it.type }))

        // The first field spans gaps, unlike durationMs. Average speed is null when nothing moved.
        val summary = TripSummary(
            samples.last().t - samples.first().t,
            durationMs,
            movingMs,
            distanceKm,
            samples.maxOf { it.speedKmh },
            if (movingMs > 0) distanceKm / (movingMs / 3_600_000.0) else null,
            samples.mapNotNull { it.rpm }.maxOrNull(),
            segments.size - 1, // number of gaps between segments
            samples.size,
        )
        return TripResult(summary, events.toList())
    }

    /**
     * Dividing the km/h change by 3.6 gives m/s, then divide by seconds. For example, 0 to 36 km/h
     * in 2000 ms is 5 m/s². Callers pass samples with distinct timestamps, so the divisor is never
     * zero.
     */
    private fun ms2(a: TripSample, b: TripSample): Double =
        ((b.speedKmh - a.speedKmh) / 3.6) / ((b.t - a.t) / 1000.0)

    fun clean(raw: List<TripSample>): List<TripSample> {
        // Drop non-finite or out-of-range speeds, clear bad rpm values and dedupe by timestamp
        val seen = HashSet<Long>()
        // sortedBy is stable, so the dedupe keeps the first sample per timestamp in input order.
        val deduped = raw.mapNotNull { s ->
            if (!s.speedKmh.isFinite() || s.speedKmh !in 0.0..MAX_KMH) null
            else s.copy(rpm = s.rpm?.takeIf { it in 0.0..20000.0 && it.isFinite() })
        }.sortedBy { it.t }.filter { seen.add(it.t) }

        // Spike checks need both neighbors, so lists shorter than three are returned unchanged.
        if (deduped.size < 3) return deduped

        // Drop single-sample spikes impossible for a car: a sudden impossible jump
        // away from the prevailing speed, then a jump back.
        val out = ArrayList<TripSample>()
        for (i in deduped.indices) {
            val s = deduped[i]
            if (i == 0 || i == deduped.lastIndex) { out += s; continue }
            val p = deduped[i - 1]
            val n = deduped[i + 1]
            // Neighbors more than MAX_GAP_MS apart are not compared, and the sample is kept.
            if (n.t - p.t > MAX_GAP_MS) { out += s; continue }
            // False stop: drop a single zero-speed dropout between two moving
            // neighbors that are close in time.
            val falseStop = s.speedKmh == 0.0 && p.speedKmh > 5.0 && n.speedKmh > 5.0 &&
                (n.t - p.t) <= 2_500L
            val a1 = ms2(p, s)
            val a2 = ms2(s, n)
            // Opposite-signed rates mean a jump followed by a jump back.
            val impossible = a1 * a2 < 0 &&
                kotlin.math.abs(a1) > IMPOSSIBLE_MS2 &&
                kotlin.math.abs(a2) > IMPOSSIBLE_MS2
            // An impossible spike is only dropped when the neighbors are closer to each
            // other than half the jump from the previous sample, i.e. the speed returns.
            val returns = kotlin.math.abs(n.speedKmh - p.speedKmh) <
                kotlin.math.abs(s.speedKmh - p.speedKmh) / 2
            if (!falseStop && !(impossible && returns)) out += s
        }
        return out
    }

    private fun split(s: List<TripSample>): List<List<TripSample>> {
        val segments = ArrayList<MutableList<TripSample>>()
        for (sample in s) {
            // A gap over MAX_GAP_MS starts a new segment, and every segment holds at least one
            // sample.
            if (segments.isEmpty() || sample.t - segments.last().last().t > MAX_GAP_MS) {
                segments += mutableListOf(sample)
            } else {
                segments.last() += sample
            }
        }
        return segments
    }

    private fun thin(s: List<TripSample>): List<TripSample> {
        val out = ArrayList<TripSample>()
        for (sample in s) {
            if (out.isEmpty() || sample.t - out.last().t >= MIN_STEP_MS) out += sample
        }
        return out
    }

    /**
     * merge mutates end and peak in place.
     */
    private class Open(val start: Long, var end: Long, var peak: Double)

    // Merge episodes closer than mergeMs, and drop runs shorter than minMs.
    private fun merge(
        type: TripEventType,
        hot: List<Open>,
        mergeMs: Long,
        minMs: Long,
    ): List<TripEvent> {
        val merged = ArrayList<Open>()
        for (h in hot) {
            val last = merged.lastOrNull()
            // This relies on hot being in time order, which both callers produce.
            if (last != null && h.start - last.end <= mergeMs) {
                last.end = maxOf(last.end, h.end)
                last.peak = maxOf(last.peak, h.peak)
            } else {
                merged += h
            }
        }
        return merged
            .filter { it.end - it.start >= minMs }
            .map { TripEvent(type, it.start, it.end, it.peak) }
    }

    // sign: +1 accel (speeding up faster than +limit), -1 brake (decel stronger than limit)
    private fun jerks(s: List<TripSample>, type: TripEventType, limit: Double): List<TripEvent> {
        // Brake rates are sign-flipped, so peak is a positive magnitude for both types. Rates
        // above IMPOSSIBLE_MS2 are ignored.
        val sign = if (type == TripEventType.BRAKE) -1 else 1
        val hot = ArrayList<Open>()
        for (i in 1 until s.size) {
            val a = sign * ms2(s[i - 1], s[i])
            // Cap at an impossible ceiling to drop single-sample spikes
            if (a > limit && a <= IMPOSSIBLE_MS2) hot += Open(s[i - 1].t, s[i].t, a)
        }
        return merge(type, hot, JERK_MERGE_MS, JERK_MIN_MS)
    }

    private fun over(
        s: List<TripSample>,
        type: TripEventType,
        limit: Double,
        minMs: Long,
        value: (TripSample) -> Double?,
    ): List<TripEvent> {
        // Each over-limit sample is a zero-length episode. With minMs 0, one RPM sample is enough
        // for an event, while speed needs merged samples spanning SPEED_MIN_MS.
        val hot = s.mapNotNull { sample ->
            value(sample)?.takeIf { it > limit }?.let { Open(sample.t, sample.t, it) }
        }
        return merge(type, hot, OVER_MERGE_MS, minMs)
    }
}
