/*
 * Holds the acceleration, braking, speed and rpm thresholds used to flag trip events.
 */
package com.weldera.chibicar.turo

data class TripConfig(
    val accelMs2: Double = 3.0,
    val brakeMs2: Double = 3.5,
    val speedLimitKmh: Double = 120.0,
    val rpmLimit: Double = 4500.0,
) {
    /**
     * Clamps each threshold into a fixed range; for example, speedLimitKmh 400.0 becomes 250.0.
     */
    fun sane() = TripConfig(
        accelMs2.coerceIn(1.5, 9.0),
        brakeMs2.coerceIn(1.5, 9.0),
        speedLimitKmh.coerceIn(30.0, 250.0),
        rpmLimit.coerceIn(1500.0, 9000.0),
    )
}
