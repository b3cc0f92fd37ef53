package com.weldera.chibicar.telemetry

import java.security.SecureRandom

/**
 * Minimal UUID version 7: a 48-bit millisecond timestamp, version
 * 0b0111, RFC 4122 variant, the rest random.
 */
object Uuid7 {
    /** Accepts only the canonical lowercased 8-4-4-4-12 hex 7-variant form — look-alikes are rejected. */
    private val FORM = Regex("[0-9a-f]{8}-[0-9a-f]{4}-7[0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}")

    /** True only for a well-formed lowercased RFC-4122 variant-7 UUID — a corrupt/look-alike key is rejected. */
    fun valid(s: String?): Boolean = s != null && FORM.matches(s)

    /**
     * The output always matches FORM, so valid(create(...)) holds.
     */
    fun create(nowMs: Long, random: SecureRandom = SecureRandom()): String {
        val b = ByteArray(16)
        random.nextBytes(b)
        // Bytes 0–5 take the low 48 bits of nowMs big-endian. Higher bits are discarded.
        for (i in 0 until 6) b[i] = (nowMs shr ((5 - i) * 8)).toByte()
        b[6] = ((b[6].toInt() and 0x0F) or 0x70).toByte() // version 7
        b[8] = ((b[8].toInt() and 0x3F) or 0x80).toByte() // RFC 4122 variant
        val h = b.joinToString("") { "%02x".format(it) }
        return listOf(h.substring(0, 8), h.substring(8, 12), h.substring(12, 16),
            h.substring(16, 20), h.substring(20)).joinToString("-")
    }
}
