package com.weldera.chibicar.session

import com.weldera.chibicar.elm.ElmClient
import com.weldera.chibicar.obd.Dtc
import com.weldera.chibicar.obd.DtcKind
import com.weldera.chibicar.obd.DtcParser
import com.weldera.chibicar.obd.FreezeFrame
import com.weldera.chibicar.obd.FreezeFrames
import com.weldera.chibicar.obd.PidSpec
import com.weldera.chibicar.obd.Pids
import com.weldera.chibicar.profile.VehicleProfile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * now supplies the dtcReadAt timestamp.
 */
class ObdSession(
    private val now: () -> Long,
) {
    var timeoutMs = ElmClient.DEFAULT_TIMEOUT_MS
        private set

    private val _state = MutableStateFlow(SessionState())
    val state: StateFlow<SessionState> = _state

    private lateinit var scope: CoroutineScope
    /**
     * Every adapter exchange holds this lock, so replies never interleave between commands.
     */
    private val opMutex = Mutex()
    private var client: ElmClient? = null
    private var profile: VehicleProfile? = null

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
            _state.update { it.copy(dtcReading = true) }
            val found = mutableListOf<Dtc>()
            // Any OK reply counts as a successful read.
            var anyOk = false
            opMutex.withLock {
                val modes = listOf(DtcKind.STORED, DtcKind.PENDING, DtcKind.PERMANENT)
                for (kind in modes) {
                    // Trouble-code queries wait at least 3000 ms; with a client timeout of 1000 ms
                    // this sends 3000, with 5000 it keeps 5000.
                    val r = c.send(kind.mode, timeoutMs = maxOf(c.timeoutMs, 3000L))
                    if (r.ok) anyOk = true
                    found += DtcParser.parse(kind, r.messages())
                }
            }
            _state.update {
                // A successful read replaces the codes and drops the old freeze frame; a failed
                // read keeps the previous codes.
                if (anyOk) it.copy(dtcs = found, dtcReadAt = now(), dtcReading = false, freezeFrame = null) else it.copy(dtcReading = false)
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
            val values = HashMap<Int, Any>()
            for (spec in FreezeFrames.PIDS) {
                // PID 0x0C formats as "020C00".
                val r = c.send("02%02X00".format(spec.pid))
                val data = FreezeFrames.dataFor(spec.pid, r.messages()) ?: continue
                // A reply shorter than the PID's byte count is skipped rather than decoded.
                if (data.size < spec.bytes) continue
                values[spec.pid] = spec.decode(data)
            }
            // Attach the frame only while trouble codes are present.
            _state.update { if (it.dtcs.isNotEmpty()) it.copy(freezeFrame = FreezeFrame(code, values)) else it }
        }
    }
}
