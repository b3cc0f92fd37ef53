package com.weldera.chibicar.obd

import com.weldera.chibicar.elm.EcuMessage
import com.weldera.chibicar.elm.u

object DtcParser {

    /** Decodes two DTC bytes; the top two bits pick the system: P=00, C=01, B=10, U=11. */
    fun decode(b0: Int, b1: Int): String {
        // Worked example: b0=0x01, b1=0x33 gives system P, digits 0,1,3,3, so the result is
        // "P0133".
        val sys = "PCBU"[(b0 shr 6) and 0x3]
        val d1 = (b0 shr 4) and 0x3
        val d2 = b0 and 0xF
        val d3 = (b1 shr 4) and 0xF
        val d4 = b1 and 0xF
        return String.format("%c%d%X%X%X", sys, d1, d2, d3, d4)
    }

    /** Flatten reply frames of the given kind into decoded codes, de-duplicated by (code, ecu). */
    fun parse(kind: DtcKind, msgs: List<EcuMessage>): List<Dtc> {
        val out = mutableListOf<Dtc>()
        for (msg in msgs) {
            val d = msg.data
            if (d.isEmpty() || u(d, 0) != kind.replySid) continue
            // The count byte may be present or omitted.
            // Accept either: with count byte the rest is count * 2 bytes; without it, the rest is pairs.
            val rest = d.size - 2
            // A count byte is used only if the rest is exactly twice its value. So 43 01 01 33
            // reads one code from offset 2, and an odd rest falls back to pairs.
            val usePairs = if (d.size < 2 || rest < 0 || rest % 2 != 0) true
            else rest != u(d, 1) * 2
            var t = if (usePairs) 1 else 2
            // Both bytes of a pair must fit, so a trailing odd byte is dropped.
            while (t + 1 < d.size) {
                val b0 = u(d, t)
                val b1 = u(d, t + 1)
                t += 2
                // 0000 pairs are padding, not codes.
                if (b0 == 0 && b1 == 0) continue
                val code = decode(b0, b1)
                // The same code from different ECUs is kept once per ECU.
                if (out.none { it.code == code && it.ecu == msg.ecu }) out += Dtc(code, msg.ecu, kind)
            }
        }
        return out
    }

    /** True if any ECU answered the clear request with a positive reply (0x44). */
    fun clearAccepted(msgs: List<EcuMessage>): Boolean =
        msgs.any { it.data.isNotEmpty() && u(it.data, 0) == 0x44 }
}
