package com.weldera.chibicar.session

import com.weldera.chibicar.dash.Sig
import com.weldera.chibicar.dash.SignalResolver
import com.weldera.chibicar.elm.ElmClient
import com.weldera.chibicar.obd.DtcKind
import com.weldera.chibicar.obd.DtcParser
import com.weldera.chibicar.obd.Pids
import com.weldera.chibicar.obd.Vin
import com.weldera.chibicar.profile.VehicleProfile
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ObdSession(
    private val now: () -> Long = { System.currentTimeMillis() },
) {

    private val _state = MutableStateFlow(SessionState())

    private val opMutex = Mutex()

    private var client: ElmClient? = null

    private var profile: VehicleProfile? = null
    private var lastRealRead: Long? = null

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
                odo = (readForReportOne(snap, c, Pids.ODOMETER) as? Double)?.takeIf { it > 0.0 }
                fuel = readForReportOne(snap, c, Pids.FUEL_LEVEL) as? Double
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
                    _state.update { it.copy(extraAt = now(), extraReading = true) }
                    if (!_state.value.demo) lastRealRead = now()
                    val result = reader.read(c)
                    _state.update { it.copy(extra = result, extraReading = false) }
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

}
