package com.weldera.chibicar.dashui

import com.weldera.chibicar.dash.Pal

/** DEMO sessions: an outlined amber pill marking demo data. */
fun demoBadge(k: Kit, f: Frame, pal: Pal, x: Float, y: Float) {
    if (!f.d.demo) return
    val t = f.t("demo_badge")
    // The pill is 16 wider than the text on each side.
    val w = k.tw(t, 28f, 800) + 32
    k.rrect(x - w / 2, y - 22f, x + w / 2, y + 22f, radius = 10f, stroke = pal["amber"], strokeWidth = 2f)
    k.text(x, y, t, 28f, pal["amber"], weight = 800)
}
