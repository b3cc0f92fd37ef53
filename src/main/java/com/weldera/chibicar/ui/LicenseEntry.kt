package com.weldera.chibicar.ui

/**
 * Одна запись в экране лицензий: название, авторские права, лицензия,
 * ссылки на проект и на текст лицензии, а также связанные файлы.
 */
data class LicenseEntry(
    val id: String,
    val name: String,
    val copyright: String,
    val license: String,
    val projectUrl: String,
    val licenseUrl: String,
    val assets: List<String>
)
