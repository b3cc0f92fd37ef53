/*
 * Enumerates the app's screens, each tagged with a fixed string key carried alongside its
 * constant.
 */
package com.weldera.chibicar.ui

enum class Tab(val key: String) { DASH("nav_dash"), MORE("home_more"),
    CONNECT("nav_connect"), VALUES("dash_tiles"), DTC("nav_dtc"), CAR("nav_car"), MAINT("nav_maint"),
    SETTINGS("nav_settings"), LOG("nav_log"), WIZARD("wz_title"), TURO("turo_menu") }
