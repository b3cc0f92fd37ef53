package com.weldera.chibicar.elm

/**
 * Everything known about the current adapter link.
 */
data class AdapterInfo(
    val name: String,
    val elmVersion: String?,
    val stnVersion: String?,
    val description: String?,
    val family: AdapterFamily,
    val adapterClass: AdapterClass,
    val suspiciousClone: Boolean,
    val items: List<ProbeItem>,
    val failed: List<String>,
    val missingForProfile: List<String>,
    val voltage: Double?,
    val protocol: String?,
    val carAnswered: Boolean,
    val knownRisky: Boolean,
    val carStatus: ElmStatus? = null,
)
