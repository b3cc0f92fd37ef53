package com.weldera.chibicar.telemetry

/** The user's consent: the notice version they accepted (only [CURRENT] counts) and the VIN switch. */
data class Consent(val accepted: Boolean, val vin: Boolean) {
    companion object {
        const val CURRENT = "2026-12-01"

        /** The VIN switch counts only under an accepted notice. */
        fun of(version: String?, vin: Boolean): Consent =
            Consent(version == CURRENT, version == CURRENT && vin)
    }
}
