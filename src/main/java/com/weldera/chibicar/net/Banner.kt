/*
 * Holds a banner's link, optional image and per-language texts; text() falls back to en, then ru,
 * then empty.
 */
package com.weldera.chibicar.net

data class Banner(
    val id: String,
    val url: String,
    val image: String?,
    val texts: Map<String, String>,
) {
    fun text(lang: String): String = texts[lang] ?: texts["en"] ?: texts["ru"].orEmpty()
}
