package com.weldera.chibicar.profile

/** Text in three languages; anything other than "en" or "uk" falls back to Russian. */
data class L3(val ru: String, val en: String, val uk: String) {
    fun get(lang: String): String = when (lang) {
        "en" -> en
        "uk" -> uk
        else -> ru
    }
}
