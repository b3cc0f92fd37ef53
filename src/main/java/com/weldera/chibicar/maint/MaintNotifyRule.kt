package com.weldera.chibicar.maint

import java.time.LocalDate
import java.time.temporal.ChronoUnit

/**
 * Decides which maintenance items get a reminder.
 *
 * Rule: an item returned by MaintCalc.due is notified unless it was already shown for this
 * same status within [REPEAT_DAYS]. A status change notifies immediately, before
 * REPEAT_DAYS have elapsed.
 */
object MaintNotifyRule {
    const val REPEAT_DAYS = 7L

    fun pick(data: MaintData, vehicleId: String, today: LocalDate): List<Pair<MaintenanceItem, MaintResult>> {
        return MaintCalc.due(data.of(vehicleId), data.odo[vehicleId]?.km, today, data.limits)
            .filter { (i, r) ->
                val prev = data.notified[i.id]?.split('|')
                // A missing or unparsable date counts as never shown.
                val prevDate = prev?.getOrNull(1)?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
                // For example, SOON shown 6 days ago stays quiet. It is picked again on day 7, or
                // at once if the status is now OVERDUE.
                !(prevDate != null && prev[0] == r.status.name &&   // same status already shown
                  ChronoUnit.DAYS.between(prevDate, today) < REPEAT_DAYS)
            }
    }

    /** Mark the shown items (persists per item which STATUS was shown when). */
    fun mark(data: MaintData, shown: List<Pair<MaintenanceItem, MaintResult>>, today: LocalDate): MaintData =
        data.copy(notified = data.notified +
            shown.associate { (i, r) -> i.id to "${r.status.name}|$today" })
}
