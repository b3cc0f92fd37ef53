package com.weldera.chibicar.profile

import com.weldera.chibicar.elm.u

/**
 * Leaf battery (LBC) and VCM reply parsing. Pure conversions.
 *
 * LBC replies to group requests start with 0x61 and the group number; the offsets below are
 * counted from the byte after those two.
 */
object LeafLbc {
    // Strips the response SID and group number, or null if they don't match.
    private fun body(d: ByteArray, sid: Int, pid: Int): ByteArray? =
        if (d.size >= 2 && d.u(0) == sid && d.u(1) == pid) d.copyOfRange(2, d.size) else null

    data class Group1(val hx: Double?, val ampHours: Double?)
    data class Group2(val cellsMv: List<Int>, val packVolts: Double?)

    /** Group 0x01: HX and amp-hours. */
    fun group1(reply: ByteArray): Group1? {
        val b = body(reply, 0x61, 0x01) ?: return null
        /**
         * Big-endian at offsets 26–27, in hundredths: 0x1F40 = 8000 gives 80.00. It is null when
         * the reply is too short.
         */
        val hx = if (b.size > 27) (b.u(26) * 256 + b.u(27)) / 100.0 else null
        /**
         * 24-bit big-endian at 33–35, divided by 10000: 0x04B000 = 307200 gives 30.72 Ah.
         */
        val ah = if (b.size > 35) ((b.u(33) shl 16) or (b.u(34) shl 8) or b.u(35)) / 10000.0 else null
        return Group1(hx, ah)
    }

    /** Group 0x02: 96 cell voltages (mV) + pack voltage (V). */
    fun group2(reply: ByteArray): Group2? {
        val b = body(reply, 0x61, 0x02) ?: return null
        // All 96 two-byte cells must be present. A short reply rejects the whole group.
        if (b.size < 96 * 2) return null
        val cells = (0 until 96).map { b.u(it * 2) * 256 + b.u(it * 2 + 1) }
        // Optional two bytes after the cells, in hundredths: 0x9470 gives 380.00 V.
        val packVolts = if (b.size > 96 * 2 + 1) (b.u(96 * 2) * 256 + b.u(96 * 2 + 1)) / 100.0 else null
        return Group2(cells, packVolts)
    }

    /** Group 0x04: four raw signed temperature bytes, every third byte from offset 2. */
    fun group4(reply: ByteArray): List<Int>? {
        val b = body(reply, 0x61, 0x04) ?: return null
        if (b.size < 12) return null
        // Reads offsets 2, 5, 8 and 11, hence the size check. Kotlin Byte is signed, so 0xF6 gives
        // -10.
        return (0 until 4).map { b[2 + it * 3].toInt() }
    }

    /** 16-bit counter from a read-by-identifier reply (0x62) for the given DID. */
    fun vcmCounter(reply: ByteArray, did: Int): Int? {
        // The reply must echo both DID bytes, high first.
        if (reply.size < 5 || reply.u(0) != 0x62 || reply.u(1) != (did shr 8) || reply.u(2) != (did and 0xFF)) return null
        return reply.u(3) * 256 + reply.u(4)
    }

    /** 12V current (DID 0x1183, signed A). */
    fun aux12vCurrent(reply: ByteArray): Double? {
        if (reply.size < 5 || reply.u(0) != 0x62 || reply.u(1) != 0x11 || reply.u(2) != 0x83) return null
        val raw = (reply.u(3) shl 8) or reply.u(4)
        // Two's complement with a 1/256 A step: 0xFF00 gives -256, which is -1.0 A.
        val signed = if (raw >= 0x8000) raw - 0x10000 else raw
        return signed / 256.0
    }
}
