package com.weldera.chibicar.session

import com.weldera.chibicar.dash.Sig
import com.weldera.chibicar.dash.SignalResolver
import com.weldera.chibicar.elm.AdapterProbe
import com.weldera.chibicar.elm.CommandLog
import com.weldera.chibicar.elm.ElmClient
import com.weldera.chibicar.elm.ElmReply
import com.weldera.chibicar.elm.ElmStatus
import com.weldera.chibicar.obd.Dtc
import com.weldera.chibicar.obd.DtcKind
import com.weldera.chibicar.obd.DtcParser
import com.weldera.chibicar.obd.FreezeFrame
import com.weldera.chibicar.obd.FreezeFrames
import com.weldera.chibicar.obd.PidSpec
import com.weldera.chibicar.obd.Pids
import com.weldera.chibicar.obd.Vin
import com.weldera.chibicar.profile.VehicleProfile
import com.weldera.chibicar.transport.DemoSignalSource
import com.weldera.chibicar.transport.LinkState
import com.weldera.chibicar.transport.Transport
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.math.max
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Drives one ElmClient over a Transport with coroutines: connection lifecycle, car init and
 * polling.
 */
class ObdSession(
    private val parentScope: CoroutineScope,
    /** Clock, also handed to the [DtcClearGuard]. */
    private val now: () -> Long = System::currentTimeMillis,
    /** Command log. */
    val log: CommandLog = CommandLog(),
    /** Backoff base (ms) between retries. */
    private val backoffBaseMs: Long = 1000L,
) {
    /** Guard for DTC clearing, exposed to callers. */
    val guard = DtcClearGuard(now)

    private val _state = MutableStateFlow(SessionState())
    val state: StateFlow<SessionState> = _state.asStateFlow()

    /**
     * e.message may be null, so the error event can carry no text.
     */
    private val handler = CoroutineExceptionHandler { _, e -> event("error", e.message) }
    private var scope = newScope()
    private var mainJob: Job? = null
    private var pollJob: Job? = null
    private var sideJob: Job? = null
    private var client: ElmClient? = null
    private var transport: Transport? = null
    private var profile: VehicleProfile? = null
    private var autoDtcDone = false
    private var lastRealRead: Long? = null
    private var sessionCounter: Long = 0L

    private val opMutex = Mutex()

    /** Poll tempo in milliseconds. */
    var pollIntervalMs: Long = 1000L

    /** Transport read timeout, also pushed to the live client. */
    var timeoutMs: Long = 1500L
        set(v) { field = v; client?.timeoutMs = v }

    /** Auto-reconnect on link drop. */
    var autoReconnect: Boolean = true

    /** Read DTCs automatically after connecting. */
    var autoReadDtc: Boolean = false

    /** Start/stop polling WITHOUT tearing down the connection. Defaults on. */
    var pollingEnabled: Boolean = true
        set(v) {
            field = v
            if (v) startPolling() else stopPolling()
        }

    /**
     * Child of the parent's Job, so cancelling the parent also cancels this scope. SupervisorJob
     * keeps one failing child from cancelling its siblings, and uncaught errors go to handler.
     */
    private fun newScope() = CoroutineScope(
        parentScope.coroutineContext + SupervisorJob(parentScope.coroutineContext[Job]) + handler,
    )

    /** True only when the session is CONNECTED **and** its transport is OPEN. */
    val connected: Boolean
        get() = _state.value.conn == ConnState.CONNECTED && transport?.state?.value == LinkState.OPEN

    /** Clear the one-shot link event after the UI has shown it. */
    fun clearEvent() {
        _state.update { it.copy(event = null, eventArg = null) }
    }

    private fun event(e: String?, arg: String? = null) =
        _state.update { it.copy(event = e, eventArg = arg) }

    // ── lifecycle ────────────────────────────────────────────────────────────

    /** Connect to a given transport. Cancels any in-flight connection first. */
    fun connect(t: Transport, p: VehicleProfile, demo: Boolean, retries: Int = 6) {
        // Tears down any earlier link and jobs first, so two connections never run side by side.
        disconnect()
        transport = t; profile = p
        // Replaces the whole state, dropping data left from the previous connection.
        _state.value = SessionState(conn = ConnState.CONNECTING, adapterName = t.displayName, demo = demo)
        mainJob = scope.launch { runConnection(t, p, retries) }
    }

    /** Full teardown — cancel coroutines, close the link. */
    fun disconnect() {
        // A cancelled scope cannot launch again, so a fresh one is built right away; otherwise the
        // next connect would launch nothing.
        scope.cancel()
        scope = newScope()
        mainJob = null; pollJob = null; sideJob = null
        // Lets the automatic DTC read run again on the next connection.
        autoDtcDone = false
        client?.shutdown()
        client = null
        val t = transport; transport = null
        // Close the transport asynchronously on parentScope; disconnectTransport drops failures.
        if (t != null) parentScope.launch(handler) { disconnectTransport(t) }
        _state.value = SessionState()
    }

    /** Manual car switch over the existing link — re-run init with the given profile. */
    fun switchProfile(p: VehicleProfile) {
        // Resetting autoDtcDone lets the automatic DTC read run again for the new profile.
        profile = p; autoDtcDone = false
        // Clears only per-car data; conn, adapterName and demo are kept for the existing link.
        _state.update {
            it.copy(
                dtcs = emptyList(),
                dtcReadAt = null,
                vin = null,
                freeze = null,
            )
        }
        // Re-run init over the existing link only when connected; otherwise only the profile and
        // state are updated.
        if (connected) scope.launch {
            // Polling stops before init and restarts after it, so no polling runs during init.
            stopPolling()
            // Init holds opMutex, so it never interleaves with other work that takes the same
            // lock.
            opMutex.withLock { client?.let { c -> initCar(c, p) } }
            startPolling()
        }
    }

    // Connection loop: opens the transport, starts a new session, checks the adapter,
    // initialises the car and then waits for the link to drop. Open errors, a silent
    // adapter and lost links are retried with backoff while autoReconnect is on.
    private suspend fun runConnection(t: Transport, first: VehicleProfile, maxOpenRetries: Int) {
        var opens = 0
        var followUps = 0
        var dropped = 0
        var firstEstablish = true
        while (coroutineContext.isActive) {
            val wasEstablished = _state.value.everConnected
            try {
                t.open()
            } catch (ce: CancellationException) {
                // Cancellation is rethrown so that stopping the loop is never counted as a failed
                // open and retried.
                throw ce
            } catch (e: Exception) {
                // If the scope was cancelled while open() failed with another exception, this
                // stops here instead of backing off or reporting FAILED.
                coroutineContext.ensureActive()
                // Once a session has ever connected, the open retry limit is 6 whatever
                // maxOpenRetries says.
                if (autoReconnect && opens < if (wasEstablished) Backoff.MAX_ATTEMPTS else maxOpenRetries) {
                    _state.update {
                        it.copy(
                            conn = ConnState.RECONNECTING,
                            reconnectAttempt = opens + 1,
                            lastError = t.lastError,
                            openFailed = true,
                        )
                    }
                    val d = Backoff.delayMs(opens, backoffBaseMs)
                    opens++
                    delay(d)
                } else {
                    _state.update {
                        it.copy(conn = ConnState.FAILED, lastError = t.lastError ?: e.message, openFailed = true)
                    }
                    return
                }
                continue
            }

            sessionCounter++
            val sid = sessionCounter
            guard.onNewSession(sid)
            // The previous client is shut down before its replacement is created, so only one
            // client drives the transport.
            client?.shutdown()
            val c = ElmClient(t, scope, timeoutMs, sessionId = sid, now = now, log = log)
            client = c
            log.add("== session $sid: ${t.displayName}")

            _state.update {
                it.copy(
                    conn = ConnState.INITIALIZING,
                    reconnectAttempt = 0,
                    lastError = null,
                    openFailed = false,
                )
            }
            // The adapter check holds opMutex so it never interleaves with another operation on
            // the client.
            val adapterAnswered = opMutex.withLock { adapterAnswers(c) }
            // If the link already dropped, the silence is not counted here; the link-lost branch
            // below handles it.
            if (!adapterAnswered && t.state.value == LinkState.OPEN) {
                log.add("!! no reply to ATI/ATZ")
                client?.shutdown(); client = null
                try { t.close() } catch (_: Throwable) {}
                followUps++
                val retryAnswer =
                    autoReconnect && followUps <= if (wasEstablished) Backoff.MAX_ATTEMPTS else minOf(maxOpenRetries, SILENT_RETRIES)
                _state.update {
                    it.copy(
                        conn = if (retryAnswer) ConnState.RECONNECTING else ConnState.FAILED,
                        reconnectAttempt = followUps,
                        adapterSilent = true,
                        adapterAlive = false,
                    )
                }
                if (!retryAnswer) return
                // The first silent retry uses backoff step 0.
                delay(Backoff.delayMs(followUps - 1, backoffBaseMs))
                continue
            }
            opens = 0

            if (t.state.value == LinkState.OPEN) {
                followUps = 0
                _state.update { it.copy(adapterSilent = false, adapterAlive = true) }
                val p = profile ?: first
                opMutex.withLock {
                    // the probe only runs before the first successful connection
                    if (firstEstablish) runProbe(c, p)
                    initCar(c, p)
                }
            }

            // Initialisation may have dropped the link; six drops in a row without reaching
            // CONNECTED give up.
            if (t.state.value != LinkState.OPEN) {
                onLinkLost(t)
                dropped++
                val retry = autoReconnect && dropped <= Backoff.MAX_ATTEMPTS
                _state.update { it.copy(conn = if (retry) ConnState.RECONNECTING else ConnState.FAILED, reconnectAttempt = dropped) }
                if (!retry) return
                delay(Backoff.delayMs(dropped - 1, backoffBaseMs))
                continue
            }

            // Later reconnects skip the probe and only rerun initCar.
            firstEstablish = false
            dropped = 0
            _state.update { it.copy(conn = ConnState.CONNECTED, linkLost = false, everConnected = true) }

            val p = profile ?: first
            // The VIN is read once per ObdSession, not on every reconnect.
            if (p.standardVin && !_state.value.vinRead) readVin()
            startPolling()
            startSideJob(t)

            // wait until the link leaves the open state
            t.state.first { it != LinkState.OPEN }

            onLinkLost(t)
            // An IDLE state means no reconnect is attempted after the link drops.
            if (autoReconnect && _state.value.conn != ConnState.IDLE) {
                _state.update { it.copy(conn = ConnState.RECONNECTING, reconnectAttempt = 1) }
                delay(Backoff.delayMs(0, backoffBaseMs))
                // One backoff wait has already passed, so a failed reopen continues from step 1
                // and reports attempt 2.
                opens = 1
            } else {
                _state.update { it.copy(conn = ConnState.FAILED) }
                return
            }
        }
    }

    /** Adapter responsive = err ∉ {TIMEOUT,LINK_LOST} — every byte the adapter returns
     *  after "ATI" counts, however corrupt. Retry once with ATZ in between. */
    private suspend fun adapterAnswers(c: ElmClient): Boolean {
        // Any non-timeout reply ends the loop as responsive, including a reply to ATZ; the reset
        // gets a fixed 3000 ms instead of the client timeout.
        for ((cmd, timeout) in listOf("ATI" to c.timeoutMs, "ATZ" to 3000L, "ATI" to c.timeoutMs)) {
            val r = c.send(cmd, timeout)
            // A lost link is final, so no ATZ retry is attempted.
            if (r.status == ElmStatus.LINK_LOST) return false
            if (r.status != ElmStatus.TIMEOUT) return true
        }
        return false
    }

    /** The link died mid-op: stop polling, drop the client and mark the session
     *  as link-lost; recheck() reconnects. */
    private fun onLinkLost(t: Transport) {
        stopPolling()
        sideJob?.cancel(); sideJob = null
        client?.shutdown(); client = null
        log.add("!! link lost (${t.lastError ?: "-"})")
        // Readings are cleared so stale values aren't shown after the link dies.
        _state.update {
            it.copy(
                lastError = t.lastError ?: "link lost",
                values = emptyMap(),
                dtcBusy = false,
                linkLost = true,
            )
        }
        event("ev_link_lost")
    }

    fun recheck() {
        val p = profile ?: return
        // Without a connection or live PIDs, this falls through to a full probe and init.
        if (connected && p.livePids.isNotEmpty()) {
            // Connected with live PIDs: re-init the car only, without a new probe.
            scope.launch {
                stopPolling()
                // The client may have been dropped by onLinkLost before the lock is taken; init is
                // then skipped, but polling still restarts.
                opMutex.withLock { client?.let { initCar(it, p) } }
                startPolling()
            }
            return
        }
        selfTest()
    }

    /** Re-probe adapter details and supply voltage into the session state. */
    private suspend fun runProbe(c: ElmClient, p: VehicleProfile) {
        _state.update { it.copy(probing = true) }
        val info = AdapterProbe.run(c, transport?.displayName ?: "", p.requiredAdapterCommands)
        _state.update {
            it.copy(
                probing = false,
                adapter = info,
                voltage = info.voltage,
                carStatus = info.carStatus ?: it.carStatus,
            )
        }
    }

    /** Stops polling, probes the adapter and re-inits the car under the op lock,
     *  then polls again. */
    fun selfTest() {
        val c = client ?: return
        val p = profile ?: return
        scope.launch {
            stopPolling()
            opMutex.withLock {
                // Probe first, then init.
                runProbe(c, p)
                initCar(c, p)
            }
            startPolling()
        }
    }

    suspend fun sendRaw(command: String): ElmReply {
        val elm = client ?: return ElmReply.failure(command, ElmStatus.LINK_LOST, "Not connected")
        val reply = elm.send(command)
        when (reply.status) {
            ElmStatus.LINK_LOST -> _state.update { it.copy(carStatus = ElmStatus.LINK_LOST) }
            ElmStatus.ERROR -> _state.update { it.copy(carStatus = ElmStatus.ERROR) }
            else -> {}
        }
        return reply
    }

    private suspend fun initCar(elm: ElmClient, p: VehicleProfile) {
        val steps = listOf("ATZ", "ATE0", "ATL0", "ATS0", "ATH1", "ATAT1", "ATST64", p.bus.protocolCommand)
        for (cmd in steps) {
            // ATZ resets the adapter, so it gets a fixed 3000 ms.
            val t = if (cmd == "ATZ") 3000L else elm.timeoutMs
            elm.send(cmd, t)
        }
        val volt = elm.send("ATRV")
        val voltage = if (volt.ok) AdapterProbe.parseVoltage(volt.text) else null

        var supportedPids = emptySet<Int>()
        var supportedKnown = false
        var carStatus: ElmStatus? = null
        if (p.livePids.isNotEmpty() || p.standardDtc || p.standardVin) {
            val r = readSupported(elm)
            supportedPids = r.first
            carStatus = r.second
            supportedKnown = supportedPids.isNotEmpty()
            // Any reported PID means the car answered. An OK reply with no PIDs counts as NO_DATA.
            if (supportedKnown) carStatus = ElmStatus.OK
            else if (carStatus == ElmStatus.OK) carStatus = ElmStatus.NO_DATA
        }
        // Ask the adapter which protocol it settled on.
        val proto = elm.send("ATDPN").takeIf { it.ok }?.text

        _state.update {
            it.copy(
                voltage = voltage ?: it.voltage,
                protocol = proto,
                supported = supportedPids,
                supportedKnown = supportedKnown,
                odoSupported = if (supportedKnown) 0xA6 in supportedPids else it.odoSupported,
                carStatus = (if (carStatus == ElmStatus.LINK_LOST) null else carStatus) ?: it.carStatus,
            )
        }
    }

    private suspend fun readSupported(elm: ElmClient): Pair<Set<Int>, ElmStatus> {
        val all = HashSet<Int>()
        var firstStatus: ElmStatus? = null
        var offset = 0x00
        while (offset <= 0xC0) {
            // The first support query allows at least 5000 ms, longer than the normal per-command
            // timeout.
            val r = elm.send("01%02X".format(offset), if (offset == 0) maxOf(5000L, elm.timeoutMs) else elm.timeoutMs)
            // Only the first query's status is kept and returned, even when a later block fails.
            if (firstStatus == null) firstStatus = r.status
            // On failure, the PIDs gathered so far are still returned.
            if (!r.ok) return all to firstStatus
            var got = false
            for (m in r.messages()) {
                val d = m.data
                // The reply must echo mode 0x41 and the queried offset and carry four bitmap
                // bytes. Bytes are masked with 0xFF because Kotlin bytes are signed.
                if (d.size >= 6 && (d[0].toInt() and 0xFF) == 0x41 && (d[1].toInt() and 0xFF) == offset) {
                    all.addAll(Pids.supported(offset, d.copyOfRange(2, 6)))
                    got = true
                }
            }
            if (!got) return all to firstStatus
            offset += 0x20
            // Each reply's last bit marks whether the next 32-PID block (offset + 0x20) exists;
            // when it is absent from the set, the chain ends. For example, after 0100 the next
            // query is 0120 only if 0x20 was reported.
            if (offset !in all) return all to firstStatus
        }
        return all to (firstStatus ?: ElmStatus.TIMEOUT)
    }

    fun startPolling() {
        val p = profile ?: return
        if (!pollingEnabled || !connected || p.livePids.isEmpty()) return
        if (pollJob?.isActive == true) return
        pollJob = scope.launch { pollLoop(p) }
    }

    fun stopPolling() {
        pollJob?.cancel()
        pollJob = null
        _state.update { it.copy(polling = false) }
    }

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
                    sleep.reset(); _state.update { it.copy(carAsleep = false) }; event("ev_car_awake")
                } else {
                    // An OK reply that carries no messages is reported as NO_DATA.
                    _state.update { it.copy(carStatus = if (reply.ok) ElmStatus.NO_DATA else reply.status) }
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
                listOf(0x01, 0x31, 0x21)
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
                            carStatus = if (reply.ok) ElmStatus.NO_DATA else reply.status)
                    }
                    event("ev_car_asleep"); delay(POLL_WAIT_ASLEEP); break
                }
            }

            cycle++
            if (cycle % 5 == 0) {
                val rv = opMutex.withLock { c.send("ATRV") }
                if (rv.ok) AdapterProbe.parseVoltage(rv.text)?.let { v ->
                    _state.update { it.copy(voltage = v) }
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

    /** True if the adapter no longer answers: the link is then closed. */
    private suspend fun hangs(c: ElmClient): Boolean {
        // The probe takes the same lock as polling, so it never interleaves with another command.
        // A failed close is ignored; the method still reports a hang.
        if (opMutex.withLock { adapterAnswers(c) }) return false
        log.add("!! the adapter does not answer: reopening the link")
        val t = transport
        if (t != null) {
            runCatching { t.close() }
        }
        return true
    }

    private suspend fun pollOne(c: ElmClient, pid: Int, sleep: SleepDetector): ElmReply? {
        // Mode 01 plus the PID as two uppercase hex digits, e.g. pid 12 gives "010C". The lock
        // covers only the send, so other commands can run between polls.
        val reply = opMutex.withLock { c.send("01%02X".format(pid)) }
        // Lost link: reported to the caller (null). A timeout is not
        // treated as a dead link.
        if (reply.status == ElmStatus.LINK_LOST) return null
        // Timeouts and other non-LINK_LOST replies still reach the sleep detector.
        sleep.onReply(reply)
        // decode the PID and apply it to the state
        Pids.dataFor(pid, reply.messages())?.second?.let { data ->
            applyPid(pid, data)
        }
        return reply
    }
    /**
     * Background job: demo signals and 12 V voltage, on their own cadence
     * (100 ms loop).
     */
    private fun startSideJob(t: Transport) {
        // At most one side loop runs per session.
        sideJob?.cancel()
        sideJob = scope.launch {
            var lastVoltageAt = now()
            while (currentCoroutineContext().isActive && connected) {
                if (_state.value.demo) {
                    if (t is DemoSignalSource) {
                        val signals = t.demoSignals()
                        _state.update { it.copy(demoSignals = signals, speedAt = if (signals.containsKey(Sig.SPEED)) now() else it.speedAt) }
                    }
                }
                // Profile without live PIDs: read the voltage (ATRV) every 10 s
                val prof = profile
                // Only a profile without live PIDs triggers voltage reads. The first read comes 10 s
                // after start.
                if (prof != null && prof.livePids.isEmpty() && now() - lastVoltageAt >= VOLT_MS) {
                    // The timestamp is taken before sending, so a failed read waits another 10 s
                    // instead of retrying every 100 ms.
                    lastVoltageAt = now()
                    // A missing client ends the whole side job, demo signals included.
                    val c = client ?: return@launch
                    val r = opMutex.withLock { c.send("ATRV") }
                    if (r.ok) {
                        val v = AdapterProbe.parseVoltage(r.text)
                        if (v != null) _state.update { it.copy(voltage = v) }
                    }
                }
                delay(SIDE_MS)
            }
        }
    }

    private fun applyPid(pid: Int, data: ByteArray) {
        when (pid) {
            0x01 -> Pids.milStatus(data)?.let { ms ->
                _state.update { it.copy(mil = ms) }
                // MIL lit for the first time: read the trouble codes automatically.
                // A user setting, never on by default.
                if (ms.milOn && autoReadDtc && !autoDtcDone) {
                    val p = profile
                    // The flag is set only when the profile supports standard DTCs. Otherwise a
                    // later MIL report can try again.
                    if (p != null && p.standardDtc) { autoDtcDone = true; readDtc(silent = true) }
                }
            }
            // These PIDs bypass BY_PID and fill their own fields. Payloads shorter than 2 bytes
            // are dropped and the old value is kept.
            0x21 -> if (data.size >= 2) _state.update { it.copy(distMilKm = Pids.DIST_MIL.decode(data)) }
            0x31 -> if (data.size >= 2) _state.update { it.copy(distSinceClearKm = Pids.DIST_CLEARED.decode(data)) }
            else -> {
                val spec = Pids.BY_PID[pid] ?: return
                // Short payloads leave the previous value untouched.
                if (data.size >= spec.bytes) {
                    val value = spec.decode(data)
                    val at = now()
                    _state.update {
                        it.copy(
                            values = it.values + (pid to value),
                            speedAt = if (pid == Pids.SPEED.pid) at else it.speedAt
                        )
                    }
                }
            }
        }
    }

    fun readVin() {
        val c = client ?: return
        scope.launch {
            // The timeout is never below 3 s, so 1000 becomes 3000 and 5000 stays 5000.
            val reply = opMutex.withLock { c.send("0902", max(c.timeoutMs, 3000L)) }
            val vin = Vin.fromMode09(reply.messages())
            _state.update {
                it.copy(
                    vin       = vin?.let { Vin.info(it) } ?: it.vin,
                    vinRead = true
                )
            }
        }
    }

    fun readCarInfo() {
        val c = client ?: return
        scope.launch {
            // Called outside the withLock below because it takes opMutex itself, and a Mutex is
            // not reentrant.
            readVinNow(c)

            // Odometer plus the other car-info PIDs; a PID is skipped when the supported
            // list is known and does not contain it.
            val snapshot = _state.value
            // The lock is held for the whole loop so no other command can interleave with these
            // requests.
            opMutex.withLock {
                for (pid in listOf(0xA6, 0x31, 0x21, 0x01)) {
                    // When the supported list is not known yet, every PID is tried.
                    if (snapshot.supportedKnown && pid !in snapshot.supported) continue
                    // For example, 0xA6 gives "01A6" and 0x01 gives "0101".
                    val cmd  = "01%02X".format(pid)
                    val reply = c.send(cmd)
                    val data = Pids.dataFor(pid, reply.messages())?.second ?: continue
                    if (pid == 0xA6) {
                        // The odometer needs at least 4 data bytes; a shorter reply leaves state
                        // unchanged.
                        if (data.size >= 4) {
                            _state.update {
                                it.copy(
                                    odometerKm = Pids.ODOMETER.decode(data),
                                    odoSupported = true
                                )
                            }
                        }
                    } else {
                        applyPid(pid, data)
                    }
                }
            }
            // Only a known list without 0xA6 clears the flag; a failed reply does not.
            if (snapshot.supportedKnown && 0xA6 !in snapshot.supported) {
                _state.update { it.copy(odoSupported = false) }
            }
        }
    }

    private suspend fun readVinNow(c: ElmClient) {
        val p = profile ?: return
        if (!p.standardVin) return

        // Use 0902 with a timeout of at least 3 seconds.
        val reply = opMutex.withLock { c.send("0902", max(c.timeoutMs, 3000L)) }
        // An unparsed reply leaves state untouched, and vinRead is not set, unlike in readVin.
        Vin.fromMode09(reply.messages())?.let { vin ->
            _state.update { it.copy(vin = Vin.info(vin), vinRead = true) }
        }
    }

    /** Reads VIN, odometer, fuel level, trouble codes and SoC for a report; null when not connected. */
    suspend fun readForReport(): ReportRead? {
        val c = client ?: return null
        val p = profile ?: return null
        if (!connected) return null
        val snap = _state.value
        var vin: String? = null
        var odo: Double? = null
        var fuel: Double? = null
        var soc: Double? = null
        var dtcCodes: List<String>? = null
        // The lock keeps other commands from interleaving with this sequence on the adapter.
        val extraVin: String? = opMutex.withLock {
            if (p.standardVin) {
                // The VIN read gets at least 3 s
                vin = Vin.fromMode09(c.send("0902", maxOf(c.timeoutMs, 3000L)).messages())
            }
            if (p.livePids.isNotEmpty()) {
                // A zero or negative odometer counts as unread.
                odo = readForReportOne(snap, c, Pids.ODOMETER)?.takeIf { it > 0.0 }
                fuel = readForReportOne(snap, c, Pids.FUEL_LEVEL)
            }
            if (p.standardDtc) {
                val stored = c.send(DtcKind.STORED.mode, maxOf(c.timeoutMs, 3000L))
                // Pending codes are read only after a positive stored-code reply; otherwise
                // dtcCodes stays null, meaning "not read", not "no codes".
                if (stored.ok && stored.messages().any { it.data.isNotEmpty() && (it.data[0].toInt() and 0xFF) == DtcKind.STORED.replySid }) {
                    val pending = c.send(DtcKind.PENDING.mode, maxOf(c.timeoutMs, 3000L))
                    val list = DtcParser.parse(DtcKind.STORED, stored.messages()) +
                        DtcParser.parse(DtcKind.PENDING, pending.messages())
                    // A code reported as both stored and pending is listed once.
                    dtcCodes = list.map { it.code }.distinct()
                }
            }
            val reader = p.reader
            if (!p.standardVin && reader != null) {
                // Demo readings never set lastRealRead, so they cannot delay a real read.
                val lastReadTime = _state.value.extraAt ?: if (_state.value.demo) null else lastRealRead
                // The extra reader is throttled by minIntervalMs; inside the interval the cached
                // reading's VIN is reused instead of querying again.
                if (lastReadTime == null || (now() - lastReadTime) >= reader.minIntervalMs) {
                    _state.update { it.copy(extraAt = now(), extraBusy = true) }
                    if (!_state.value.demo) lastRealRead = now()
                    val result = reader.read(c)
                    _state.update { it.copy(extra = result, extraBusy = false) }
                    result.vin
                } else {
                    _state.value.extra?.vin
                }
            } else null
        }
        vin = extraVin ?: vin
        // Guard against a concurrent teardown/reconnect during the awaits above.
        if (client !== c || !connected) return null
        vin?.let { v ->
            if (_state.value.vin?.vin != v) _state.update { it.copy(vin = Vin.info(v), vinRead = true) }
        }
        // SoC comes from the current state, not from a new request.
        soc = SignalResolver.values(_state.value, p)[Sig.SOC]
        return ReportRead(vin, odo, fuel, soc, dtcCodes, now())
    }

    /** Read one report PID; null when it is known unsupported or the value isn't finite. */
    private suspend fun readForReportOne(s: SessionState, c: ElmClient, spec: PidSpec): Double? {
        // When support is not yet known, the PID is queried anyway.
        if (s.supportedKnown && spec.pid !in s.supported) return null
        val reply = c.send(spec.request)
        val d = Pids.decode(spec, reply.messages())
        return if (d == null || d.isInfinite() || d.isNaN()) null else d
    }

    /**
     * The odometer reading, or null when not connected, the car doesn't
     * report it, or it reads zero or less.
     */
    suspend fun readOdometer(): Double? {
        val c = client ?: return null
        if (!connected) return null
        // Returns null until the supported set lists the odometer PID, even while support is still
        // unknown.
        if (Pids.ODOMETER.pid !in _state.value.supported) return null
        return opMutex.withLock {
            val reply = c.send(Pids.ODOMETER.request)
            val d = Pids.decode(Pids.ODOMETER, reply.messages())
            if (d == null || d.isInfinite() || d.isNaN() || d <= 0) null else d
        }
    }

    /**
     * Read stored, pending and permanent trouble codes. If any stored code is
     * found, also read the freeze frame. A [silent] read posts no result event.
     */
    fun readDtc(silent: Boolean = false) {
        val c = client ?: return
        val p = profile ?: return
        if (!p.standardDtc) {
            event("ev_dtc_profile"); return
        }
        scope.launch {
            _state.update { it.copy(dtcBusy = true) }
            val found = mutableListOf<Dtc>()
            // Any OK reply counts as a successful read.
            var anyOk = false
            opMutex.withLock {
                val modes = listOf(DtcKind.STORED, DtcKind.PENDING, DtcKind.PERMANENT)
                for (kind in modes) {
                    // Trouble-code queries wait at least 3000 ms; with a client timeout of 1000 ms
                    // this sends 3000, with 5000 it keeps 5000.
                    val r = c.send(kind.mode, timeout = maxOf(c.timeoutMs, 3000L))
                    if (r.ok) anyOk = true
                    found += DtcParser.parse(kind, r.messages())
                }
            }
            _state.update {
                // A successful read replaces the codes and drops the old freeze frame; a failed
                // read keeps the previous codes.
                if (anyOk) it.copy(dtcs = found, dtcReadAt = now(), dtcBusy = false, freeze = null) else it.copy(dtcBusy = false)
            }
            if (!silent) event(if (anyOk) "ev_dtc_read" else "ev_dtc_fail", found.size.toString())
            // Called after the lock is released: Mutex is not reentrant, so readFreezeFrame taking
            // opMutex inside it would suspend forever.
            if (found.any { it.kind == DtcKind.STORED }) readFreezeFrame(c)
        }
    }

    private suspend fun readFreezeFrame(c: ElmClient) {
        opMutex.withLock {
            // Mode 02 PID 02 names the code that stored the frame; without it there is no frame.
            val dtc = c.send("020200")
            val code = FreezeFrames.code(FreezeFrames.dataFor(0x02, dtc.messages())) ?: return@withLock
            val values = HashMap<Int, Double>()
            for (spec in FreezeFrames.PIDS) {
                // PID 0x0C formats as "020C00".
                val r = c.send("02%02X00".format(spec.pid))
                val data = FreezeFrames.dataFor(spec.pid, r.messages()) ?: continue
                // A reply shorter than the PID's byte count is skipped rather than decoded.
                if (data.size < spec.bytes) continue
                values[spec.pid] = spec.decode(data)
            }
            // Attach the frame only while trouble codes are present.
            _state.update { if (it.dtcs.isNotEmpty()) it.copy(freeze = FreezeFrame(code, values)) else it }
        }
    }

    fun clearDtcConfirmed(userConfirmed: Boolean) {
        // A null profile is refused too.
        if (profile?.standardDtc != true) { event("ev_dtc_profile"); return }
        val permit = guard.confirm(connected, userConfirmed)
            .getOrElse { (it as? DtcClearGuard.GuardException)?.reason?.let { r -> event("ev_clear_denied", r.name) } ?: event("ev_clear_denied"); return }
        scope.launch {
            _state.update { it.copy(dtcBusy = true) }
            val c = client
            // The permit is checked again here, because the connection can change between confirm
            // and launch.
            val block = guard.check(permit, connected)
            if (c == null || block != null) {
                _state.update { it.copy(dtcBusy = false) }
                event("ev_clear_denied", (block?.name ?: "NOT_CONNECTED"))
                return@launch
            }
            // Polling stops so it does not interleave with the clear; it restarts on both
            // outcomes.
            stopPolling()
            val r = opMutex.withLock { c.clearDtc(permit) }
            // A clear counts only if the transport succeeded and the parser accepts the reply.
            val accepted = r.ok && DtcParser.clearAccepted(r.messages())
            if (accepted) guard.onCleared()
            _state.update {
                if (accepted) it.copy(clearedInSession = guard.clearedInSession, dtcs = emptyList(), dtcReadAt = null, dtcBusy = false)
                else it.copy(clearedInSession = guard.clearedInSession, dtcBusy = false)
            }
            event(if (accepted) "ev_cleared" else "ev_clear_fail", r.status.name)
            startPolling()
            if (accepted) readDtc()
        }
    }

    fun refreshExtra() {
        val c = client ?: return
        val p = profile ?: return
        val reader = p.reader ?: return
        // Without a stored extraAt, real sessions fall back to the last real read time for
        // throttling; demo sessions do not throttle.
        val last = _state.value.extraAt ?: if (_state.value.demo) null else lastRealRead
        if (last != null && now() - last < reader.minIntervalMs) {
            // Wait time is rounded up to whole seconds, e.g. minIntervalMs 5000 with 1200 ms
            // elapsed leaves 3800 ms, shown as 4.
            event("ev_wait", (((reader.minIntervalMs - (now() - last)) + 999) / 1000).toString())
            return
        }
        scope.launch {
            // extraAt is stamped before the read starts, so the interval counts from the request
            // and a second tap is throttled while this read runs.
            _state.update { it.copy(extraBusy = true, extraAt = now()) }
            if (!_state.value.demo) lastRealRead = now()
            val res = opMutex.withLock { reader.read(c) }
            _state.update {
                val keepVin = it.vin ?: res.vin?.let(Vin::info)   // keep first VIN, don't re-learn
                it.copy(extra = res, extraBusy = false, vin = keepVin)
            }
            if (res.error != null) { log.add("!! ${res.error}"); event("ev_extra_fail") }
        }
    }

    companion object {
        const val SIDE_MS = 100L
        const val SILENT_RETRIES = 1
        const val SLEEP_PROBE_MS = 30000L
        const val VOLT_MS = 10000L
        private const val ASLEEP_AFTER = 3           // unanswered polls -> asleep
        private const val BROADCAST_EVERY = 5        // broadcast rounds every N cycles
        private const val POLL_GAP = 60L             // ms between burst requests
        private const val POLL_WAIT_ASLEEP = 30000L  // ms asleep-branch waits
    }
}
