package com.weldera.chibicar.obd

/** Decoded VIN details. */
data class VinInfo(
    val vin: String,
    val checkDigitOk: Boolean,
    /** Decoded make from the WMI, or null when unknown. */
    val make: String?,
    /** Suggested profile name for the WMI, or null. */
    val suggestedProfile: String?,
    val modelYear: Int?,
)
