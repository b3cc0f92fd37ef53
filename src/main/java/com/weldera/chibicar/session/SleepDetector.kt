package com.weldera.chibicar.session

import com.weldera.chibicar.elm.ElmReply
import com.weldera.chibicar.elm.ElmStatus

/**
 * Car-asleep detection: [limit] consecutive rounds without messages mean the car is
 * treated as asleep, so a retry loop can stop.
 */
class SleepDetector(private val limit: Int = 3) {
    /** Current streak of rounds without data. */
    var misses = 0
        /**
         * Writable only here, so the streak changes solely through onReply and reset.
         */
        private set

    /** True once the miss streak reaches the limit. */
    val asleep: Boolean
        get() = misses >= limit

    /** Call once per completed round. A reply with messages clears the streak; a
     *  `LINK_LOST` leaves it unchanged. Anything else counts a miss. */
    fun onReply(r: ElmReply) {
        misses =
            when {
                r.ok && r.messages().isNotEmpty() -> 0 // round produced data
                // A dropped link says nothing about the car, so the streak neither grows nor
                // clears.
                r.status == ElmStatus.LINK_LOST -> misses // link lost, not sleep; preserve
                else -> misses + 1
            }
    }

    /** Clear the streak. */
    fun reset() {
        misses = 0
    }
}
