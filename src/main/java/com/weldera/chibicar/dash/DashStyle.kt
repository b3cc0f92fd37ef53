/*
 * Holds the dashboard styles, each with a display id and a flag string. It resolves a style from a
 * stored name, or from an enabled check, falling back to A.
 */
package com.weldera.chibicar.dash

enum class DashStyle(val id: String, val flag: String) {
    A("A", "styles_a"),
    B("B", "styles_b"),
    V("V", "styles_v"),
    G("G", "styles_g"),
    D("D", "styles_d"),
    D_SPORT("D-Sport", "styles_d_sport");

    companion object {
        val DEFAULT = A
        /**
         * Unknown or null names give A rather than failing.
         */
        fun byName(name: String?) = entries.firstOrNull { it.name == name } ?: DEFAULT
        // the style we will actually show if `chosen` is disabled: first enabled
        fun effective(chosen: DashStyle, enabled: (DashStyle) -> Boolean): DashStyle =
            if (enabled(chosen)) chosen else entries.firstOrNull(enabled) ?: DEFAULT
        fun next(current: DashStyle, enabled: (DashStyle) -> Boolean): DashStyle {
            val list = entries.filter(enabled).ifEmpty { listOf(DEFAULT) }
            // If current is not enabled, indexOf gives -1, so the first enabled style is picked.
            // D_SPORT wraps round to the first enabled style.
            return list[(list.indexOf(current) + 1) % list.size]
        }
    }
}
