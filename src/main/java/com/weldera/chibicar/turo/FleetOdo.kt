/*
 * Holds one odometer reading in km, its timestamp and source label.
 */
package com.weldera.chibicar.turo

data class FleetOdo(val km: Double, val time: Long, val source: String)
