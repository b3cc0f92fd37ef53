package com.weldera.chibicar.session

/** Переподключения: до 6 попыток с паузой 1,2,4,8,16,30 с. */
object Backoff {

    const val MAX_ATTEMPTS = 6

    /**
     * Attempt is clamped to 0..20 so the shift cannot overflow. Attempt 3 gives 8000 ms, and
     * attempt 5 gives 32000 ms, capped to 30000.
     */
    fun delayMs(attempt: Int, baseMs: Long = 1000L, capMs: Long = 30_000L): Long =
        (baseMs shl attempt.coerceIn(0, 20)).coerceAtMost(capMs)
}
