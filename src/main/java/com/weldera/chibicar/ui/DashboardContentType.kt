/*
 * Turns a per-item content-type function into the per-index form by applying it to items[index].
 */
package com.weldera.chibicar.ui

internal class DashboardContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
