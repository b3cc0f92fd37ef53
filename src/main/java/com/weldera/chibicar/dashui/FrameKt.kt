/*
 * Draws the shared top bar: logo at the left, the profile line centered on width, an optional
 * amber demo badge right after that text, and the clock right-aligned at width minus 70 with the
 * version to its left. zoneColor only forwards a key to the palette.
 */
@file:JvmName("FrameKt")

package com.weldera.chibicar.dashui

import com.weldera.chibicar.dash.Pal

/** Shared top bar: logo, active profile, demo badge, clock and version. */
internal fun topbar(k: Kit, f: Frame, pal: Pal, y: Float = 52f, width: Float = W) {
    k.logo(82f, y, 20f, pal)
    val info = "${f.t("profile_now")}: ${f.d.profileTitle}"
    val xi = width / 2f
    k.text(xi, y, info, 24f, pal.get("dim"), 600)
    if (f.d.demo) {
        // The badge starts 24 units past the right edge of the centered text, which is half its
        // measured width from center.
        val x2 = xi + k.tw(info, 24f, 600) / 2f + 24f
        val badge = f.t("demo_badge")
        val bw = k.tw(badge, 20f, 800) + 24f
        k.rrect(x2, y - 17f, x2 + bw, y + 17f, 8f, outline = pal.get("amber"), width = 2f)
        k.text(x2 + bw / 2, y, badge, 20f, pal.get("amber"), 800)
    }
    val rx = width - 70
    k.text(rx, y, f.clock, 28f, pal.get("fg"), 700, "rm")
    // The version text is right-aligned 24 units left of the clock's measured left edge.
    k.text(rx - k.tw(f.clock, 28f, 700) - 24, y, "ChibiCar v${f.version}",
        22f, pal.get("dim"), 600, "rm")
}

/** Zone color token → palette color. */
internal fun zoneColor(pal: Pal, key: String) = pal.get(key)
