package com.weldera.chibicar.profile

/** Access to bundled text files. */
fun interface AssetText {
    /**
     * The result is nullable, so every caller must handle null.
     */
    fun read(path: String): String?
}
