package com.weldera.chibicar.turo

/**
 * One driving-relevant reading as the state machine sees it. Speed comes WITH
 * its own [speedAt] timestamp — absent when nothing fresh is reported, so a
 * frozen "last speed" can neither extend a trip nor start one. All times are
 * epoch ms. [vin] identifies the car the reading belongs to (null = none
 * reported).
 */
data class TripTick(
    val now: Long,
    val speedKmh: Double?,
    val speedAt: Long?,
    val rpm: Double?,
    val vin: String?
)
