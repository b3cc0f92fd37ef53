package com.weldera.chibicar.elm

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Single-use permit for one DTC clear attempt.
 */
class ClearDtcPermit(val sessionId: Long, val createdAt: Long) {
    /**
     * Never reset, so each clear attempt needs a new permit.
     */
    private val used = AtomicBoolean(false)
    /** Atomically consume; returns true exactly once. */
    fun consume(): Boolean = used.compareAndSet(false, true)
    val isUsed: Boolean get() = used.get()
}
