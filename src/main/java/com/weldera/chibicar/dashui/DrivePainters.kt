package com.weldera.chibicar.dashui

import com.weldera.chibicar.dash.Pal

/** DEMO sessions: an outlined amber pill marking demo data. */
fun Kit.demoBadge(f: Frame, pal: Pal, x: Float, y: Float) {
    if (!f.d.demo) return
    val t = f.t("demo_badge")
    // The pill is 16 wider than the text on each side.
    val w = tw(t, 28f, 800) + 32
    rrect(x - w / 2, y - 22f, x + w / 2, y + 22f, rad = 10f, outline = pal["amber"], width = 2f)
    text(x, y, t, 28f, pal["amber"], w = 800)
}
