package com.weldera.chibicar.session

import com.weldera.chibicar.elm.ElmClient
import com.weldera.chibicar.obd.Pids
import com.weldera.chibicar.obd.Vin
import com.weldera.chibicar.profile.VehicleProfile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.math.max

// This file is an excerpt of ObdSession. It holds the coroutine entry points that read the
// VIN and the car's supported data, plus the helper that reads the VIN on the open session.
// Members used here but declared elsewhere in the class:
//   val timeoutMs: Long
//   private fun applyPid(pid: Int, data: ByteArray)
class ObdSession {
    private val _state = MutableStateFlow(SessionState())
    val state: StateFlow<SessionState> = _state

    private var scope: CoroutineScope = CoroutineScope(Dispatchers.Main + Job())
    private val opMutex = Mutex()

    private var client: ElmClient? = null
    private var profile: VehicleProfile? = null

    fun readVin() {
        val c = client ?: return
        scope.launch {
            // The timeout is never below 3 s, so 1000 becomes 3000 and 5000 stays 5000.
            val reply = opMutex.withLock { c.send("0902", max(c.timeoutMs, 3000L)) }
            val vin = Vin.fromMode09(reply.messages())
            _state.update {
                it.copy(
                    vin       = vin?.let { Vin.info(it) } ?: it.vin,
                    vinLoaded = true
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
                                    odometerKm = Pids.ODOMETER.decode(data).toDouble(),
                                    odometerSupported = true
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
                _state.update { it.copy(odometerSupported = false) }
            }
        }
    }

    private suspend fun readVinNow(c: ElmClient) {
        val p = profile ?: return
        if (!p.standardVin) return

        // Use 0902 with a timeout of at least 3 seconds.
        val reply = opMutex.withLock { c.send("0902", max(c.timeoutMs, 3000L)) }
        // An unparsed reply leaves state untouched, and vinLoaded is not set, unlike in readVin.
        Vin.fromMode09(reply.messages())?.let { vin ->
            _state.update { it.copy(vin = Vin.info(vin), vinLoaded = true) }
        }
    }
}
