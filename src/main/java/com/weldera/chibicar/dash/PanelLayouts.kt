package com.weldera.chibicar.dash

/**
 * Panel presentation choices applied to all glanceable panels.
 */
object PanelLayouts {

    /**
     * Minimum width/height ratio for FULL layout when auto-picking.
     * Below 1.35 (e.g. a narrow sidebar pane) COMPACT is used.
     */
    const val MIN_FULL_ASPECT = 1.35f
    /**
     * Narrower than this is always COMPACT, whatever the aspect.
     */
    const val MIN_FULL_WIDTH_DP = 560

    /** Auto-pick from pane shape. FULL needs enough width AND a sane aspect. */
    fun choose(widthDp: Int, heightDp: Int, multiWindow: Boolean, mode: PanelMode): PanelLayout = when {
        // Checked first, so HUD stays FULL even in multi-window or a narrow pane.
        mode == PanelMode.HUD -> PanelLayout.FULL
        mode == PanelMode.MAP || multiWindow -> PanelLayout.COMPACT
        widthDp < MIN_FULL_WIDTH_DP -> PanelLayout.COMPACT
        // A height of 0 or less skips the ratio and falls through to FULL. For example, 800×600
        // gives 1.33, which is COMPACT.
        heightDp > 0 && widthDp / heightDp.toFloat() < MIN_FULL_ASPECT -> PanelLayout.COMPACT
        else -> PanelLayout.FULL
    }

    /**
     * The orientation a COMPACT layout paints as: the shape of the
     * space it gets. A square pane counts as wide, so a square split
     * goes horizontal. Null for any other layout.
     */
    fun paintAs(layout: PanelLayout, widthDp: Int, heightDp: Int): DriveLayout? =
        if (layout != PanelLayout.COMPACT) null
        else if (heightDp > widthDp) DriveLayout.COLUMN else DriveLayout.ROW
}
