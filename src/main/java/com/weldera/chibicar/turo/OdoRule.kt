package com.weldera.chibicar.turo

/** Rules for the dual-odometer design. */
object OdoRule {
    /**
     * A mismatch warns only when it exceeds 5 km either way; exactly 5.0 does not.
     */
    const val MISMATCH_KM = 5.0

    /** ECU if available, else an odometer photo, else a manual entry, else none. */
    fun source(ecu: Double?, dash: Double?, photos: List<PhotoRef>): OdoSource = when {
        // Order sets priority: ECU wins even when a photo exists, and an odometer photo outranks a
        // manual dash entry.
        ecu != null -> OdoSource.ECU
        photos.any { it.label == PhotoRef.ODO } -> OdoSource.PHOTO
        dash != null -> OdoSource.MANUAL
        else -> OdoSource.NONE
    }

    /** ecu − dash in km, or null when either reading is absent. */
    fun mismatch(ecu: Double?, dash: Double?): Double? =
        if (ecu != null && dash != null) ecu - dash else null

    /**
     * A null mismatch never warns; for example -6.0 warns and 5.0 does not.
     */
    fun warns(mismatch: Double?): Boolean =
        mismatch != null && kotlin.math.abs(mismatch) > MISMATCH_KM
}
