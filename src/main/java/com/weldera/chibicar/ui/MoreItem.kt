package com.weldera.chibicar.ui

import com.weldera.chibicar.plugin.Feature

/** Entries of the More tab. Each maps to a screen; optional [feature] hides
 *  entries whose plugin is off. */
enum class MoreItem(val key: String, val hintKey: String, val feature: Feature? = null) {
    /**
     * DASH_STYLES is also required by HUD and MAP in visible, so turning it off hides three
     * entries.
     */
    STYLE("set_style", "more_style_hint", Feature.DASH_STYLES),
    CONNECT("more_connect", "more_connect_hint"),
    POLLING("dash_polling", "more_polling_hint"),
    VALUES("dash_tiles", "more_values_hint"),
    HUD("more_hud", "more_hud_hint", Feature.HUD),
    MAP("dash_map", "more_map_hint", Feature.SPLIT_MAP),
    CAR("nav_car", "more_car_hint"),
    MAINT("nav_maint", "more_maint_hint", Feature.MAINTENANCE),
    SETTINGS("nav_settings", "more_settings_hint"),
    LOG("nav_log", "more_log_hint");

    companion object {
        /**
         * Keeps declaration order, so reordering the constants reorders the tab. Entries with no
         * feature and no extra rule are always listed.
         */
        fun visible(on: (Feature) -> Boolean) = entries.filter {
            // HUD and the split map additionally need the dash styles plugin.
            if (it.feature != null && !on(it.feature)) return@filter false
            if ((it == HUD || it == MAP) && !on(Feature.DASH_STYLES)) return@filter false
            true
        }
    }
}
