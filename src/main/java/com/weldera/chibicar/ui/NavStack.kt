package com.weldera.chibicar.ui

/** Stack of opened tabs: DASH anchors at the bottom. Opening DASH resets to
 *  [HOME]; re-opening a tab already in the stack cuts everything above it;
 *  any other tab is pushed on top. Pop never goes below [HOME]. */
object NavStack {
    val HOME = listOf(Tab.DASH)
    fun push(s: List<Tab>, t: Tab): List<Tab> = when {
        t == Tab.DASH -> HOME
        // Example: pushing CAR onto [DASH, CAR, LOG] gives [DASH, CAR], so a tab never appears
        // twice.
        t in s -> s.take(s.indexOf(t) + 1)
        else -> s + t }
    /**
     * An empty or single-item stack also returns HOME.
     */
    fun pop(s: List<Tab>): List<Tab> =
        if (s.size > 1) s.dropLast(1) else HOME
}
