package com.weldera.chibicar.ui

// Home-screen buttons: each has a label string key and a short hint string key.
enum class HomeButton(val key: String, val hintKey: String) {
    NAVIGATION("home_nav", "home_nav_hint"),
    RADIO("home_radio", "home_radio_hint"),
    VOICE("home_voice", "home_voice_hint"),
    /**
     * Its label reuses the nav_dtc key rather than a home_ key.
     */
    ERRORS("nav_dtc", "home_errors_hint"),
    MORE("home_more", "home_more_hint");

    /**
     * ROWS is hand-written, so a new entry appears in the layout only once listed here.
     */
    companion object {
        // Button layout: two rows.
        val ROWS: List<List<HomeButton>> = listOf(
            listOf(NAVIGATION, RADIO, VOICE),
            listOf(ERRORS, MORE)
        )
    }
}
