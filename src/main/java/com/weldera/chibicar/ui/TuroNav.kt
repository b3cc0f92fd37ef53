package com.weldera.chibicar.ui

/**
 * The Turo home's navigation, kept free of Android types.
 */
object TuroNav {
    const val RENTALS = "rentals"
    const val FLEET = "fleet"
    const val TRIPS = "trips"
    const val ABOUT = "about"
    const val DRAFT = "draft"

    /** Root pages, in order, each with its label key. ABOUT and DRAFT are
     *  pages you visit from a root rather than roots of their own. */
    val ROOTS: List<Pair<String, String>> = listOf(
        RENTALS to "turo_tab_rentals",
        FLEET to "turo_tab_fleet",
        TRIPS to "turo_tab_trips",
    )

    fun root(p: String): Boolean = ROOTS.any { it.first == p }

    /**
     * Navigating to a root replaces the stack. A page already on the stack cuts
     * the stack back to it; any other page is pushed on top.
     */
    fun push(s: List<String>, p: String): List<String> =
        when {
            // A root resets the stack: [rentals, draft] plus fleet gives [fleet].
            root(p) -> listOf(p)
            // For example, [rentals, draft, about] plus draft gives [rentals, draft].
            p in s -> s.take(s.indexOf(p) + 1) // already open: just up to it
            else -> s + p
        }

    /**
     * Popping a single-page stack leaves it empty; popping an empty stack stays empty.
     */
    fun pop(s: List<String>): List<String> = s.dropLast(1)
}
