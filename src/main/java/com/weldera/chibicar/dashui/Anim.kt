package com.weldera.chibicar.dashui

/** Animated gauge positions. */
class Anim(var main: Float = 0f, var speed: Float = 0f, val small: FloatArray = FloatArray(4)) {
    /** Cached readout digits for the main and speed values; null when unset. */
    var mainDigits: Int? = null
    /**
     * Same as mainDigits, but for the speed readout.
     */
    var speedDigits: Int? = null
}
