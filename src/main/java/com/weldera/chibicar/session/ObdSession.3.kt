package com.weldera.chibicar.session

import com.weldera.chibicar.elm.CommandLog
import com.weldera.chibicar.elm.ElmClient
import com.weldera.chibicar.elm.ElmStatus
import com.weldera.chibicar.elm.AdapterProbe
import com.weldera.chibicar.profile.VehicleProfile
import com.weldera.chibicar.transport.Transport
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ObdSession(
    dispatcher: CoroutineDispatcher = Dispatchers.Main,
) {
    /**
     * SupervisorJob keeps one failed launch from cancelling the other session coroutines.
     */
    private var scope = CoroutineScope(dispatcher + SupervisorJob())
    private var client: ElmClient? = null
    private var profile: VehicleProfile? = null
    private var sideJob: Job? = null
    private var transport: Transport? = null
    private val log = CommandLog()
    private val _state = MutableStateFlow(SessionState())
    private val opMutex = Mutex()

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
        // Readings and probe results are cleared so stale values aren't shown after the link dies.
        _state.update {
            it.copy(
                connectError = t.lastError ?: "link lost",
                liveValues = emptyMap(),
                readingDtcs = false,
                linkLost = true,
                probeResults = emptyMap(),
                ignitionOnOk = null,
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
                adapterInfo = info,
                supplyVoltage = info.voltage,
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

}
