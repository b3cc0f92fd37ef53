package com.weldera.chibicar.turo

/**
 * A view-agnostic document block. Carries no styling, only meaning.
 */
sealed interface DocBlock {
    data class Title(val text: String) : DocBlock
    data class Head(val text: String) : DocBlock
    /**
     * `strong` marks emphasis as meaning only. Each renderer decides how to show it, and it is off
     * by default.
     */
    data class Text(val text: String, val strong: Boolean = false) : DocBlock
    /// A labelled row of cells; `head` marks it as a header row.
    data class Row(val label: String, val cells: List<String>, val head: Boolean = false) : DocBlock
    /// Photo block, each photo paired with a string.
    data class Photos(val items: List<Pair<PhotoRef, String>>) : DocBlock
}
