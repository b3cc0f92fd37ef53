package com.weldera.chibicar.dash

/** The speedometer scale, centralised so every face shares the same ruler. */
object SpeedScale {
    const val LO = 0.0
    const val HI = 220.0 // km/h dial ceiling
    /**
     * km/h divided by this gives mph.
     */
    const val KM_PER_MILE = 1.609344
}
