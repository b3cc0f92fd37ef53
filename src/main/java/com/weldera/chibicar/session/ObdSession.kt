package com.weldera.chibicar.session

import com.weldera.chibicar.elm.CommandLog
import com.weldera.chibicar.elm.ElmClient
import com.weldera.chibicar.profile.VehicleProfile
import com.weldera.chibicar.transport.LinkState
import com.weldera.chibicar.transport.Transport
import kotlin.collections.emptyList
import kotlin.collections.emptyMap
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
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
        _state.update { it.copy(event = null, eventAtPid = null) }
    }

    private fun event(e: String?, arg: String? = null) =
        _state.update { it.copy(event = e, eventAtPid = arg) }

    // ── lifecycle ────────────────────────────────────────────────────────────

    /** Connect to a given transport. Cancels any in-flight connection first. */
    fun connect(t: Transport, p: VehicleProfile, demo: Boolean, retries: Int = 6) {
        // Tears down any earlier link and jobs first, so two connections never run side by side.
        disconnect()
        transport = t; profile = p
        // Replaces the whole state, dropping data left from the previous connection.
        _state.value = SessionState(conn = ConnState.CONNECTING, transportName = t.displayName, demo = demo)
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
        // Close the transport asynchronously on parentScope; failures go to [handler].
        if (t != null) parentScope.launch(handler) { t.disconnect() }
        _state.value = SessionState()
    }

    /** Manual car switch over the existing link — re-run init with the given profile. */
    fun switchProfile(p: VehicleProfile) {
        // Resetting autoDtcDone lets the automatic DTC read run again for the new profile.
        profile = p; autoDtcDone = false
        // Clears only per-car data; conn, transportName and demo are kept for the existing link.
        _state.update {
            it.copy(
                adapter = emptyMap(),
                dtcs = null,
                warnings = emptyList(),
                probe = null,
                vin = null,
                readiness = null,
                freezeFrame = null,
                adaptation = null,
                tsm = null,
                ecuInfo = null,
                lastReadAt = null,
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

    companion object {
        const val SIDE_MS = 100L
        const val SILENT_RETRIES = 1
        const val SLEEP_PROBE_MS = 30000L
        const val VOLT_MS = 10000L
    }
}
