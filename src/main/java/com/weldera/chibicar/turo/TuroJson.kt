/*
 * Converts the rental-tracking model (cars, rentals with their start and end reports, settings, a
 * draft report, and recorded trips) to and from compact JSON strings built with org.json. Each
 * model type has a pair of private functions, one building a JSONObject and one parsing it back,
 * and the public write/read and writeTrips/readTrips nest these functions. Parsing tolerates
 * damage: a broken top-level string yields null, and inside lists each broken entry is dropped on
 * its own. Absent optional values become null, empty strings, zeros or defaults.
 */
package com.weldera.chibicar.turo

import org.json.JSONArray
import org.json.JSONObject

/**
 * (De)serialization of turo data to and from JSON. Every field has defaults, unknown fields
 * are ignored, a garbage file gives `null`/empty state, not a crash.
 */
object TuroJson {

    /** Finite = a valid JSON number, anything else null. */
    private fun JSONObject.num(k: String): Double? = (opt(k) as? Number)?.toDouble()
        ?.let { if (it.isFinite()) it else null }

    /**
     * Only a non-empty JSON string counts; a missing key, JSONObject.NULL, a number or "" all give
     * null.
     */
    private fun JSONObject.str(k: String): String? = (opt(k) as? String)?.takeIf { it.isNotEmpty() }

    /**
     * Fractions are truncated, so 1.9 becomes 1; a string such as "5" gives null because only
     * Number values pass the cast.
     */
    private fun JSONObject.long(k: String): Long? = (opt(k) as? Number)?.toLong()

    /**
     * Used before putOpt on the write side: a null or non-finite value becomes null, and putOpt
     * then leaves the key out, because org.json refuses NaN and infinities.
     */
    private fun Double?.fin(): Double? = if (this != null && isFinite()) this else null

    /**
     * Shared list reader: a missing array gives an empty list rather than null.
     */
    private fun <T> JSONArray?.read(f: (JSONObject) -> T): List<T> {
        if (this == null) return emptyList()
        // Elements that are not objects are skipped, and any element whose parser throws (missing
        // "id", unknown enum name) is dropped alone. For example, [{"name":"x"},{"id":"a"}] read
        // as cars yields only car "a".
        return (0 until length()).mapNotNull { optJSONObject(it)?.let { o -> runCatching { f(o) }.getOrNull() } }
    }

    /**
     * Keeps list order, so positions survive a round trip.
     */
    private fun <T> List<T>.arr(f: (T) -> JSONObject): JSONArray = JSONArray().also { a -> forEach { a.put(f(it)) } }

    // ─── cars ───────────────────────────────────────────────────────────────────

    private fun car(c: FleetCar) = JSONObject()
        .put("id", c.id).put("name", c.name)
        .putOpt("vin", c.vin).putOpt("profile", c.profileId)
        .putOpt("plate", c.plate).put("notes", c.notes).put("created", c.createdAt)

    /**
     * "id" is required; getString throws without it, and read then drops the car. Other text
     * fields default to "" or null.
     */
    private fun car(o: JSONObject) = FleetCar(
        id = o.getString("id"),
        name = o.optString("name"),
        vin = o.str("vin"),
        profileId = o.str("profile"),
        plate = o.str("plate"),
        notes = o.optString("notes"),
        createdAt = o.optLong("created"),
    )

    // ─── photo ──────────────────────────────────────────────────────────────────

    private fun photo(p: PhotoRef) = JSONObject()
        .put("path", p.path).put("time", p.time)
        .putOpt("lat", p.lat.fin()).putOpt("lon", p.lon.fin()).putOpt("acc", p.accuracyM.fin())
        .put("label", p.label)

    /**
     * "path" is required; a missing or empty label falls back to PhotoRef.CAR.
     */
    private fun photo(o: JSONObject) = PhotoRef(
        path = o.getString("path"),
        time = o.optLong("time"),
        lat = o.num("lat"),
        lon = o.num("lon"),
        accuracyM = o.num("acc"),
        label = o.str("label") ?: PhotoRef.CAR,
    )

    // ─── report ─────────────────────────────────────────────────────────────────

    private fun report(r: RentalReport) = JSONObject()
        .put("id", r.id).put("car", r.carId).put("kind", r.kind.name)
        .put("rental", r.rentalId).put("time", r.time)
        .putOpt("vin", r.vin)
        .putOpt("ecu_km", r.ecuOdoKm.fin()).putOpt("dash_km", r.dashOdoKm.fin())
        .put("odo_source", r.odoSource.name)
        .putOpt("fuel", r.fuelPct.fin()).putOpt("soc", r.evSocPct.fin())
        .put("dtcs", JSONArray(r.dtcs)).put("dtc_read", r.dtcRead)
        .put("photos", r.photos.arr { photo(it) }).put("note", r.note)
        .putOpt("obd_at", r.obdAt)

    /**
     * Throws when "id" or "kind" is missing or the kind name is not a ReportKind. An unknown
     * odo_source instead falls back to NONE.
     */
    private fun report(o: JSONObject): RentalReport {
        // The dtcs!! below cannot fail on null, because a null array makes the range 0 until 0 and
        // the lambda never runs.
        val dtcs = o.optJSONArray("dtcs")
        return RentalReport(
            id = o.getString("id"),
            carId = o.optString("car"),
            kind = ReportKind.valueOf(o.getString("kind")),
            rentalId = o.optString("rental"),
            time = o.optLong("time"),
            vin = o.str("vin"),
            ecuOdoKm = o.num("ecu_km"),
            dashOdoKm = o.num("dash_km"),
            odoSource = runCatching { OdoSource.valueOf(o.optString("odo_source")) }
                .getOrDefault(OdoSource.NONE),
            fuelPct = o.num("fuel"),
            evSocPct = o.num("soc"),
            dtcs = (0 until (dtcs?.length() ?: 0)).map { dtcs!!.optString(it) }
                .filter { it.isNotEmpty() },
            dtcRead = o.optBoolean("dtc_read"),
            photos = o.optJSONArray("photos").read { photo(it) },
            note = o.optString("note"),
            obdAt = o.long("obd_at"),
        )
    }

    // ─── rental ─────────────────────────────────────────────────────────────────

    private fun rental(r: Rental) = JSONObject()
        .put("id", r.id).put("car", r.carId).putOpt("guest", r.guestLabel)
        .putOpt("start", r.start?.let { report(it) }).putOpt("end", r.end?.let { report(it) })
        .put("trips", JSONArray(r.tripIds)).put("car_name", r.carName)

    /**
     * Nested start and end reports are parsed without runCatching, so a bad report makes this
     * function throw and read drops the whole rental.
     */
    private fun rental(o: JSONObject): Rental {
        // Trip ids are read the same way as dtcs: missing gives an empty list, and empty strings
        // are filtered out.
        val trips = o.optJSONArray("trips")
        return Rental(
            id = o.getString("id"),
            carId = o.optString("car"),
            guestLabel = o.str("guest"),
            start = o.optJSONObject("start")?.let { r -> report(r) },
            end = o.optJSONObject("end")?.let { r -> report(r) },
            tripIds = (0 until (trips?.length() ?: 0)).map { trips!!.optString(it) }
                .filter { it.isNotEmpty() },
            carName = o.optString("car_name"),
        )
    }

    // ─── settings ───────────────────────────────────────────────────────────────

    private fun cfg(c: TripConfig) = JSONObject()
        .put("accel", c.accelMs2).put("brake", c.brakeMs2)
        .put("speed", c.speedLimitKmh).put("rpm", c.rpmLimit)

    /**
     * With no object, the plain defaults are returned without sane(); otherwise each missing or
     * non-finite field takes its default, and the merged config then passes through sane().
     */
    private fun cfg(o: JSONObject?): TripConfig {
        val d = TripConfig()
        if (o == null) return d
        return TripConfig(
            accelMs2 = o.num("accel") ?: d.accelMs2,
            brakeMs2 = o.num("brake") ?: d.brakeMs2,
            speedLimitKmh = o.num("speed") ?: d.speedLimitKmh,
            rpmLimit = o.num("rpm") ?: d.rpmLimit,
        ).sane()
    }

    // ─── file ───────────────────────────────────────────────────────────────────

    fun write(d: TuroData): String {
        // "schema" is written as 1, but neither read function checks it.
        val root = JSONObject()
            .put("schema", 1)
            .put("cars", d.cars.arr { c -> car(c) })
            .put("rentals", d.rentals.arr { r -> rental(r) })
            .put("settings", JSONObject()
                .put("trip", cfg(d.settings.trip))
                .put("log_trips", d.settings.logTrips)
                .putOpt("geo", d.settings.geo))
            .putOpt("draft", d.draft?.let { r -> report(r) })
            .put("draft_guest", d.draftGuest)
        // Compact output with no indentation.
        return root.toString()
    }

    /**
     * Only an unparsable or null string gives null; a valid object missing every key still yields
     * empty lists and default settings.
     */
    fun read(json: String?): TuroData? {
        // json!! throws on null, and runCatching turns that and any parse error into a null
        // result.
        val root = runCatching { JSONObject(json!!) }.getOrNull() ?: return null
        // A missing "settings" leaves s null. logTrips then defaults to true and geo stays null,
        // because geo is kept only when it is a real boolean.
        val s = root.optJSONObject("settings")
        // The draft gets its own runCatching, so a corrupt draft is discarded rather than failing
        // the whole read.
        return TuroData(
            cars = root.optJSONArray("cars").read { o -> car(o) },
            rentals = root.optJSONArray("rentals").read { o -> rental(o) },
            settings = TuroSettings(
                trip = cfg(s?.optJSONObject("trip")),
                logTrips = s?.optBoolean("log_trips", true) ?: true,
                geo = s?.opt("geo") as? Boolean,
            ),
            draft = root.optJSONObject("draft")?.let { o -> runCatching { report(o) }.getOrNull() },
            draftGuest = root.optString("draft_guest"),
        )
    }

    // ─── trip tracking ──────────────────────────────────────────────────────────
    // Same principle as write()/read(): unknown fields are ignored, garbage gives null.

    private fun event(e: TripEvent) = JSONObject()
        .put("type", e.type.name).put("start", e.start).put("end", e.end).put("peak", e.peak)

    /**
     * "type", "start" and "end" are required, and an unknown type name throws; read then drops
     * only that event. A missing peak becomes 0.0.
     */
    private fun event(o: JSONObject) = TripEvent(
        type = TripEventType.valueOf(o.getString("type")),
        start = o.getLong("start"),
        end = o.getLong("end"),
        peak = o.num("peak") ?: 0.0,
    )

    /**
     * Summary fields go into a nested "sum" object with short keys. Optional maxima and odometers
     * pass through fin, so absent values are omitted.
     */
    private fun trip(t: Trip): JSONObject {
        val s = t.summary
        return JSONObject()
            .put("id", t.id).putOpt("car", t.carId).putOpt("vin", t.vin)
            .put("start", t.start).put("end", t.end)
            .put("sum", JSONObject()
                .put("dur", s.durationMs).put("cov", s.coveredMs).put("mov", s.movingMs)
                .put("km", s.distanceKm)
                .putOpt("max", s.maxSpeedKmh.fin()).putOpt("avg", s.avgMovingKmh.fin())
                .putOpt("rpm", s.maxRpm.fin())
                .put("gaps", s.gaps).put("n", s.samples))
            .put("events", t.events.arr { e -> event(e) })
            .putOpt("odo0", t.odoStartKm.fin()).putOpt("odo1", t.odoEndKm.fin())
            .putOpt("dash", t.dashKm.fin())
            .put("raw", t.hasRaw)
            .put("cfg", cfg(t.config))
    }

    /**
     * Requires "id", "start" and "end"; a missing one makes readTrips skip this trip.
     */
    private fun trip(o: JSONObject): Trip {
        // A missing "sum" is treated as an empty object, giving zero durations, 0.0 km, null
        // maxima and zero gaps and samples.
        val s = o.optJSONObject("sum") ?: JSONObject()
        return Trip(
            id = o.getString("id"),
            carId = o.str("car"),
            vin = o.str("vin"),
            start = o.getLong("start"),
            end = o.getLong("end"),
            summary = TripSummary(
                durationMs = s.optLong("dur"), coveredMs = s.optLong("cov"),
                movingMs = s.optLong("mov"), distanceKm = s.num("km") ?: 0.0,
                maxSpeedKmh = s.num("max"), avgMovingKmh = s.num("avg"),
                maxRpm = s.num("rpm"), gaps = s.optInt("gaps"), samples = s.optInt("n")),
            events = o.optJSONArray("events").read { e -> event(e) },
            odoStartKm = o.num("odo0"), odoEndKm = o.num("odo1"), dashKm = o.num("dash"),
            hasRaw = o.optBoolean("raw"),
            config = cfg(o.optJSONObject("cfg")),
        )
    }

    /** The trips, with the same wrapper/"schema" as write(). */
    fun writeTrips(l: List<Trip>): String =
        JSONObject().put("schema", 1).put("trips", l.arr { t -> trip(t) }).toString()

    /** null = not a valid traces file. */
    fun readTrips(json: String?): List<Trip>? {
        // Same handling as read: a null or malformed string gives null.
        val root = runCatching { JSONObject(json!!) }.getOrNull() ?: return null
        // Unlike read, a valid object without a "trips" array is also rejected with null. By
        // contrast, an empty array gives an empty list.
        val arr = root.optJSONArray("trips") ?: return null
        // Trips that fail to parse are dropped one by one.
        return arr.read { o -> trip(o) }
    }
}
