package com.weldera.chibicar.obd

/** Severity/status caveat for a displayed code. */
enum class SeverityNote {
    /**
     * No caveat applies to the displayed code.
     */
    NONE,
    /** Pending code with no MIL illuminated. */
    PENDING_NO_MIL,
    /** Code is only present as a permanent DTC. */
    PERMANENT_ONLY,
    /** Code without a known meaning. */
    UNKNOWN_CODE,
}
