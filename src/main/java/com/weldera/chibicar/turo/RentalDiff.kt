package com.weldera.chibicar.turo

/**
 * Start->end delta of a rental.
 */
data class RentalDiff(
    val ecuKm: Double? = null,
    val dashKm: Double? = null,
    val startMismatchKm: Double? = null,
    val endMismatchKm: Double? = null,
    val distanceMismatchKm: Double? = null,
    val fuelPp: Double? = null,
    val evPp: Double? = null,
    val newCodes: List<String>? = null,
    val goneCodes: List<String>? = null,
    val durationMs: Long? = null,
    val photosStart: Int = 0,
    val photosEnd: Int = 0,
    val vinDiffers: Boolean = false,
) {
    /** True when an odometer delta is below -1.0 km, i.e. the reading went backwards. */
    val odoBack: Boolean
        get() = listOfNotNull(ecuKm, dashKm).any { it < -1.0 }

    /** True when the odometer went backwards or any of the three mismatches trips OdoRule. */
    val odoWarning: Boolean
        get() = odoBack || listOf(startMismatchKm, endMismatchKm, distanceMismatchKm).any { OdoRule.warns(it) }
}
