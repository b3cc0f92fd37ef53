package com.weldera.chibicar.turo

/**
 * A car in the fleet as the app carries it.
 */
data class FleetCar(
    val id: String,
    val name: String,
    val vin: String? = null,
    val profileId: String? = null,
    val plate: String? = null,
    val notes: String = "",
    val createdAt: Long = 0,
)
