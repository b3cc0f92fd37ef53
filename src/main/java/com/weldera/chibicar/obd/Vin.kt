package com.weldera.chibicar.obd

import com.weldera.chibicar.elm.EcuMessage
import com.weldera.chibicar.elm.u
import java.util.Locale

/** VIN validation and decoding. */
object Vin {
    private val VALID = Regex("^[A-HJ-NPR-Z0-9]{17}$")
    /**
     * Position 9, the check digit, has weight 0, so it never feeds its own sum.
     */
    private val WEIGHTS = intArrayOf(8, 7, 6, 5, 4, 3, 2, 10, 0, 9, 8, 7, 6, 5, 4, 3, 2)

    /** A well-formed VIN: 17 chars of digits and capital letters except I, O and Q. */
    fun isWellFormed(vin: String): Boolean = VALID.matches(vin)

    /**
     * Only called after isWellFormed, so the -1 branch is not hit from checkDigit.
     */
    private fun translit(c: Char): Int = when (c) {
        in '0'..'9' -> c - '0'
        'A', 'J' -> 1
        'B', 'K', 'S' -> 2
        'C', 'L', 'T' -> 3
        'D', 'M', 'U' -> 4
        'E', 'N', 'V' -> 5
        'F', 'W' -> 6
        'G', 'P', 'X' -> 7
        'H', 'Y' -> 8
        'R', 'Z' -> 9
        else -> -1
    }

    /** Check digit (position 9) for [vin], or null when not well-formed. */
    fun checkDigit(vin: String): Char? {
        if (!isWellFormed(vin)) return null
        var sum = 0
        for (i in 0 until 17) sum += translit(vin[i]) * WEIGHTS[i]
        val r = sum % 11
        // Remainder 10 is written as 'X'; 0 to 9 become that digit.
        return if (r == 10) 'X' else ('0' + r)
    }

    /**
     * vin[8] is read only when checkDigit is non-null, which needs 17 characters.
     */
    fun checkDigitOk(vin: String): Boolean = checkDigit(vin)?.let { it == vin[8] } ?: false

    /** Decode the model year from VIN position 10, counting from 2010. */
    fun modelYear(vin: String): Int? {
        if (!isWellFormed(vin)) return null
        val codes = "ABCDEFGHJKLMNPRSTVWXY123456789" // skips I,O,Q,U,Z,0
        // 'A' gives 2010, 'Y' 2030, '1' 2031, '9' 2039.
        val i = codes.indexOf(vin[9])
        if (i < 0) return null
        return 2010 + i // ambiguity (e.g. 2001 vs 2031) left for the UI/caller to disambiguate
    }

    /**
     * Known WMIs (first 3 VIN chars) → make + suggested profile. Unknown WMIs return
     * (null, null).
     */
    fun byWmi(vin: String): Pair<String?, String?> = when (vin.take(3).uppercase(Locale.ROOT)) {
        "JN1" -> "Nissan" to "leaf_aze0_2013"
        "1N4" -> "Nissan" to "leaf_aze0_2013"
        "1C4" -> "Jeep / Chrysler" to "cherokee_kl_2016"
        else -> null to null
    }

    /** Full decode: check digit + make/model-year. */
    fun info(vin: String): VinInfo {
        val (make, profile) = byWmi(vin)
        return VinInfo(vin = vin, checkDigitOk = checkDigitOk(vin), make = make, suggestedProfile = profile, modelYear = modelYear(vin))
    }

    /** Extract a VIN from a Mode-09 InfoType-02 response: `49 02 01 <17 ASCII>` (leading count byte ignored). */
    fun fromMode09(msgs: List<EcuMessage>): String? {
        val sb = StringBuilder()
        for (m in msgs) {
            val d = m.data
            if (d.size < 3 || u(d, 0) != 0x49 || u(d, 1) != 0x02) continue
            // Index 2 is the count byte and is skipped.
            val body = d.copyOfRange(3, d.size) // after the PID-02 byte
            for (bb in body) {
                val c = (bb.toInt() and 0xFF).toChar()
                if (c in '0'..'9' || c in 'A'..'Z') sb.append(c)
            }
            // Stops after 17 characters; later messages are not read.
            if (sb.length >= 17) break
        }
        val s = sb.toString()
        // When more than 17 characters were gathered, only the last 17 are checked.
        return when {
            s.length < 17 -> null
            else -> s.takeLast(17).takeIf { isWellFormed(it) }
        }
    }

    /**
     * VIN from a Leaf VCM response payload `61 81 <ASCII>`: keeps digits and capital letters
     * and takes the first 17.
     */
    fun fromLeafVcm(data: ByteArray): String? {
        if (data.size < 3 || u(data, 0) != 0x61 || u(data, 1) != 0x81) return null
        // Fewer than 17 kept characters fail isWellFormed and give null.
        val s = data.copyOfRange(2, data.size).map { (it.toInt() and 0xFF).toChar() }.filter { it in '0'..'9' || it in 'A'..'Z' }.joinToString("").take(17)
        return s.takeIf { isWellFormed(it) }
    }
}
