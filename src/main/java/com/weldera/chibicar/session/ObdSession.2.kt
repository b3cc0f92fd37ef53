package com.weldera.chibicar.session

import com.weldera.chibicar.elm.CommandLog
import com.weldera.chibicar.elm.ElmClient
import com.weldera.chibicar.profile.VehicleProfile
import com.weldera.chibicar.transport.LinkState
import com.weldera.chibicar.transport.Transport
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ObdSession(
    private val now: () -> Long,
    private val log: CommandLog,
    private val backoffBaseMs: Long,
    private var autoReconnect: Boolean = false,
) {
    companion object

    private var client: ElmClient? = null
    private var profile: VehicleProfile? = null
    private var sessionCounter = 0L
    private var transport: Transport? = null
    private val _state = MutableStateFlow(SessionState())
    val state: StateFlow<SessionState> = _state.asStateFlow()
    private val guard = DtcClearGuard()
    private var scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val opMutex = Mutex()
    private var timeoutMs: Long = ElmClient.DEFAULT_TIMEOUT_MS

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
                if (autoReconnect && opens < if (wasEstablished) 6 else maxOpenRetries) {
                    _state.update {
                        it.copy(
                            conn = ConnState.RECONNECTING,
                            attempts = opens + 1,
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
                    attempts = 0,
                    lastError = null,
                    initFailed = false,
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
                    autoReconnect && followUps <= if (wasEstablished) 6 else minOf(maxOpenRetries, 1)
                _state.update {
                    it.copy(
                        conn = if (retryAnswer) ConnState.RECONNECTING else ConnState.FAILED,
                        attempts = followUps,
                        adapterSilent = true,
                        adapterReady = false,
                    )
                }
                if (!retryAnswer) return
                // The first silent retry uses backoff step 0.
                val hd = Backoff.delayMs(followUps - 1, backoffBaseMs)
                delay(hd)
                continue
            }
            opens = 0

            if (t.state.value == LinkState.OPEN) {
                followUps = 0
                _state.update { it.copy(adapterSilent = false, adapterReady = true) }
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
                val retry = autoReconnect && dropped <= 6
                _state.update { it.copy(conn = if (retry) ConnState.RECONNECTING else ConnState.FAILED, attempts = dropped) }
                if (!retry) return
                val d = Backoff.delayMs(dropped - 1, backoffBaseMs)
                delay(d)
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
                _state.update { it.copy(conn = ConnState.RECONNECTING, attempts = 1) }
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
}
