/*
 * Clamps a brightness percentage to 0..100, stores it as an int with -1 meaning unset, and turns
 * it into window brightness, for example 50 into 0.505.
 */
package com.weldera.chibicar.dash

object DriveBrightness {
    const val SYSTEM = -1f
    const val NOT_SET = -1
    const val START_PERCENT = 50
    const val MIN = 0.01f

    fun clamp(percent: Int?): Int? = percent?.coerceIn(0, 100)

    // maps 0..100 % onto MIN..1 window brightness, or SYSTEM when unset
    fun window(percent: Int?): Float = clamp(percent)?.let { p -> p * 0.99f / 100f + MIN } ?: SYSTEM

    fun encode(percent: Int?): Int = clamp(percent) ?: NOT_SET

    /**
     * Any stored value outside 0..100, NOT_SET included, decodes to null.
     */
    fun decode(stored: Int): Int? = stored.takeIf { it in 0..100 }
}
