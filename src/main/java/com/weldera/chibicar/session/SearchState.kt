package com.weldera.chibicar.session

import com.weldera.chibicar.transport.Candidate

/**
 * An adapter's discovery state: the current [phase], whether a connect is queued,
 * whether the scan has [finished], and the candidates split into [found] and [others].
 */
data class SearchState(
    val phase: SearchPhase = SearchPhase.IDLE,
    /** A connect request queued alongside this adapter's scan. */
    val toConnect: Boolean = false,
    /** True once the current scan has stopped. */
    val finished: Boolean = false,
    val found: List<Candidate> = emptyList(),
    val others: List<Candidate> = emptyList(),
) {
    /** True while a connect is queued and discovery is not idle. */
    val busyConnecting: Boolean get() = toConnect && phase != SearchPhase.IDLE
}
