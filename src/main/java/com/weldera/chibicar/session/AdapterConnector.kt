package com.weldera.chibicar.session

import com.weldera.chibicar.profile.VehicleProfile
import com.weldera.chibicar.transport.AdapterScanner
import com.weldera.chibicar.transport.AdapterSearch
import com.weldera.chibicar.transport.Attempt
import com.weldera.chibicar.transport.Candidate
import com.weldera.chibicar.transport.LastAdapter
import com.weldera.chibicar.transport.Transport
import com.weldera.chibicar.transport.TransportKind
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The find/connect search held as **one** flow. A button press *opens* a search
 * and returns at once; candidates arrive as the scanner sees them and are offered
 * in order; the search ends when its work is done or when [cancel] is pressed,
 * and the screen observes [state] for both.
 *
 * A press cannot be turned away: a search already running is cancelled and
 * joined before the new one starts.
 *
 * Has no view of the UI, Bluetooth permission, or Android: transports are built
 * elsewhere and handed in. [state] is per instance.
 */
class AdapterConnector(
    private val scope: CoroutineScope,
    private val session: ObdSession,
    private val scanner: AdapterScanner,
    private val profile: () -> VehicleProfile,
    private val last: () -> LastAdapter?,
    private val remember: (LastAdapter) -> Unit,
    private val transport: (Candidate, TransportKind) -> Transport?,
    private val onAttempt: () -> Unit = {},
    private val searchMs: Long = 12_000,
    private val settleMs: Long = 2_000,
) {
    private val _state = MutableStateFlow(SearchState())
    val state: StateFlow<SearchState> = _state.asStateFlow()

    private val lock = Any()
    private var job: Job? = null
    private var seen: List<Candidate> = emptyList()

    /** Find: the same scan, shown without connecting. */
    fun search() = start(toConnect = false) { scan(emptySet(), false) }

    /** Find & connect: the remembered adapter first, then the rest of what the scan found. */
    fun findAndConnect() = start(toConnect = true) { findAndConnectNow() }

    private suspend fun findAndConnectNow() {
        val tried = HashSet<Pair<String, TransportKind>>()
        val last = last()
        if (last != null) {
            // Recorded first so the plan below never repeats the remembered address and kind.
            tried.add(last.address to last.kind)
            // The remembered adapter gets one retry. Connected or stopped both end the search;
            // only a failure falls through to the scan.
            if (tryOne(Attempt(AdapterSearch.ofLast(last), last.kind), retries = 1) != Outcome.FAILED) return
        }
        scan(tried, true)
        for (a in AdapterSearch.plan(seenNow(), last)) {
            // HashSet.add returns false for a pair already tried, so each address and kind is
            // attempted at most once.
            if (!tried.add(a.candidate.address to a.kind)) continue
            if (tryOne(a, retries = 0) != Outcome.FAILED) return
        }
    }

    /** Connect to a chosen candidate: the given kind, or each kind in turn until one does not fail. */
    fun connect(c: Candidate, kind: TransportKind? = null) =
        start(toConnect = true) {
            (if (kind != null) listOf(kind) else AdapterSearch.kinds(c, last())).any {
                tryOne(Attempt(c, it), retries = 1) != Outcome.FAILED
            }
        }

    /** Stop scanning and end the search now. */
    fun cancel() {
        job?.cancel()
        scanner.stop()
        // This does not join the job, and it leaves finished unchanged.
        _state.update { it.copy(phase = SearchPhase.IDLE, toConnect = false) }
    }

    private fun start(toConnect: Boolean, block: suspend () -> Unit) {
        val prev = job
        _state.update { it.copy(phase = SearchPhase.SEARCHING, toConnect = toConnect, finished = false) }
        job = scope.launch {
            // The old job is cancelled and joined inside the new one, so its finally has stopped
            // the scanner before seen is cleared. Otherwise old callbacks could land in the new
            // list.
            prev?.cancelAndJoin()
            synchronized(lock) { seen = emptyList() }
            block()
            // Reached only when the block ends without cancellation, so a cancelled search never
            // sets finished.
            _state.update { it.copy(phase = SearchPhase.IDLE, toConnect = false, finished = true) }
        }
    }

    private fun seenNow(): List<Candidate> = synchronized(lock) { seen }

    private fun add(c: Candidate) {
        val lastAddress = last()?.address
        // The scanner callback may run on another thread, so the merge happens under the lock. The
        // snapshot is then published outside it.
        val list = synchronized(lock) {
            seen = AdapterSearch.merge(seen, c.copy(isLast = c.address == lastAddress))
            seen
        }
        _state.update { it.copy(found = AdapterSearch.offered(list), others = AdapterSearch.others(list)) }
    }

    /**
     * The last adapter first, the paired adapters next, then the radio's scan,
     * all fanned into one ordered list that is offered to the UI as it grows.
     * Returns once the scan has run out or (with [early]) once the settle time
     * has passed and something not in [tried] has been seen.
     */
    private suspend fun scan(tried: Set<Pair<String, TransportKind>>, early: Boolean) {
        val last = last()
        // Fresh offers: a search never shows a new scan's cards on top of the last one's.
        _state.update { it.copy(phase = SearchPhase.SEARCHING, found = emptyList(), others = emptyList()) }
        if (last != null) add(AdapterSearch.ofLast(last))
        for (c in scanner.paired()) add(c)
        try {
            scanner.start { add(it) }
            var waited = 0L
            while (waited < searchMs) {
                delay(STEP_MS)
                waited += STEP_MS
                // With early set, the first check comes at 2000 ms, then every 250 ms up to 12000
                // ms (48 steps).
                if (early && waited >= settleMs) {
                    val s = seenNow()
                    val more = AdapterSearch.plan(s, last).any { (it.candidate.address to it.kind) !in tried }
                    if (more) return
                }
            }
        } finally {
            // Runs on early return, on timeout and on cancellation, so no path leaves the radio
            // scanning.
            scanner.stop()
        }
    }

    private enum class Outcome { CONNECTED, FAILED, STOPPED }

    /**
     * One attempt: build its transport, connect, then wait for the session to
     * settle on connected, failed or idle.
     */
    private suspend fun tryOne(a: Attempt, retries: Int): Outcome {
        // If no transport can be built, this counts as a failure without touching the session.
        val conn = transport(a.candidate, a.kind) ?: return Outcome.FAILED
        _state.update { it.copy(phase = SearchPhase.CONNECTING) }
        session.connect(conn, profile(), false, retries)
        onAttempt()
        val st = session.state.first {
            it.conn == ConnState.CONNECTED || it.conn == ConnState.FAILED || it.conn == ConnState.IDLE
        }
        // An idle session maps to STOPPED, which ends the search just as a connection does.
        return when (st.conn) {
            ConnState.CONNECTED -> {
                remember(LastAdapter(a.candidate.address, a.candidate.name, a.kind))
                Outcome.CONNECTED
            }
            ConnState.FAILED -> Outcome.FAILED
            else -> Outcome.STOPPED
        }
    }

    private companion object {
        const val STEP_MS = 250L
    }
}
