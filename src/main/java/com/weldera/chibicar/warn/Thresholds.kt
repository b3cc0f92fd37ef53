/*
 * Holds eleven warning limits, writes them as comma-joined numbers in constructor order, and reads
 * them back with decode. Decode returns defaults on null or a wrong count, and otherwise passes
 * the values through sane().
 */
package com.weldera.chibicar.warn

/** User warning thresholds. Encoded as a single comma-delimited string. */
data class Thresholds(
    val coolantYellow: Double = 105.0, val coolantRed: Double = 110.0,
    val voltYellow: Double = 12.2, val voltRed: Double = 11.8, val voltHighRed: Double = 15.2,
    val fuelYellow: Double = 12.0, val fuelRed: Double = 0.5,
    val battYellow: Double = 45.0, val battRed: Double = 55.0,
    val socYellow: Double = 15.0, val socRed: Double = 5.0
) {
    /** Enforce sane ordering (yellow warns before red); a badly ordered group falls back to its defaults. */
    fun sane(): Thresholds {
        val d = Thresholds()
        var t = this
        // Equal values fail too: 105/105 resets coolant to 105/110.
        if (!(t.coolantYellow < t.coolantRed)) t = t.copy(coolantYellow = d.coolantYellow, coolantRed = d.coolantRed)
        // Volts need low red below yellow below high red, as in 11.8 < 12.2 < 15.2; one break
        // resets all three.
        if (!(t.voltRed < t.voltYellow && t.voltYellow < t.voltHighRed)) t = t.copy(
            voltYellow = d.voltYellow, voltRed = d.voltRed, voltHighRed = d.voltHighRed)
        // Fuel and charge warn as they fall, so red sits lower; battery rises like coolant.
        if (!(t.fuelRed < t.fuelYellow)) t = t.copy(fuelYellow = d.fuelYellow, fuelRed = d.fuelRed)
        if (!(t.battYellow < t.battRed)) t = t.copy(battYellow = d.battYellow, battRed = d.battRed)
        if (!(t.socRed < t.socYellow)) t = t.copy(socYellow = d.socYellow, socRed = d.socRed)
        return t
    }

    fun encode(): String = listOf(coolantYellow, coolantRed, voltYellow, voltRed, voltHighRed,
        fuelYellow, fuelRed, battYellow, battRed, socYellow, socRed).joinToString(",")

    companion object {
        fun decode(s: String?): Thresholds {
            if (s == null) return Thresholds()
            // Unparseable parts are dropped, so the count check below rejects them.
            val n = s.split(',').mapNotNull { it.toDoubleOrNull() }
            if (n.size != 11) return Thresholds()
            return Thresholds(n[0], n[1], n[2], n[3], n[4], n[5], n[6], n[7], n[8], n[9], n[10]).sane()
        }
    }
}
