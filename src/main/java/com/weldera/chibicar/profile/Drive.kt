package com.weldera.chibicar.profile

/**
 * Each profile picks one value; the Cherokee profile uses ICE.
 */
enum class Drive {
    /** Combustion engine. */
    ICE,
    /** Electric vehicle. */
    EV
}
