/*
 * Rates maintenance items against the current odometer reading and date. status rates the km and
 * day bounds separately through rate and keeps the worse result, and due runs status over a list
 * and keeps only the items that need attention.
 */
package com.weldera.chibicar.maint

import java.time.LocalDate
import java.time.temporal.ChronoUnit

object MaintCalc {

    /** Live condition of one item: whichever bound (km or date) is worst wins. */
    fun status(
        i: MaintenanceItem,
        odoKm: Double?,
        today: LocalDate,
        lim: MaintLimits = MaintLimits(),
    ): MaintResult {
        if (!i.enabled) return MaintResult(MaintStatus.OFF)
        if (!i.intervalSet) return MaintResult(MaintStatus.NOT_SET)
        val nextDueKm = i.nextDueKm
        // Remaining km is null when either the due km or the odometer reading is missing.
        val remKm = if (nextDueKm != null && odoKm != null) nextDueKm - odoKm else null
        val remDays = i.nextDueDate?.let { ChronoUnit.DAYS.between(today, it) }
        if (remKm == null && remDays == null) {
            return MaintResult(MaintStatus.NO_DATA)
        }
        // With soonKm 500 and soonDays 14, 300 km left rates SOON and 40 days left rates OK, so
        // max returns SOON; this relies on MaintStatus ordering worse values higher.
        val st = listOfNotNull(remKm?.let { rate(it, lim.soonKm) }, remDays?.let { rate(it.toDouble(), lim.soonDays) })
            .max()
        return MaintResult(st, remKm, remDays)
    }

    private fun rate(remaining: Double, soon: Int): MaintStatus = when {
        // Zero remaining already counts as overdue.
        remaining <= 0 -> MaintStatus.OVERDUE
        remaining <= soon -> MaintStatus.SOON
        else -> MaintStatus.OK
    }

    /** Attention list (OVERDUE/SOON), worst first. */
    fun due(
        items: List<MaintenanceItem>,
        odoKm: Double?,
        today: LocalDate,
        lim: MaintLimits = MaintLimits(),
    ): List<Pair<MaintenanceItem, MaintResult>> =
        items.map { it to status(it, odoKm, today, lim) }
            .filter { it.second.status >= MaintStatus.SOON }
            .sortedByDescending { it.second.status }
}
