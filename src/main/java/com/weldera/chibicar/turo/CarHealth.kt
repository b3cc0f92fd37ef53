package com.weldera.chibicar.turo

/**
 * Everything Health + Home need to say about one car, in one shot.
 */
data class CarHealth(
    val attention: Set<Attention>,
    val newCodes: List<String>,
    /// Nearest maintenance item, or null if there is none.
    val next: FleetMaint.Due?,
    val overdue: Int,
    /// Latest odometer reading, or null if none is known.
    val odo: FleetOdo?,
)
