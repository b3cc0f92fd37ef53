/*
 * Turns a per-item key function into a per-index one over items.
 */
package com.weldera.chibicar.ui

internal class DashboardItemKey2(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
