package com.weldera.chibicar.net

/**
 * A declared app update: version, download URL, localized notes and the
 * optional checksum of the file.
 */
data class AppUpdate(
    val versionName: String,
    val versionCode: Int,
    val url: String,
    val notes: Map<String, String>,
    val sha256: String? = null,
) {
    /**
     * Falls back from the requested language to English, then Russian, then an empty string.
     */
    fun notesFor(lang: String): String =
        notes[lang] ?: notes["en"] ?: notes["ru"].orEmpty()

    /** Installable only with a checksum and an allowed APK URL. */
    val installable: Boolean get() = sha256 != null && NetPolicy.apkAllowed(url)

    /** The last path segment of the URL. */
    val fileName: String get() = url.substringAfterLast('/')
}
