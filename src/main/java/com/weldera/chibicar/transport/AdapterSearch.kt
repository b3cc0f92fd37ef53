package com.weldera.chibicar.transport

/**
 * Pure, testable logic for adapter search (no Android references).
 * The scanner/UI handle reality; this enforces the ordering rules.
 */
object AdapterSearch {

    /** Search window */
    const val SEARCH_MS = 12_000L

    /**
     * "?" is the placeholder paired() stores when a bonded device has no name.
     */
    private fun unnamed(n: String) = n.isBlank() || n == "?"

    /** Merge by exact address: union the kinds, keep a real name, OR the flags. */
    fun merge(list: List<Candidate>, c: Candidate): List<Candidate> {
        val i = list.indexOfFirst { it.address == c.address }
        // A new address goes at the end, so list order follows first sighting.
        if (i < 0) return list + c
        val e = list[i]
        // a later name-less advert must not blank the label
        val merged = e.copy(
            name = if (unnamed(e.name)) c.name else e.name,
            kinds = e.kinds + c.kinds,
            paired = e.paired || c.paired,
            isLast = e.isLast || c.isLast,
        )
        // Replaced in place, so the entry keeps its original position.
        return list.map { x -> if (x.address == c.address) merged else x }
    }

    /** The last adapter as a candidate (it may be out of range). */
    fun ofLast(l: LastAdapter) =
        Candidate(l.address, l.name, setOf(l.kind), isLast = true)

    /**
     * Offered candidates: the last adapter first, known-risky names after the
     * rest, bonded before unbonded, then by name.
     */
    fun offered(list: List<Candidate>): List<Candidate> =
        list.filter { it.offered }
            .sortedWith(
                compareBy<Candidate> { !it.isLast }        // last to top
                    .thenBy { AdapterNames.knownRisky(it.name) } // risky ones later
                    .thenBy { !it.paired }                    // bonded first
                    .thenBy { it.name }                       // tidy
            )

    /**
     * Bonded devices that aren't offered, so a saved adapter that isn't
     * advertising still shows in the list.
     */
    fun others(list: List<Candidate>): List<Candidate> =
        list.filter { !it.offered && it.paired }.sortedBy { it.name }

    /**
     * Link-type order for one adapter.
     *  - Last adapter: saved kind first, other seen kinds as fallback.
     *  - Other adapters: the single seen kind if classic or BLE; otherwise the last
     *    adapter's kind if classic or BLE, else classic, then the other one.
     */
    fun kinds(c: Candidate, last: LastAdapter?): List<TransportKind> {
        // Matched by address only; a renamed last adapter still counts.
        if (last != null && c.address == last.address) {
            // The saved kind leads even if it wasn't seen this time. For example, last BLE with
            // seen {BT_CLASSIC, BLE} gives [BLE, BT_CLASSIC].
            return listOf(last.kind) + (c.kinds - last.kind)
        }
        // Any other kind in c.kinds is ignored for non-last adapters.
        val transports = listOf(TransportKind.BT_CLASSIC, TransportKind.BLE)
        val seen = c.kinds.filter { it in transports }
        // Exactly one seen kind means only it is tried. With none or both, both are tried.
        if (seen.size == 1) return seen
        // For example, last kind BLE with an unknown device type gives [BLE, BT_CLASSIC].
        val primary = last?.kind?.takeIf { it in transports } ?: TransportKind.BT_CLASSIC
        return listOf(primary) + (transports - primary)
    }

    /**
     * Connection attempts: each offered candidate in order, with each of its link
     * kinds in the order given by [kinds].
     */
    fun plan(list: List<Candidate>, last: LastAdapter?): List<Attempt> =
        offered(list).flatMap { c -> kinds(c, last).map { k -> Attempt(c, k) } }
}
