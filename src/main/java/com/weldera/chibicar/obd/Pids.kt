/*
 * Holds the Mode-01 signal table and decodes ECU responses with it. Each PidSpec pairs a PID, key,
 * unit, minimum payload length and a lambda over the payload bytes. ALL lists the specs and BY_PID
 * indexes them by PID. decode uses dataFor to find the first `41 <pid>` reply, rejects payloads
 * shorter than the spec's length, then runs the lambda.
 */
package com.weldera.chibicar.obd

import com.weldera.chibicar.elm.EcuMessage
import com.weldera.chibicar.elm.u

/** Mode-01 signal registry. */
object Pids {
    val ENGINE_LOAD = PidSpec(0x04, "sig_load", SigUnit.PERCENT, 1) { u(it, 0) * 100.0 / 255.0 }
    val COOLANT = PidSpec(0x05, "sig_coolant", SigUnit.CELSIUS, 1) { u(it, 0) - 40.0 }
    /**
     * Big-endian 16-bit value in quarter-RPM: A=0x1A (26), B=0xF8 (248) gives (26*256+248)/4 =
     * 1726.0.
     */
    val RPM = PidSpec(0x0C, "sig_rpm", SigUnit.RPM, 2) { (u(it, 0) * 256 + u(it, 1)) / 4.0 }
    val SPEED = PidSpec(0x0D, "sig_speed", SigUnit.KMH, 1) { u(it, 0).toDouble() }
    val INTAKE_TEMP = PidSpec(0x0F, "sig_iat", SigUnit.CELSIUS, 1) { u(it, 0) - 40.0 }
    val MAF = PidSpec(0x10, "sig_maf", SigUnit.GRAMS_PER_SEC, 2) { (u(it, 0) * 256 + u(it, 1)) / 100.0 }
    val THROTTLE = PidSpec(0x11, "sig_throttle", SigUnit.PERCENT, 1) { u(it, 0) * 100.0 / 255.0 }
    val DIST_MIL = PidSpec(0x21, "sig_dist_mil", SigUnit.KM, 2) { (u(it, 0) * 256 + u(it, 1)).toDouble() }
    val FUEL_LEVEL = PidSpec(0x2F, "sig_fuel", SigUnit.PERCENT, 1) { u(it, 0) * 100.0 / 255.0 }
    val DIST_CLEARED = PidSpec(0x31, "sig_dist_clr", SigUnit.KM, 2) { (u(it, 0) * 256 + u(it, 1)).toDouble() }
    val MODULE_VOLTAGE = PidSpec(0x42, "sig_ecu_v", SigUnit.VOLT, 2) { (u(it, 0) * 256 + u(it, 1)) / 1000.0 }
    val AMBIENT = PidSpec(0x46, "sig_ambient", SigUnit.CELSIUS, 1) { u(it, 0) - 40.0 }
    val OIL_TEMP = PidSpec(0x5C, "sig_oil", SigUnit.CELSIUS, 1) { u(it, 0) - 40.0 }
    val FUEL_RATE = PidSpec(0x5E, "sig_fuel_rate", SigUnit.LITERS_PER_HOUR, 2) { (u(it, 0) * 256 + u(it, 1)) / 20.0 }
    /**
     * The four bytes are built as a Long so a high bit in byte A cannot make the value negative;
     * the result is in tenths of a km.
     */
    val ODOMETER = PidSpec(0xA6, "sig_odo", SigUnit.KM, 4) {
        (u(it, 0).toLong() shl 24 or (u(it, 1).toLong() shl 16) or (u(it, 2).toLong() shl 8) or u(it, 3).toLong()) / 10.0
    }

    val ALL: List<PidSpec> = listOf(
        ENGINE_LOAD, COOLANT, RPM, SPEED, INTAKE_TEMP, MAF, THROTTLE, DIST_MIL, FUEL_LEVEL,
        DIST_CLEARED, MODULE_VOLTAGE, AMBIENT, OIL_TEMP, FUEL_RATE, ODOMETER,
    )
    /**
     * If two specs shared a PID, associateBy would keep the later one.
     */
    val BY_PID: Map<Int, PidSpec> = ALL.associateBy { it.pid }

    /** Decode PID 01 monitor status (byte A): MIL bit 7, DTC count bits 0–6. */
    fun milStatus(data: ByteArray): MilStatus? =
        if (data.isEmpty()) null else MilStatus((u(data, 0) and 0x80) != 0, u(data, 0) and 0x7F)

    /** Expand a support bitmap (up to 4 bytes) into the set of supported PID numbers (MSB = lowest PID). */
    fun supported(base: Int, data: ByteArray): Set<Int> {
        val out = HashSet<Int>()
        // Only the first four bytes are read; bit 0 is the MSB of byte 0 and maps to base+1, so
        // base 0x00 with byte 0 = 0x80 yields PID 1.
        for (bit in 0 until minOf(4, data.size) * 8) {
            if (((u(data, bit / 8) shr (7 - bit % 8)) and 1) == 1) out.add(base + bit + 1)
        }
        return out
    }

    /** The data bytes of a Mode-01 `41 <pid>` response, or null if the PID wasn't answered. */
    fun dataFor(pid: Int, msgs: List<EcuMessage>): Pair<String, ByteArray>? {
        for (m in msgs) {
            val d = m.data
            // The first matching message wins, even when several ECUs answer.
            if (d.size >= 2 && u(d, 0) == 0x41 && u(d, 1) == pid) return m.ecu to d.copyOfRange(2, d.size)
        }
        return null
    }

    /** Decode a standard Mode-01 signal from a multi-ECU response; null if absent/short. */
    fun decode(spec: PidSpec, msgs: List<EcuMessage>): Double? {
        val data = dataFor(spec.pid, msgs)?.second ?: return null
        // Keeps the lambdas from reading past the end of the payload.
        if (data.size < spec.bytes) return null
        return spec.decode(data)
    }
}
