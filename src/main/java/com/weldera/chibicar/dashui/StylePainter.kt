package com.weldera.chibicar.dashui

import com.weldera.chibicar.dash.Pal

/** Per-style painting. Coordinates are in a 2340×1080 logical space. */
interface StylePainter {
    /**
     * back paints the static layout; front paints live readings, needles and lamps.
     */
    fun back(k: Kit, f: Frame, pal: Pal)
    fun front(k: Kit, f: Frame, pal: Pal)
}
