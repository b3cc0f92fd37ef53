package com.weldera.chibicar.elm

internal fun ByteArray.toHex(sep: String = " "): String =
    joinToString(sep) { "%02X".format(it.toInt() and 0xFF) }

internal fun ByteArray.u(i: Int): Int = this[i].toInt() and 0xFF

internal fun hexToBytes(s: String): ByteArray {
    val h = s.filterNot { it.isWhitespace() }
    // Whitespace is stripped first, so "41 0C" and "410C" give the same two bytes.
    require(h.length % 2 == 0) { "odd hex length" }
    return ByteArray(h.length / 2) { h.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
}
