package com.weldera.chibicar.maint

import kotlin.math.abs

/**
 * Plausibility check for an incoming odometer reading. A reading that jumps
 * implausibly far, or goes backwards, is returned for confirmation rather
 * than silently accepted.
 */
object OdometerGuard {

    /** A forward jump bigger than this (km in one go) is suspicious. */
    const val MAX_JUMP_KM = 1000.0

    enum class Verdict { ACCEPT, CONFIRM_JUMP, CONFIRM_BACK, INVALID }

    /**
     * @param prev the last accepted reading (null if this is the first)
     * @param next the incoming reading
     */
    fun check(prev: Double?, next: Double): Verdict {
        // NaN is checked first because every comparison with NaN is false, so it would otherwise
        // fall through to ACCEPT.
        if (next.isNaN() || next < 0.0 || next > 3_000_000.0) return Verdict.INVALID
        if (prev == null) return Verdict.ACCEPT
        // 1 km slack: from 5000.0, 4999.5 is accepted but 4998.9 needs confirmation.
        if (next < prev - 1.0) return Verdict.CONFIRM_BACK       // mileage can't decrease
        // A jump of exactly MAX_JUMP_KM still passes.
        if (next - prev > MAX_JUMP_KM) return Verdict.CONFIRM_JUMP
        return Verdict.ACCEPT
    }

    /** True if [next] lies within 1 km of a value the user already rejected. */
    fun alreadyRejected(rejected: Double?, next: Double): Boolean =
        rejected != null && abs(rejected - next) < 1.0
}
