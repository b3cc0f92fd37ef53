package com.weldera.chibicar.session

import com.weldera.chibicar.elm.ElmClient
import com.weldera.chibicar.obd.DtcParser
import com.weldera.chibicar.obd.Vin
import com.weldera.chibicar.profile.VehicleProfile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// The DTC-clearing and extra-data refresh flows run on the session scope
// and share the operation mutex with the other commands.
//
// Members used here but declared in other parts of the class:
//   val log: CommandLog
//   val connected: Boolean
//   private fun event(e: String, arg: String? = null)
//   fun startPolling()
//   fun stopPolling()
//   fun readDtc(force: Boolean = false)
class ObdSession(private var scope: CoroutineScope) {

    private var client: ElmClient? = null
    private var lastRealRead: Long? = null
    private var profile: VehicleProfile? = null
    private val now: () -> Long = { System.currentTimeMillis() }

    private val _state = MutableStateFlow(SessionState())
    val state: StateFlow<SessionState> = _state.asStateFlow()

    val guard = DtcClearGuard()
    private val opMutex = Mutex()          // one ELM327 conversation at a time

    fun clearDtcConfirmed(userConfirmed: Boolean) {
        // A null profile is refused too.
        if (profile?.standardDtc != true) { event("ev_dtc_profile"); return }
        val permit = guard.confirm(connected, userConfirmed)
            .getOrElse { (it as? DtcClearGuard.GuardException)?.reason?.let { r -> event("ev_clear_denied", r.name) } ?: event("ev_clear_denied"); return }
        scope.launch {
            _state.update { it.copy(confirmPendingClear = true) }
            val c = client
            // The permit is checked again here, because the connection can change between confirm
            // and launch.
            val block = guard.check(permit, connected)
            if (c == null || block != null) {
                _state.update { it.copy(confirmPendingClear = false) }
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
                if (accepted) it.copy(dtcCleared = guard.clearedInSession, dtcError = null, dtc = emptyList(), dtcPending = null, dtcReadAt = null, confirmPendingClear = false)
                else it.copy(dtcCleared = guard.clearedInSession, confirmPendingClear = false)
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

    companion object
}
