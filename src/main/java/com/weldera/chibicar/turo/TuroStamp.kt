package com.weldera.chibicar.turo

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * The words printed on a photo. Pure: no photo is touched here, only the text is built.
 */
object TuroStamp {

    /** Date, time, zone name and offset, e.g. "yyyy-MM-dd HH:mm:ss CEST (+02:00)". */
    private val FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss zzz (xxx)", Locale.US)

    /** A time as a person reads it, with the zone. */
    fun time(t: Long, zone: ZoneId = ZoneId.systemDefault()): String =
        FMT.format(Instant.ofEpochMilli(t).atZone(zone))

    /**
     * "lat, lon ±accuracy m" when we have a spot, null when we do not.
     */
    fun place(lat: Double?, lon: Double?, accuracyM: Double?): String? {
        if (lat == null || lon == null) return null
        // Locale.US keeps a dot as decimal mark, so the comma only separates lat from lon. E.g.
        // 52.520008, 13.404954 with 12.6 gives "52.52001, 13.40495 ±13 m".
        val head = String.format(Locale.US, "%.5f, %.5f", lat, lon)
        val plus = if (accuracyM != null) String.format(Locale.US, " ±%.0f m", accuracyM) else ""
        return head + plus
    }

    /**
     * The lines for one photo, top to bottom: time, place if known, app name.
     */
    fun lines(p: PhotoRef, zone: ZoneId = ZoneId.systemDefault()): List<String> {
        // Nullable so an unknown place simply drops out, giving two lines and never an empty one.
        val out = ArrayList<String?>()
        out += time(p.time, zone)
        out += place(p.lat, p.lon, p.accuracyM)
        out += "ChibiCar"
        return out.filterNotNull()
    }
}
