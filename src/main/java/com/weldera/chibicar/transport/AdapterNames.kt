package com.weldera.chibicar.transport

/**
 * Bluetooth advertised-name knowledge about ELM327/OBD-II dongles, kept in one place.
 */
object AdapterNames {
    /**
     * Name hints that a device is likely an OBD dongle. Advertised names are
     * unreliable, so the hint set is broad.
     */
    private val hints = listOf(
        "VLINKER", "OBDII", "OBD2", "OBD-II", "ELM327", "ELM",
        "OBDLINK", "VEEPEAK", "KONNWEI", "V-LINK", "IOS-VLINK",
        "OBD", "VGATE", "ICAR PRO", "CARISTA", "UNICARSCAN", "LELINK", "KW90",
    )

    /**
     * Matching is a case-insensitive substring test, so the short hints like "OBD" and "ELM" also
     * match longer names. A null name never matches.
     */
    fun looksLikeObd(name: String?): Boolean =
        name != null && hints.any { name.uppercase().contains(it) }

    /**
     * Known-risky adapter, advertised as KW902/KW-902.
     */
    fun knownRisky(name: String?): Boolean {
        // Hyphens are dropped so "KW-902" and "KW902" both match. A null name is never risky.
        val s = name?.uppercase()?.replace("-", "") ?: return false
        return s.contains("KW902")
    }

    /** A V-LINKER-family adapter. */
    fun isVlinker(name: String?): Boolean =
        name?.uppercase()?.contains("VLINK") == true
}
