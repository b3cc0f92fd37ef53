package com.weldera.chibicar.profile

/**
 * Extra vehicle value beyond standard OBD2 PIDs.
 */
data class ExtraValue(
    val key: String,
    val value: Double?,
    val unit: String,
    val verified: Boolean,
    val decimals: Int = 1,
    val note: L3? = null
)
