/*
 * Defines a fallback vehicle profile that relies only on standard OBD-II. It uses automatic
 * protocol selection and a fixed list of eleven standard live PIDs. It reads DTCs and the VIN the
 * standard way, and all four of its capabilities are flagged as unverified.
 */
package com.weldera.chibicar.profile

import com.weldera.chibicar.obd.PidSpec
import com.weldera.chibicar.obd.Pids

/** Generic profile: standard SAE J1979 PIDs only, nothing vehicle-specific. */
object GenericObdProfile : VehicleProfile {
    override val id = "generic_obd"
    override val title = L3(
        ru = "Универсальный OBD-II",
        en = "Generic OBD-II",
        uk = "Універсальний OBD-II"
    )
    override val drive = Drive.ICE
    /**
     * ATSP0 asks an ELM327-style adapter to pick the bus protocol automatically, and the second
     * string is its human-readable form.
     */
    override val bus = BusConfig("ATSP0", "auto (ATSP0)")

    /**
     * This empty set means the profile names no extra adapter commands that it needs.
     */
    override val requiredAdapterCommands: Set<String> = emptySet()

    override val livePids: List<PidSpec> = listOf(
        Pids.RPM, Pids.SPEED, Pids.COOLANT, Pids.ENGINE_LOAD,
        Pids.MODULE_VOLTAGE, Pids.INTAKE_TEMP, Pids.THROTTLE,
        Pids.MAF, Pids.FUEL_LEVEL, Pids.AMBIENT, Pids.OIL_TEMP
    )

    override val standardDtc = true
    override val standardVin = true

    /**
     * The false flag matches what JsonProfile.parse produces for any capability entry that is not
     * marked "verified".
     */
    override val capabilities = listOf(
        Capability("cap_live_std", false, L3(
            ru = "Формулы — по SAE J1979; на машине не проверено.",
            en = "Formulas per SAE J1979; not verified on a car.",
            uk = "Формули — за SAE J1979; на машині не перевірено."
        )),
        Capability("cap_dtc_std", false),
        Capability("cap_vin", false),
        Capability("cap_odo", false, L3(
            ru = "PID A6 есть не у всех машин.",
            en = "Not every car supports PID A6.",
            uk = "PID A6 є не в усіх машин."
        ))
    )
}
