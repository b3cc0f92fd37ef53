package com.weldera.chibicar.profile

/** Result of extra-data reading. */
data class ExtraReadResult(
    val values: List<ExtraValue>,
    val vin: String? = null,
    val cells: List<Int> = emptyList(),
    val error: String? = null,
    /** True when the car did not answer. */
    val carSilent: Boolean = false
)
