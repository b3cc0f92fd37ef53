/*
 * Holds a fixed catalog of license entries, each pointing at asset files with the license texts,
 * and derives from it the set of every entry's project and license URLs. linkAllowed answers
 * whether a URL belongs to that set.
 */
package com.weldera.chibicar.ui

/**
 * Каталог лицензий и атрибуции для экрана лицензий. Сами тексты лицензий
 * лежат в assets (см. поля [LicenseEntry.assets]).
 */
object Licenses {
    /**
     * Both Apache-licensed entries reuse this one asset path, so the same text file is listed
     * under two entries.
     */
    private const val APACHE = "licenses/Apache-2.0.txt"

    val ENTRIES = listOf(
        LicenseEntry(
            id = "obdb",
            name = "OBDb (vehicle signal database)",
            copyright = "OBDb contributors, supported by Clutch Engineering. " +
                "Adapted by ChibiCar (Northwind Studio): see About.",
            license = "CC BY-SA 4.0",
            projectUrl = "https://github.com/OBDb",
            licenseUrl = "https://creativecommons.org/licenses/by-sa/4.0/",
            assets = listOf("obdb/ATTRIBUTION.txt", "obdb/LICENSE-CC-BY-SA-4.0.txt")
        ),
        LicenseEntry(
            id = "manrope",
            name = "Manrope (font)",
            copyright = "Copyright 2018 The Manrope Project Authors",
            license = "SIL Open Font License 1.1",
            projectUrl = "https://github.com/googlefonts/manrope",
            licenseUrl = "https://openfontlicense.org/open-font-license-official-text/",
            assets = listOf("licenses/Manrope_OFL.txt")
        ),
        LicenseEntry(
            id = "androidx",
            name = "AndroidX, Jetpack Compose, Material icons",
            copyright = "Copyright The Android Open Source Project",
            license = "Apache License 2.0",
            projectUrl = "https://developer.android.com/jetpack",
            licenseUrl = "https://www.apache.org/licenses/LICENSE-2.0",
            assets = listOf(APACHE)
        ),
        LicenseEntry(
            id = "kotlin",
            name = "Kotlin standard library, kotlinx.coroutines",
            copyright = "Copyright JetBrains s.r.o. and Kotlin Programming Language contributors",
            license = "Apache License 2.0",
            projectUrl = "https://kotlinlang.org",
            licenseUrl = "https://www.apache.org/licenses/LICENSE-2.0",
            assets = listOf(APACHE)
        )
    )

    /**
     * Только URL-ы, перечисленные выше (проект и лицензия каждой позиции),
     * допустимы как ссылки.
     */
    val LINKS: Set<String> = ENTRIES.flatMap { listOf(it.projectUrl, it.licenseUrl) }.toSet()

    /**
     * This is an exact string match with no normalization, so a URL with an added trailing slash
     * returns false. The four entries give eight URLs, but the two entries sharing one license URL
     * collapse in the set, leaving seven.
     */
    fun linkAllowed(url: String): Boolean = url in LINKS
}
