/*
 * Content-type function that ignores its item and always returns null.
 */
package com.weldera.chibicar.ui

internal object DashboardNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
