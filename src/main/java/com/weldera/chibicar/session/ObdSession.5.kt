package com.weldera.chibicar.session

import com.weldera.chibicar.elm.AdapterProbe
import com.weldera.chibicar.elm.CommandLog
import com.weldera.chibicar.elm.ElmClient
import com.weldera.chibicar.elm.ElmStatus
import com.weldera.chibicar.obd.PidSpec
import com.weldera.chibicar.profile.VehicleProfile
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.coroutines.coroutineContext
import kotlin.math.max

class ObdSession(externalLog: CommandLog? = null) {
    private var client: ElmClient? = null
    private var profile: VehicleProfile? = null
    private val now: () -> Long = { System.currentTimeMillis() }
    private val log = externalLog ?: CommandLog(now = now)
    private val _state = MutableStateFlow(SessionState())
    val state: StateFlow<SessionState> = _state
    private val opMutex = Mutex()
    private var pollIntervalMs = 1000L

    // ── polling ──────────────────────────────────────────────────────────────

    // Main polling loop: wakes the car when it sleeps, polls live PIDs in rounds,
    // backs off while the car is asleep, and stops when the link is lost.
    private suspend fun pollLoop(vp: VehicleProfile) {
        val sleep = SleepDetector()
        var cycle = 0
        _state.update { it.copy(polling = true) }

        while (coroutineContext.isActive) {
            val c = client ?: break
            if (!connected) break

            if (_state.value.carAsleep) {
                // The wake probe waits at least 3000 ms even when the adapter timeout is shorter,
                // and the mutex keeps it from interleaving with other adapter commands.
                val reply = opMutex.withLock { c.send("0100", max(c.timeoutMs, 3000L)) }
                if (reply.status == ElmStatus.LINK_LOST) break
                if (reply.ok && reply.messages().isNotEmpty()) {
                    // Any reply with data counts as awake, so the car is re-initialised and the
                    // sleep counter restarted before normal polling resumes.
                    opMutex.withLock { initCar(c, vp) }
                    sleep.reset(); event("ev_car_awake")
                } else {
                    // An OK reply that carries no messages is reported as NO_DATA.
                    _state.update { it.copy(error = if (reply.ok) ElmStatus.NO_DATA else reply.status) }
                    if (reply.status == ElmStatus.TIMEOUT && hangs(c)) return
                    delay(POLL_WAIT_ASLEEP); continue
                }
            }

            val s = _state.value
            // Until support is known every live PID is tried; after that, unsupported ones are
            // skipped.
            val live: List<PidSpec> = vp.livePids.filter { !s.supportedKnown || it.pid in s.supported }
            // PIDs 0x01, 0x31 and 0x21 ride along every BROADCAST_EVERY cycles, when supported
            val bcs: List<Int> = if (cycle % BROADCAST_EVERY == 0)
                listOf(1, 49, 33)
                    .filter { it in s.supported } else emptyList()
            val livePids = live.map { it.pid }
            val fastPids = vp.fastPids.map { it.pid }
            val burstPids = fastPids.filter { it in livePids }
            val iterStart = now()
            // Burst PIDs are removed from the slow list so no PID is polled twice in one round.
            val plan = PollPlan.round(burstPids, (livePids - burstPids) + bcs)

            for (pid in plan) {
                val reply = pollOne(c, pid, sleep)
                    ?: return
                // Going asleep clears stale values and aborts the round, so the next pass takes
                // the asleep branch.
                if (sleep.asleep) {
                    if (reply.status == ElmStatus.TIMEOUT && hangs(c)) return
                    log.add("-- $ASLEEP_AFTER requests without reply: car asleep, polling paused")
                    _state.update {
                        it.copy(values = emptyMap(), carAsleep = true,
                            error = if (reply.ok) ElmStatus.NO_DATA else reply.status, lastSample = null)
                    }
                    event("ev_car_asleep"); delay(POLL_WAIT_ASLEEP); break
                }
            }

            cycle++
            if (cycle % 5 == 0) {
                val rv = opMutex.withLock { c.send("ATRV") }
                if (rv.ok) AdapterProbe.parseVoltage(rv.text)?.let { v ->
                    _state.update { it.copy(batteryVolts = v) }
                }
            }
            // Burst passes repeat the fast PIDs until pollIntervalMs has passed since the round
            // began, with at most 40 passes.
            var bursts = 0
            while (burstPids.isNotEmpty() && !sleep.asleep &&
                now() - iterStart < pollIntervalMs && bursts++ < 40) {
                for (pid in burstPids) { pollOne(c, pid, sleep) ?: return; if (sleep.asleep) break }
                delay(POLL_GAP)
            }
            // Bursting has already used up the interval, so only a short gap remains.
            delay(if (burstPids.isEmpty()) pollIntervalMs else POLL_GAP)
        }
        // Loop ended on a break path: clear the polling flag.
        _state.update { it.copy(polling = false) }
    }

    private companion object {
        const val ASLEEP_AFTER = 3           // unanswered polls -> asleep
        const val BROADCAST_EVERY = 5        // broadcast rounds every N cycles
        const val POLL_GAP = 60L             // ms between burst requests
        const val POLL_WAIT_ASLEEP = 30000L  // ms asleep-branch waits
    }
}
