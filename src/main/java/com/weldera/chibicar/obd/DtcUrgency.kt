package com.weldera.chibicar.obd

/**
 * Urgency = base severity + SOFTENING rules. Never escalates a severity
 * the base already gave (e.g. a base-GREEN code stays GREEN).
 */
object DtcUrgency {

    // Lower rank is more urgent.
    private val rank = mapOf(
        DtcSeverity.RED to 0, DtcSeverity.YELLOW to 1,
        DtcSeverity.UNKNOWN to 2, DtcSeverity.GREEN to 3,
    )

    /**
     * @param milOn  MIL state; null if unknown.
     * @param all    all parsed DTCs (used to find STORED or PENDING records of the same code).
     */
    fun of(
        d: Dtc,
        info: DtcInfo?,
        milOn: Boolean?,
        all: List<Dtc> = emptyList(),
    ): Pair<DtcSeverity, SeverityNote> {
        // A code with no dictionary entry is never softened.
        if (info == null) return DtcSeverity.UNKNOWN to SeverityNote.UNKNOWN_CODE
        val base = info.severity                 // the dictionary's base severity

        // ---- Softening: only for codes the base marks YELLOW; other severities stay as they are. ----
        if (base != DtcSeverity.YELLOW) return base to SeverityNote.NONE

        // An equivalent STORED record exists for this code (any ECU).
        val storedMatching = all.any { it.code == d.code && it.kind == DtcKind.STORED }

        // A null milOn matches neither softening branch, so an unknown MIL keeps YELLOW. PERMANENT
        // softens only when no STORED or PENDING record shares the code.
        return when {
            // Pending only, MIL off, nothing stored.
            d.kind == DtcKind.PENDING && milOn == false && !storedMatching ->
                DtcSeverity.GREEN to SeverityNote.PENDING_NO_MIL
            // Permanent only, MIL off, nothing stored or pending.
            d.kind == DtcKind.PERMANENT && milOn == false && !storedMatching &&
                    all.none { it.code == d.code && it.kind == DtcKind.PENDING } ->
                DtcSeverity.GREEN to SeverityNote.PERMANENT_ONLY
            else -> DtcSeverity.YELLOW to SeverityNote.NONE   // base severity, no note
        }
    }

    /** Worst DTC (with its effective severity) among the list, or null if there are none. */
    fun worst(list: List<Dtc>, base: DtcBase, milOn: Boolean?): Pair<Dtc, DtcSeverity>? {
        // The whole list is passed so each code sees its sibling records.
        fun sev(d: Dtc) = of(d, base.find(d.code), milOn, list).first
        val rated = list.map { it to sev(it) }
        // Ties keep list order. An empty list gives null. A STORED GREEN beats a PENDING YELLOW,
        // because kind is compared before rank.
        return rated
            .firstOrNull { it.second == DtcSeverity.RED }     // RED take priority regardless of kind
            ?: rated.minWithOrNull(
                // STORED first, then by severity rank.
                compareBy<Pair<Dtc, DtcSeverity>>(
                    { if (it.first.kind == DtcKind.STORED) 0 else 1 },
                    { rank.getValue(it.second) },
                )
            )
    }

}
