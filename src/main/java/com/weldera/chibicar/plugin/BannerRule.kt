package com.weldera.chibicar.plugin

import com.weldera.chibicar.dash.PanelMode

/**
 * Pure banner visibility rule, unit-testable. The banner shows only in the Normal panel mode,
 * only when it is enabled, and never while driving or in multi-window mode.
 *
 * A non-zero speed hides the banner; a missing or unreadable (NaN) speed does not.
 */
object BannerRule {
    /**
     * A reading of exactly 0.0 keeps the banner. Any other value, including a negative one, hides
     * it. NaN counts as no reading.
     */
    fun visible(
        speedKmh: Double?,
        mode: PanelMode,
        enabled: Boolean,
        driving: Boolean = false,
        multiWindow: Boolean = false,
    ): Boolean =
        enabled &&
            !driving &&
            !multiWindow &&
            mode == PanelMode.NORMAL &&
            (speedKmh == null || speedKmh.isNaN() || speedKmh == 0.0)
}
