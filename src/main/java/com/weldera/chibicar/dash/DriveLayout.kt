/*
 * Picks a column for portrait sizes and a row otherwise, including square ones.
 */
package com.weldera.chibicar.dash

enum class DriveLayout {
    COLUMN, ROW;
    companion object {
        fun choose(width: Float, height: Float): DriveLayout = if (height > width) COLUMN else ROW
    }
}
