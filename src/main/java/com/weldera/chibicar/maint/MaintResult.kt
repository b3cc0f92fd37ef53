/*
 * Holds one item's checked maintenance status, with optional kilometres and days remaining.
 */
package com.weldera.chibicar.maint

data class MaintResult(
    val status: MaintStatus,
    val kmLeft: Double? = null,
    val daysLeft: Long? = null,
)
