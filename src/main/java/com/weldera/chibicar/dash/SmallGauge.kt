package com.weldera.chibicar.dash

/** A small arc gauge's fixed shape. */
data class SmallGauge(
    val sig: Sig,
    val labelKey: String,
    val unit: GaugeUnit,
    val lo: Double, val hi: Double,
    val decimals: Int,
    val zones: List<Zone>,
    val good: Boolean = false,
    val ends: Pair<String, String>? = null,
)
