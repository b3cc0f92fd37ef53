package com.weldera.chibicar.session

/**
 * Builds one poll round: the "fast" PIDs with each "slow" PID rotated in after a full
 * fast group. No slow PIDs → fast only.
 */
object PollPlan {
    /** Inter-PID gap for a fast group read. */
    const val FAST_GAP_MS = 60L

    /**
     * Fast PIDs repeat before each slow PID: fast [1,2], slow [9,8] gives [1,2,9,1,2,8].
     */
    fun round(fast: List<Int>, slow: List<Int>): List<Int> =
        if (slow.isEmpty()) fast else slow.flatMap { fast + it }
}
