/*
 * Keeps only the newest max lines (300 by default) in a StateFlow, so each add or clear publishes
 * a new list; the synchronized methods keep read-then-write updates from interleaving.
 */
package com.weldera.chibicar.elm

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Bounded in-memory command log. */
class CommandLog(private val max: Int = 300) {
    private val _lines = MutableStateFlow<List<String>>(emptyList())
    val lines: StateFlow<List<String>> = _lines.asStateFlow()

    @Synchronized
    fun add(line: String) {
        val cur = _lines.value
        val next = if (cur.size >= max) cur.drop(cur.size - max + 1) else cur
        _lines.value = next + line
    }

    @Synchronized
    fun clear() { _lines.value = emptyList() }
}
