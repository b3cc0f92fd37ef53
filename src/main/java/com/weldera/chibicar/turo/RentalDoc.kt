/*
 * Turns one rental's start and end reports, fleet car and trips into an ordered list of DocBlock
 * items, with every string already localized through L.t. build asks RentalCompare for the
 * differences once, then appends blocks in a fixed order: title, car header, comparison table,
 * warnings, codes, trips, notes, photos and the closing notice. Whether an end report exists
 * decides throughout between a one-column start-only layout and a three-column before/after/change
 * layout. warnings reads only the RentalFmt and RentalDiff it is given.
 */
package com.weldera.chibicar.turo

import com.weldera.chibicar.obd.DtcBase
import com.weldera.chibicar.ui.L
import java.time.ZoneId

/**
 * Builds the Turo rental report as a list of document blocks.
 *
 * Lines are pre-localized into the language given.
 */
object RentalDoc {

    fun build(
        lang: String,
        miles: Boolean,
        rental: Rental,
        car: FleetCar?,
        trips: List<Trip>,
        base: DtcBase,
        demo: Boolean,
        zone: ZoneId = ZoneId.systemDefault(),
    ): List<DocBlock> {
        val fmt = TuroFmt(lang, miles, zone)
        val start = rental.start
        val end = rental.end
        // Compare is called even when either report is null, and every change cell and warning
        // below reads from this one result.
        val diff = RentalCompare.compare(start, end)
        // Blocks appear in the document in the order they are added here.
        val list = ArrayList<DocBlock>()

        fun text(s: String, bold: Boolean = false) {
            list.add(DocBlock.Text(s, bold))
        }

        // Without an end report only the "before" column is shown.
        fun row(report: RentalReport?, label: String, before: String, after: String, change: String) {
            list.add(DocBlock.Row(label, if (report == null) listOf(before) else listOf(before, after, change)))
        }

        // Title: start-only report while the rental is open, comparison once it has an end report.
        list.add(DocBlock.Title(buildString {
            if (demo) append(L.t(lang, "demo_badge")).append(" · ")
            append(L.t(lang, if (end == null) "turo_pdf_start" else "turo_pdf_title"))
        }))

        // Name falls back from the fleet car to the name stored on the rental, and to TuroFmt.NA
        // when that is empty.
        val name = car?.name ?: rental.carName.ifEmpty { TuroFmt.NA }
        text("${L.t(lang, "turo_car")}: $name${car?.plate?.let { " · $it" } ?: ""}", true)
        // The VIN is taken from the end report first, then the start report, then the fleet car.
        text("VIN: ${end?.vin ?: start?.vin ?: car?.vin ?: TuroFmt.NA}")
        rental.guestLabel?.let { text("${L.t(lang, "turo_guest_pdf")}: $it") }
        text("${L.t(lang, "turo_start")}: ${fmt.date(start?.time)}")
        if (end != null) {
            text("${L.t(lang, "turo_end")}: ${fmt.date(end.time)}")
            text("${L.t(lang, "turo_duration")}: ${fmt.duration(diff.durationMs)}")
        }

        list.add(DocBlock.Head(L.t(lang, if (end == null) "turo_state" else "turo_compare")))
        // Bold header row whose column count matches row(): one column while end is null,
        // otherwise before, after and change.
        list.add(DocBlock.Row(
            "",
            if (end == null) listOf(L.t(lang, "turo_before"))
            else listOf(L.t(lang, "turo_before"), L.t(lang, "turo_after"), L.t(lang, "turo_diff")),
            true,
        ))
        row(end, L.t(lang, "turo_odo_ecu"),
            fmt.dist(start?.ecuOdoKm), fmt.dist(end?.ecuOdoKm), fmt.distDiff(diff.ecuKm))
        row(end, L.t(lang, "turo_odo_dash"),
            fmt.dist(start?.dashOdoKm), fmt.dist(end?.dashOdoKm), fmt.distDiff(diff.dashKm))
        row(end, L.t(lang, "turo_odo_source"),
            fmt.odoSource(start?.odoSource ?: OdoSource.NONE),
            fmt.odoSource(end?.odoSource ?: OdoSource.NONE), "")
        // Fuel and state-of-charge rows appear only when at least one report has that value, so a
        // car without the reading gets no empty row.
        if (start?.fuelPct != null || end?.fuelPct != null) {
            row(end, L.t(lang, "turo_fuel"),
                fmt.pct(start?.fuelPct), fmt.pct(end?.fuelPct), fmt.pp(diff.fuelPp))
        }
        if (start?.evSocPct != null || end?.evSocPct != null) {
            row(end, L.t(lang, "turo_soc"),
                fmt.pct(start?.evSocPct), fmt.pct(end?.evSocPct), fmt.pp(diff.evPp))
        }
        // Change cell: null newCodes prints TuroFmt.NA, an empty list prints "0", and two new
        // codes print "+2".
        row(end, L.t(lang, "turo_codes"), fmt.codes(start), fmt.codes(end),
            diff.newCodes?.let { if (it.isEmpty()) "0" else "+${it.size}" } ?: TuroFmt.NA)
        row(end, L.t(lang, "turo_photos"),
            diff.photosStart.toString(), diff.photosEnd.toString(), "")
        row(end, L.t(lang, "turo_obd_at"), fmt.date(start?.obdAt), fmt.date(end?.obdAt), "")

        // Each warning becomes its own bold line with a warning sign in front.
        warnings(lang, fmt, diff).forEach { text("⚠ $it", true) }

        if (end != null) {
            list.add(DocBlock.Head(L.t(lang, "turo_new_codes")))
            // Null means new codes could not be determined, an empty list means none appeared,
            // otherwise each new code is listed using the DTC base.
            when (val nc = diff.newCodes) {
                null -> text(L.t(lang, "turo_codes_unknown"))
                else -> if (nc.isEmpty()) text(L.t(lang, "turo_codes_nonew"))
                        else nc.forEach { code -> text("• ${fmt.code(code, base)}") }
            }
            diff.goneCodes?.takeIf { it.isNotEmpty() }?.let {
                text("${L.t(lang, "turo_gone_codes")}: ${it.joinToString(", ")}")
            }
        } else if (start != null && start.dtcRead && start.dtcs.isNotEmpty()) {
            list.add(DocBlock.Head(L.t(lang, "turo_codes")))
            start.dtcs.forEach { code -> text("• ${fmt.code(code, base)}") }
        }

        if (trips.isNotEmpty()) {
            list.add(DocBlock.Head(L.t(lang, "turo_trips_of")))
            val km = trips.sumOf { it.summary.distanceKm }
            val ms = trips.sumOf { it.summary.movingMs }
            // top stays null when no trip has a maximum speed, and fmt.speed receives that null.
            val top = trips.mapNotNull { it.summary.maxSpeedKmh }.maxOrNull()
            text("${fmt.dist(km, 1)} · ${fmt.duration(ms)} · ${L.t(lang, "turo_max")} ${fmt.speed(top)}")
            trips.forEach { trip -> text("• ${fmt.date(trip.start)}: ${fmt.trip(trip)}") }
            text(L.t(lang, "turo_trip_rough"))
        }

        // Notes come start first, then end, and a missing report or a blank note adds nothing.
        listOf(start to "turo_start", end to "turo_end").forEach { (report, key) ->
            if (report == null || report.note.isBlank()) return@forEach
            list.add(DocBlock.Head("${L.t(lang, "turo_note")} · ${L.t(lang, key)}"))
            text(report.note)
        }

        listOf(start to "turo_start", end to "turo_end").forEach { (report, key) ->
            if (report == null || report.photos.isEmpty()) return@forEach
            list.add(DocBlock.Head("${L.t(lang, "turo_photos")} · ${L.t(lang, key)}"))
            list.add(DocBlock.Photos(report.photos.map {
                // Each photo is paired with a caption made from its stamp lines without the last
                // one, joined by " · ".
                it to TuroStamp.lines(it, zone).dropLast(1).joinToString(" · ")
            }))
        }

        list.add(DocBlock.Head(L.t(lang, "turo_important")))
        text(L.t(lang, "turo_pdf_disclaimer"), true)
        // The claim deadline is derived from the end report's time and filled into the "d"
        // placeholder.
        if (end != null) text(L.t(lang, "turo_72h", "d" to fmt.date(ClaimWindow.until(end.time))))
        return list
    }

    /**
     * Each candidate is null when its condition does not hold and listOfNotNull drops it, keeping
     * the order VIN, odometer going back, start, end, then distance mismatch; a mismatch warns
     * only when OdoRule.warns accepts its value.
     */
    fun warnings(lang: String, f: TuroFmt, d: RentalDiff): List<String> = listOfNotNull(
        if (d.vinDiffers) L.t(lang, "turo_w_vin") else null,
        if (d.odoBack) L.t(lang, "turo_w_back") else null,
        d.startMismatchKm?.takeIf { OdoRule.warns(it) }
            ?.let { L.t(lang, "turo_w_odo_start", "v" to f.distDiff(it)) },
        d.endMismatchKm?.takeIf { OdoRule.warns(it) }
            ?.let { L.t(lang, "turo_w_odo_end", "v" to f.distDiff(it)) },
        d.distanceMismatchKm?.takeIf { OdoRule.warns(it) }
            ?.let { L.t(lang, "turo_w_odo_dist", "v" to f.distDiff(it)) },
    )
}
