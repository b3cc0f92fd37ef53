/*
 * Turns rental-section values into display strings, picking units from `miles`, label language
 * from `lang` via `L.t`, and the time zone for timestamps. Each formatter that takes a nullable
 * value returns the em dash `NA` when that value is null. Distances and speeds both go through
 * `Units.dist` and `Units.fmt` plus a localized unit label, and signed differences use `sign`. The
 * composite lines `event` and `trip` reuse these helpers, so changing one of them changes those
 * lines too.
 */
package com.weldera.chibicar.turo

import com.weldera.chibicar.obd.DtcBase
import com.weldera.chibicar.ui.L
import com.weldera.chibicar.ui.Units
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Форматирование значений раздела аренды для UI: единицы (км/mi, км/ч/mph),
 * язык подписей и часовой пояс.
 */
class TuroFmt(
    val lang: String,
    val miles: Boolean,
    private val zone: ZoneId = ZoneId.systemDefault(),
) {
    /**
     * `Locale.US` keeps digits and zone abbreviations independent of the device locale.
     */
    private val df = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm zzz", Locale.US)
    private val tf = DateTimeFormatter.ofPattern("HH:mm:ss", Locale.US)

    companion object {
        /** длинное тире */
        const val NA = "\u2014"
    }

    fun date(t: Long?): String =
        t?.let { df.format(Instant.ofEpochMilli(it).atZone(zone)) } ?: NA

    fun clock(t: Long): String = tf.format(Instant.ofEpochMilli(t).atZone(zone))

    /** километры → «N км»/«N mi» */
    fun dist(km: Double?, dec: Int = 0): String =
        km?.let { "${Units.fmt(Units.dist(it, miles), dec)} ${L.t(lang, if (miles) "u_mi" else "u_km")}" } ?: NA

    /**
     * Rounds to whole units and puts a leading plus on positive values only, so zero shows
     * unsigned.
     */
    fun distDiff(km: Double?): String =
        km?.let { "${sign(Units.dist(it, miles), 0)} ${L.t(lang, if (miles) "u_mi" else "u_km")}" } ?: NA

    /**
     * Speed uses the same distance conversion, since km/h and mph differ only by the per-hour
     * distance factor.
     */
    fun speed(v: Double?): String =
        v?.let { "${Units.fmt(Units.dist(it, miles), 0)} ${L.t(lang, if (miles) "u_mph" else "u_kmh")}" } ?: NA

    fun rpm(v: Double?): String = v?.let { "${Units.fmt(it, 0)} ${L.t(lang, "u_rpm")}" } ?: NA

    fun pct(v: Double?): String = v?.let { "${Units.fmt(it, 0)} %" } ?: NA

    /** Разница в процентных пунктах со знаком. */
    fun pp(v: Double?): String = v?.let { "${sign(it, 0)} ${L.t(lang, "turo_pp")}" } ?: NA

    /**
     * Shows at most two units, starting from the largest nonzero one. Example: 90 061 000 ms gives
     * m = 1501, so d = 1 and h = 1, and the days-and-hours form is chosen. Spans under a minute
     * show seconds only.
     */
    fun duration(ms: Long?): String {
        if (ms == null || ms < 0) return NA
        val m = ms / 60_000
        val d = m / 1440
        val h = (m / 60) % 24
        val min = m % 60
        return when {
            d > 0 -> L.t(lang, "turo_dur_dh", "d" to d, "h" to h)
            h > 0 -> L.t(lang, "turo_dur_hm", "h" to h, "m" to min)
            min > 0 -> L.t(lang, "turo_dur_ms", "m" to min, "s" to (ms / 1000) % 60)
            else -> L.t(lang, "turo_dur_s", "s" to ms / 1000)
        }
    }

    /** Коды отчёта: «не читали» ≠ «ошибок нет». */
    fun codes(r: RentalReport?): String = when {
        // A missing report and a report whose codes were not read both show as unread; this is
        // kept separate from read with none found.
        r == null || !r.dtcRead -> L.t(lang, "turo_codes_unread")
        r.dtcs.isEmpty() -> L.t(lang, "turo_codes_none")
        else -> r.dtcs.joinToString(", ")
    }

    /** Подпись источника одометра. */
    fun odoSource(s: OdoSource): String = L.t(lang, "turo_src_${s.name}")

    /** Код с названием из базы DTC. */
    fun code(c: String, base: DtcBase): String {
        // Produces "code — title", or a "not in base" label when the database has no entry for the
        // code.
        val info = base.find(c)
        return "$c — " + (if (info == null) L.t(lang, "dtc_not_in_base")
        else info.text(lang).title)
    }

    fun event(e: TripEvent): String {
        val kind = L.t(lang, "turo_ev_${e.type.name}")
        // Acceleration and braking peaks are shown in m/s² with one decimal; speed and rpm peaks
        // reuse their own formatters. The `when` covers all four types with no else branch, so
        // adding a type makes this fail to compile until it is handled here.
        val peak = when (e.type) {
            TripEventType.ACCEL, TripEventType.BRAKE -> "${Units.fmt(e.peak, 1)} ${L.t(lang, "turo_ms2")}"
            TripEventType.SPEED -> speed(e.peak)
            TripEventType.RPM -> rpm(e.peak)
        }
        // The duration is appended only for events lasting at least one second.
        val more = if (e.durationMs >= 1000) " · ${duration(e.durationMs)}" else ""
        return "${clock(e.start)}  $kind: $peak$more"
    }

    /** Строка списка поездок. */
    fun trip(t: Trip): String = L.t(
        lang,
        "turo_trip_line",
        "km" to dist(t.summary.distanceKm, 1),
        "max" to speed(t.summary.maxSpeedKmh),
        "a" to t.count(TripEventType.ACCEL),
        "b" to t.count(TripEventType.BRAKE),
        "s" to t.count(TripEventType.SPEED),
        "r" to t.count(TripEventType.RPM),
    )

    /**
     * Only positive values get an explicit plus sign.
     */
    private fun sign(v: Double, digits: Int): String =
        (if (v > 0) "+" else "") + Units.fmt(v, digits)
}
