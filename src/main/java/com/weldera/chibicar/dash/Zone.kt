package com.weldera.chibicar.dash

/** Coloured arc band along a gauge (e.g. redline, eco band, heavy regen). */
data class Zone(val from: Double, val to: Double, val color: ZoneColor)
