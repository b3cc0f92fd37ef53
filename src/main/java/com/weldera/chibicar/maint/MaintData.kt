/*
 * Holds the whole maintenance state as an immutable value and converts it to and from one JSON
 * string. Edits such as put, remove and ensureTemplates return modified copies instead of changing
 * the instance. toJson writes items, per-vehicle odometer readings, limits and notification dates.
 * parse rebuilds these, falling back to defaults or skipping entries when input is missing or
 * malformed.
 */
package com.weldera.chibicar.maint

import com.weldera.chibicar.profile.Drive
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

/** The whole maintenance document: items, odometer readings, limits and notification state. */
data class MaintData(
    val items: List<MaintenanceItem> = emptyList(),
    val odo: Map<String, Odometer> = emptyMap(),
    val limits: MaintLimits = MaintLimits(),
    /** Item id → date string already notified. */
    val notified: Map<String, String> = emptyMap(),
) {
    fun of(vehicleId: String): List<MaintenanceItem> = items.filter { it.vehicleId == vehicleId }

    /** Top up the vehicle's templates — never overwrite, never
     * duplicate; templates whose items were removed are added again. */
    fun ensureTemplates(vehicleId: String, d: Drive): MaintData {
        // Item ids are the only duplicate check, so a template is skipped whenever any item
        // already has its id, even if that item was edited.
        val have = items.map { it.id }.toSet()
        val add = MaintTemplates.forVehicle(vehicleId, d).filter { it.id !in have }
        // When nothing is added, the same instance comes back unchanged.
        return if (add.isEmpty()) this else copy(items = items + add)
    }

    /**
     * An item with a matching id is replaced where it stands, keeping list order, and an unknown
     * id is appended at the end.
     */
    fun put(i: MaintenanceItem): MaintData =
        copy(items = if (items.any { it.id == i.id }) items.map { if (it.id == i.id) i else it } else items + i)

    fun remove(id: String): MaintData = copy(items = items.filter { it.id != id })

    fun toJson(): String {
        val array = JSONArray()
        // putOpt leaves a key out when its value is null, so unset intervals and dates are absent
        // from the JSON instead of being written as null.
        items.forEach { i ->
            array.put(
                JSONObject()
                    .put("id", i.id)
                    .put("vehicle_id", i.vehicleId)
                    .put("kind", i.kind)
                    .put("title", i.title)
                    .putOpt("interval_km", i.intervalKm)
                    .putOpt("interval_days", i.intervalDays)
                    .putOpt("last_done_km", i.lastDoneKm)
                    .putOpt("last_done_date", i.lastDoneDate?.toString())
                    .putOpt("next_due_km", i.nextDueKm)
                    .putOpt("next_due_date", i.nextDueDate?.toString())
                    .put("notes", i.notes)
                    .put("enabled", i.enabled)
                    .put("source", i.source),
            )
        }
        val odoObj = JSONObject()
        // Odometer readings are keyed by vehicle id, with one reading per vehicle.
        odo.forEach { (vid, o) ->
            odoObj.put(
                vid,
                JSONObject().put("km", o.km).put("date", o.date.toString()).put("source", o.source),
            )
        }
        val notifiedObj = JSONObject()
        notified.forEach { (id, date) -> notifiedObj.put(id, date) }
        return JSONObject()
            .put("items", array)
            .put("odometer", odoObj)
            .put("soon_km", limits.soonKm)
            .put("soon_days", limits.soonDays)
            .put("notified", notifiedObj)
            .toString()
    }

    companion object {
        fun parse(json: String?): MaintData {
            // A null string, and at the next step malformed JSON, both yield an empty MaintData
            // with default limits instead of throwing.
            if (json == null) return MaintData()
            val root = runCatching { JSONObject(json) }.getOrNull() ?: return MaintData()

            // Empty or badly formatted date strings become null instead of failing the whole item.
            fun date(s: String?): LocalDate? =
                if (s.isNullOrEmpty()) null else runCatching { LocalDate.parse(s) }.getOrNull()

            val items = root.optJSONArray("items")?.let { a ->
                (0 until a.length()).mapNotNull { idx ->
                    val x = a.optJSONObject(idx) ?: return@mapNotNull null
                    val id = x.optString("id")
                    // Items with a missing or empty id are dropped. Numeric fields are null unless
                    // stored as JSON numbers, and enabled defaults to true when absent.
                    if (id.isEmpty()) null else MaintenanceItem(
                        id = id,
                        vehicleId = x.optString("vehicle_id"),
                        kind = x.optString("kind"),
                        title = x.optString("title"),
                        intervalKm = (x.opt("interval_km") as? Number)?.toInt(),
                        intervalDays = (x.opt("interval_days") as? Number)?.toInt(),
                        lastDoneKm = (x.opt("last_done_km") as? Number)?.toDouble(),
                        lastDoneDate = date(x.optString("last_done_date")),
                        notes = x.optString("notes"),
                        enabled = x.optBoolean("enabled", true),
                        source = x.optString("source"),
                    )
                }
            } ?: emptyList()

            val odo = HashMap<String, Odometer>()
            root.optJSONObject("odometer")?.let { o ->
                o.keys().forEach { vid ->
                    val x = o.optJSONObject(vid) ?: return@forEach
                    // An odometer entry without a numeric km or a valid date is skipped entirely
                    // instead of being stored in part.
                    val km = (x.opt("km") as? Number)?.toDouble() ?: return@forEach
                    val d = date(x.optString("date")) ?: return@forEach
                    odo[vid] = Odometer(km, d, x.optString("source"))
                }
            }
            val notified = HashMap<String, String>()
            // Values are read with optString, so a non-string value is kept in its string form.
            root.optJSONObject("notified")?.let { n ->
                n.keys().forEach { id -> notified[id] = n.optString(id) }
            }
            // The fallback limits of 500 km and 14 days match the MaintLimits defaults.
            return MaintData(
                items = items, odo = odo, notified = notified,
                limits = MaintLimits(
                    soonKm = root.optInt("soon_km", 500),
                    soonDays = root.optInt("soon_days", 14),
                ),
            )
        }
    }
}
