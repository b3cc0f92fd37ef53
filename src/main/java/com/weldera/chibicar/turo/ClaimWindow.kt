package com.weldera.chibicar.turo

/**
 * The 72h Turo claim window in plain epoch math.
 */
object ClaimWindow {
    const val HOURS = 72L

    fun until(endEpochMs: Long): Long = endEpochMs + HOURS * 3_600_000L

    /**
     * The window is inclusive at both ends. For an end of 0 ms, it is open from 0 through
     * 259,200,000 ms.
     */
    fun open(endEpochMs: Long, nowMs: Long): Boolean = endEpochMs <= nowMs && nowMs <= until(endEpochMs)
}
