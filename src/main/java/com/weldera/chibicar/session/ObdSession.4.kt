package com.weldera.chibicar.session

import com.weldera.chibicar.elm.AdapterProbe
import com.weldera.chibicar.elm.ElmClient
import com.weldera.chibicar.elm.ElmReply
import com.weldera.chibicar.elm.ElmStatus
import com.weldera.chibicar.obd.Pids
import com.weldera.chibicar.profile.VehicleProfile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * One live car session: link → adapter → car init → poll supported live PIDs → rolling buffer.
 */
class ObdSession(private val connection: AdapterConnection, parentScope: CoroutineScope, val timeoutMs: Long = 2000L) {
    private var scope = CoroutineScope(parentScope.coroutineContext + SupervisorJob())

    private val _state = MutableStateFlow(SessionState())
    val state: StateFlow<SessionState> = _state.asStateFlow()

    private var client: ElmClient? = null

    private var pollJob: Job? = null

    private var profile: VehicleProfile? = null

    private var pollingEnabled = false

    val connected: Boolean get() = client?.isConnected == true

    suspend fun sendRaw(command: String): ElmReply {
        val elm = client ?: return ElmReply.local(ElmStatus.LINK_LOST, "Not connected")
        val reply = elm.send(command)
        when (reply.status) {
            ElmStatus.LINK_LOST -> _state.update { it.copy(connected = false, carStatus = ElmStatus.LINK_LOST) }
            ElmStatus.ADAPTER_ERROR -> _state.update { it.copy(carStatus = ElmStatus.ADAPTER_ERROR) }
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
        var odometerSupported = false
        var carStatus: ElmStatus? = null
        if (p.livePids.isNotEmpty() || p.standardDtc || p.standardVin) {
            val r = readSupported(elm)
            supportedPids = r.first
            carStatus = r.second
            odometerSupported = supportedPids.isNotEmpty()
            // Any reported PID means the car answered. An OK reply with no PIDs counts as NO_DATA.
            if (odometerSupported) carStatus = ElmStatus.OK
            else if (carStatus == ElmStatus.OK) carStatus = ElmStatus.NO_DATA
        }
        // Ask the adapter which protocol it settled on.
        val proto = elm.send("ATDPN").takeIf { it.ok }?.text

        _state.update {
            it.copy(
                voltage = voltage ?: it.voltage,
                obdProtocol = proto,
                supportedPids = supportedPids,
                supportedRead = odometerSupported,
                blindPolling = !odometerSupported && p.livePids.isNotEmpty(),
                odoSupported = if (odometerSupported) 0xA6 in supportedPids else it.odoSupported,
                carStatus = (if (carStatus == ElmStatus.LINK_LOST) null else carStatus) ?: it.carStatus,
            )
        }
    }

    private suspend fun readSupported(elm: ElmClient): Pair<Set<Int>, ElmStatus> {
        val all = HashSet<Int>()
        var worst: ElmStatus? = null
        var offset = 0x00
        while (offset <= 0xC0) {
            // The first support query allows at least 5000 ms, longer than the normal per-command
            // timeout.
            val r = elm.send("01%02X".format(offset), if (offset == 0) maxOf(5000L, elm.timeoutMs) else elm.timeoutMs)
            // Only the first query's status is kept and returned, even when a later block fails.
            if (worst == null) worst = r.status
            // On failure, the PIDs gathered so far are still returned.
            if (!r.ok) return all to (worst ?: ElmStatus.TIMEOUT)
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
            if (!got) return all to (worst ?: ElmStatus.TIMEOUT)
            offset += 0x20
            // Each reply's last bit marks whether the next 32-PID block (offset + 0x20) exists;
            // when it is absent from the set, the chain ends. For example, after 0100 the next
            // query is 0120 only if 0x20 was reported.
            if (offset !in all) return all to (worst ?: ElmStatus.TIMEOUT)
        }
        return all to (worst ?: ElmStatus.TIMEOUT)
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
        _state.update { it.copy(pollingEnabled = false) }
    }

    private suspend fun pollLoop(p: VehicleProfile) {
        val elm = client ?: return
        while (connected && pollingEnabled) {
            // Circuit breaker: if the car stopped producing data (key-off sleep), stop spinning.
            if (_state.value.noDataStreak >= NO_DATA_FREEZE) {
                schedulePoll(scope, RESUME_PROBE_MS) { probeCar() }
                return
            }
            for (pid in p.livePids) {
                if (!pollingEnabled) break
                val r = elm.send("01%02X".format(pid))
                if (r.status == ElmStatus.LINK_LOST) {
                    // Clearing the client makes connected false, so startPolling cannot relaunch
                    // the loop.
                    client = null
                    _state.update { it.copy(connected = false, pollingEnabled = false, carStatus = ElmStatus.LINK_LOST) }
                    return
                }
                if (!r.ok) {
                    // NO_DATA etc: continue to next PID
                    continue
                }
                val payloads = r.payloadsFor(0x41, pid)
                if (payloads.isEmpty()) continue
                // A profile parser takes precedence over the standard decoder; only the first
                // payload is used.
                val dec = p.liveParsers[pid]?.invoke(payloads[0]) ?: Pids.decode(pid, payloads[0])
                decoded(pid, System.currentTimeMillis(), dec)
            }
            // The interval applies once per full round of PIDs, not per PID.
            delay(p.pollInterval.inWholeMilliseconds)
        }
    }

}
