package com.weldera.chibicar.session

import com.weldera.chibicar.dash.Sig
import com.weldera.chibicar.elm.AdapterInfo
import com.weldera.chibicar.elm.ElmStatus
import com.weldera.chibicar.obd.Dtc
import com.weldera.chibicar.obd.FreezeFrame
import com.weldera.chibicar.obd.MilStatus
import com.weldera.chibicar.obd.VinInfo
import com.weldera.chibicar.profile.ExtraReadResult

/**
 * Immutable snapshot of the diagnostic session: connection and adapter status, live readings,
 * trouble codes, vehicle info and distance figures.
 *
 * `event`/`eventArg` carry an optional transition id and its argument.
 */
data class SessionState(
    val conn: ConnState = ConnState.IDLE,
    val adapterName: String = "",
    val demo: Boolean = false,
    val reconnectAttempt: Int = 0,
    val lastError: String? = null,
    val probing: Boolean = false,
    val adapter: AdapterInfo? = null,
    val voltage: Double? = null,
    val protocol: String? = null,
    val supported: Set<Int> = emptySet(),
    val supportedKnown: Boolean = false,
    val values: Map<Int, Double> = emptyMap(),
    val polling: Boolean = false,
    val carAsleep: Boolean = false,
    val mil: MilStatus? = null,
    val dtcs: List<Dtc> = emptyList(),
    val dtcReadAt: Long? = null,
    val dtcBusy: Boolean = false,
    val vin: VinInfo? = null,
    val vinRead: Boolean = false,
    val odoSupported: Boolean? = null,
    val odometerKm: Double? = null,
    val distSinceClearKm: Double? = null,
    val distMilKm: Double? = null,
    val extra: ExtraReadResult? = null,
    val extraAt: Long? = null,
    val extraBusy: Boolean = false,
    val clearedInSession: Boolean = false,
    val openFailed: Boolean = false,
    val adapterSilent: Boolean = false,
    val adapterAlive: Boolean = false,
    val carStatus: ElmStatus? = null,
    val linkLost: Boolean = false,
    val everConnected: Boolean = false,
    val demoSignals: Map<Sig, Double> = emptyMap(),
    val speedAt: Long? = null,
    val freeze: FreezeFrame? = null,
    val event: String? = null,
    val eventArg: String? = null,
)
