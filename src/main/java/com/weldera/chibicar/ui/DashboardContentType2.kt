/*
 * Turns a per-item content-type function into a per-index one by applying contentType to
 * items[index].
 */
package com.weldera.chibicar.ui

internal class DashboardContentType2(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
