package com.weldera.chibicar.dash

/** Outcome of choosing a navigation app. */
sealed interface NavChoice {
    /** Exactly one app to use. */
    data class One(val app: NavApp) : NavChoice
    /** No app available. */
    data object None : NavChoice
    /** Several apps to choose from. */
    data class Ask(val apps: List<NavApp>) : NavChoice
}
