package com.weldera.chibicar.ui

import com.weldera.chibicar.obd.Dtc
import com.weldera.chibicar.obd.DtcBase
import com.weldera.chibicar.obd.DtcSeverity
import com.weldera.chibicar.obd.DtcUrgency

// DTC fault list ordering — PURE (no android classes).

object DtcList {
    // Fixed severity rank: lower sorts first. Unknown sits between yellow and green.
    private val rank = listOf(DtcSeverity.RED, DtcSeverity.YELLOW, DtcSeverity.UNKNOWN, DtcSeverity.GREEN)

    /**
     * Severity is judged against the whole list, so one code can rank differently in different
     * lists.
     */
    fun severity(d: Dtc, base: DtcBase, milOn: Boolean?, all: List<Dtc>): DtcSeverity =
        DtcUrgency.of(d, base.find(d.code), milOn, all).first

    /** Worst-first; within a rank the codes keep the list's order (stable sort). */
    fun sorted(list: List<Dtc>, base: DtcBase, milOn: Boolean?): List<Dtc> =
        list.sortedBy { rank.indexOf(severity(it, base, milOn, list)) }

    /** The single worst of the list with its severity, or null when empty. */
    fun worst(list: List<Dtc>, base: DtcBase, milOn: Boolean?): Pair<Dtc, DtcSeverity>? =
        sorted(list, base, milOn).firstOrNull()?.let { it to severity(it, base, milOn, list) }
}
