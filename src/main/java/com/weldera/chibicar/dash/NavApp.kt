package com.weldera.chibicar.dash

/** A navigation app: its package name and the key of its label. */
enum class NavApp(val pkg: String, val labelKey: String) {
    /**
     * pkg is an Android package name; labelKey is a lookup key, not display text.
     */
    GOOGLE_MAPS("com.google.android.apps.maps", "navapp_gmaps"),
    WAZE("com.waze", "navapp_waze"),
}
