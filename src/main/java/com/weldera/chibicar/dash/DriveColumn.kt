/*
 * Lays out a portrait dashboard column WIDTH units wide, stacking a speed panel, a main panel, a
 * two-column grid of small tiles and a two-column grid of lamps from top to bottom. The init block
 * first reserves the top margins, the lamp rows and tiles at TILE_MIN. It splits the rest between
 * the speed and main panels by speedShare and their aspect caps. Tiles then grow towards TILE_MAX,
 * and any slack left is spread as gaps. heightFor turns a screen size into the height passed in,
 * kept within MIN_HEIGHT..MAX_HEIGHT.
 */
package com.weldera.chibicar.dash

class DriveColumn(
    height: Float, small: Int, lamps: Int,
    speedAspect: Float, mainAspect: Float, speedShare: Float,
) {
    val speed: DriveRect
    val main: DriveRect
    val tiles: List<DriveRect>
    val lampRects: List<DriveRect>

    init {
        // Rows round up, so 5 tiles need 3 rows.
        val tileRows = (small + 1) / 2
        val lampRows = (lamps + 1) / 2
        val lampsH = lampRows * LAMP_H + maxOf(lampRows - 1, 0) * GAP
        val tileGaps = maxOf(tileRows - 1, 0) * GAP

        var tile = TILE_MIN
        var free = height - TOP - PAD - lampsH - TOP - tileRows * TILE_MIN - tileGaps
        // The cap keeps a panel at the full inner width of 1032 from being taller than its aspect
        // allows.
        val speedH = minOf(free * speedShare, (WIDTH - 2 * PAD) / speedAspect)
        val mainH = minOf(free - speedH, (WIDTH - 2 * PAD) / mainAspect)
        free -= speedH + mainH
        if (tileRows > 0) {
            // Every tile row gets the same share of what is left, at most 94 above TILE_MIN.
            val extra = minOf(free / tileRows, TILE_MAX - TILE_MIN)
            tile = TILE_MIN + extra
            free -= extra * tileRows
        }

        // the remaining slack is spread in quarters: one above the speed panel, one in each section gap
        val quarter = free / 4
        val sectionGap = quarter + BIG_GAP
        var y = quarter + TOP
        speed = DriveRect(PAD, y, WIDTH - PAD, y + speedH)
        y += speedH + sectionGap
        main = DriveRect(PAD, y, WIDTH - PAD, y + mainH)
        y += mainH + sectionGap
        val tilesTop = y
        tiles = List(small) { cell(it, small, PAD, WIDTH - PAD, tilesTop, tile) }
        y += tileRows * tile + tileGaps + sectionGap
        val lampsTop = y
        lampRects = List(lamps) { cell(it, lamps, PAD, WIDTH - PAD, lampsTop, LAMP_H) }
    }

    private fun cell(i: Int, count: Int, x0: Float, x1: Float, y0: Float, h: Float): DriveRect {
        // Two cells share a row with one GAP between them, so at full inner width each is (1032 -
        // 16) / 2 = 508 wide.
        val w = (x1 - x0 - GAP) / 2
        val top = y0 + (i / 2) * (h + GAP)
        if (count % 2 == 1 && i == count - 1)
            return DriveRect(x0, top, x1, top + h)                        // lone trailing item spans
        return DriveRect(x0 + (i % 2) * (w + GAP), top, x0 + (i % 2) * (w + GAP) + w, top + h)
    }

    companion object {
        const val BIG_GAP = 24f
        const val GAP = 16f
        const val LAMP_H = 104f
        const val MAX_HEIGHT = 2600f
        const val MIN_HEIGHT = 1700f
        const val PAD = 24f
        const val TILE_MAX = 290f
        const val TILE_MIN = 196f
        const val TOP = 72f
        const val WIDTH = 1080f

        // layout height for a column of WIDTH units with the screen's aspect ratio
        fun heightFor(w: Float, h: Float): Float =
            if (w <= 0f) MIN_HEIGHT else (h * WIDTH / w).coerceIn(MIN_HEIGHT, MAX_HEIGHT)
    }
}
