package com.weldera.chibicar.ui

import com.weldera.chibicar.dash.DashStyle

/**
 * Preview thumbnails for the dashboard-style picker: one image per style and
 * variant (EV, day or night).
 */
internal object StylePreviews {

    fun asset(style: DashStyle, ev: Boolean, night: Boolean): String {
        // The path comes from the enum name, so renaming a style constant needs its image files
        // renamed.
        val s = style.name.lowercase()
        // EV wins over night, so ev=true with night=true picks the _ev file.
        val m = if (ev) "ev" else if (night) "night" else "day"
        return "style_previews/${s}_${m}.webp"
    }

    /** The picker grid shows the day variant (or the EV one). */
    fun pickerAsset(style: DashStyle, ev: Boolean): String = asset(style, ev, night = false)

    fun apply(s: AppSettings, style: DashStyle): AppSettings = s.copy(style = style)

    /**
     * Number of picker grid columns: three on a wide landscape screen, two on a wide
     * screen, otherwise one per row.
     */
    fun columns(widthDp: Int, heightDp: Int): Int = when {
        // Landscape needs only 560dp for three columns: 580x400 gives 3, portrait 600x900 gives 2.
        widthDp > heightDp && widthDp >= 560 -> 3
        widthDp >= 600 -> 2
        else -> 1
    }

    /** Aspect ratio (width / height) of a preview image. */
    const val PREVIEW_ASPECT = 2.1666667f

    /** Minimum height of a picker card, in dp. */
    const val CARD_MIN_HEIGHT_DP = 112
}
