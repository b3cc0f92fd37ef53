package com.weldera.chibicar.dash

/**
 * How the panel presents itself. NORMAL is the full dash UI.
 *
 * HUD is a minimal, fast-glance, high-visibility surface for a
 * heads-up display.
 *
 * MAP shows the map filling the whole panel.
 */
enum class PanelMode { NORMAL, HUD, MAP }
