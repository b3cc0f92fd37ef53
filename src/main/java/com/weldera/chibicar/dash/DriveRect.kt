/*
 * An axis-aligned rectangle given by two corners, with width and height derived from them.
 */
package com.weldera.chibicar.dash

data class DriveRect(val x0: Float, val y0: Float, val x1: Float, val y1: Float) {
    val w: Float get() = x1 - x0
    val h: Float get() = y1 - y0
}
