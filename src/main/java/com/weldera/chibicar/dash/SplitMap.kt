package com.weldera.chibicar.dash

/**
 * Picks the map app for the split: none installed, exactly one,
 * or let the user pick when several are present.
 */
object SplitMap {
    fun choose(installed: (pkg: String) -> Boolean): NavChoice {
        // The order of NavApp.entries sets the order offered in Ask.
        val apps = NavApp.entries.filter { installed(it.pkg) }
        return when (apps.size) {
            0 -> NavChoice.None
            1 -> NavChoice.One(apps[0])
            else -> NavChoice.Ask(apps)
        }
    }
}
