package com.weldera.chibicar.profile

import com.weldera.chibicar.dash.DashSpec
import com.weldera.chibicar.dash.Sig
import com.weldera.chibicar.obd.PidSpec
import com.weldera.chibicar.obd.Pids

/** Default dashboard signal → standard PID mapping. */
private val DEFAULT_PID_SIGNALS: Map<Sig, Int> = mapOf(
    Sig.SPEED to Pids.SPEED.pid,
    Sig.RPM to Pids.RPM.pid,
    Sig.COOLANT to Pids.COOLANT.pid,
    Sig.FUEL to Pids.FUEL_LEVEL.pid,
    Sig.VOLT12 to Pids.MODULE_VOLTAGE.pid,
    Sig.LOAD to Pids.ENGINE_LOAD.pid,
)

/**
 * Members without getters must be supplied by every profile; the rest have defaults.
 */
interface VehicleProfile {
    val id: String
    val title: L3
    val make: String? get() = null
    val model: String? get() = null
    val year: Int? get() = null
    // Only Drive.EV selects the EV dash; every other drive gets the ICE layout.
    val drive: Drive

    /** Title shown on the dashboard; defaults to [title]. */
    val dashTitle: L3 get() = title

    val bus: BusConfig

    // Order matters here: the first five entries become mainPids.
    val livePids: List<PidSpec>

    /** First five live PIDs. */
    val mainPids: List<PidSpec> get() = livePids.take(5)

    /** Fast subset: the live PIDs whose PID number matches RPM or Speed. */
    val fastPids: List<PidSpec>
        get() = livePids.filter {
            // Matching is by PID number only, so fastPids keeps livePids order and may be empty.
            it.pid == Pids.RPM.pid || it.pid == Pids.SPEED.pid
        }

    /** Dashboard signal → PID number. */
    val pidSignals: Map<Sig, Int>
        get() = DEFAULT_PID_SIGNALS

    /** Dash display layout: EV or ICE, chosen by the profile's drive. */
    val dash: DashSpec get() = if (drive == Drive.EV) DashSpec.EV else DashSpec.ICE

    /** Extra signal ids per dashboard signal; none by default. */
    val extraSignals: Map<Sig, Set<String>> get() = emptyMap()

    val capabilities: List<Capability>
    val requiredAdapterCommands: Set<String>
    val standardDtc: Boolean
    val standardVin: Boolean
    val notes: List<L3> get() = emptyList()

    val healthKey: String? get() = null

    val capacityKey: String? get() = null

    /** Optional profile-specific reader; null when none. */
    val reader: ProfileReader? get() = null
}
