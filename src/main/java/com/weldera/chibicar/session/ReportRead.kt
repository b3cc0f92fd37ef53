package com.weldera.chibicar.session

/**
 * One completed read round. [vin]/[odoKm]/[fuelPct]/[socPct] are present-or-null;
 * [dtcs] is null when no DTC reading is available.
 */
data class ReportRead(
    val vin: String?,
    val odoKm: Double?,
    val fuelPct: Double?,
    val socPct: Double?,
    val dtcs: List<String>?,
    val at: Long,
)
