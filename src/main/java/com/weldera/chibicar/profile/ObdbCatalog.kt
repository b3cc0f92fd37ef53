package com.weldera.chibicar.profile

import java.util.Locale
import org.json.JSONObject

/**
 * Catalog of vehicle definitions, parsed from a JSON object holding a
 * `models` array.
 */
class ObdbCatalog(val entries: List<ObdbEntry>) {

    /** Distinct makes, case-insensitively sorted. */
    fun makes(): List<String> = entries.map { it.make }.distinct().sortedBy { it.lowercase(Locale.ROOT) }

    /** Models of one make, case-insensitively sorted by model name. */
    fun models(make: String): List<ObdbEntry> =
        entries.filter { it.make == make }.sortedBy { it.model.lowercase(Locale.ROOT) }

    /** The entry with this [repo], or null if there is none. */
    fun find(repo: String): ObdbEntry? = entries.firstOrNull { it.repo == repo }

    /**
     * Search by make/model, matching every space/hyphen-separated term
     * case-insensitively.
     */
    fun search(q: String): List<ObdbEntry> {
        // A query with no terms, such as "" or " - ", matches every entry because all() over an
        // empty list is true. "Ford f-150" gives the terms ford, f and 150.
        val terms = q.lowercase(Locale.ROOT).split(' ', '-').filter { it.isNotBlank() }
        return entries.filter { e ->
            val s = "${e.make} ${e.model}".lowercase(Locale.ROOT)
            terms.all { s.contains(it) }
        }
    }

    companion object {
        fun parse(json: String): ObdbCatalog {
            // A missing models array or required string field throws, so one bad entry fails the
            // whole catalog.
            val arr = JSONObject(json).getJSONArray("models")
            return ObdbCatalog(List(arr.length()) { i ->
                val o = arr.getJSONObject(i)
                // A JSON null in either years slot leaves that bound null.
                val ys = o.getJSONArray("years")
                // ts!! is reached only when ts is non-null, because a null testYears gives length
                // 0.
                val ts = o.optJSONArray("testYears")
                // Any drive other than "EV", including a missing one, becomes ICE. An empty commit
                // becomes null.
                ObdbEntry(
                    o.getString("id"),
                    o.getString("repo"),
                    o.getString("file"),
                    o.getString("make"),
                    o.getString("model"),
                    if (ys.isNull(0)) null else ys.getInt(0),
                    if (ys.isNull(1)) null else ys.getInt(1),
                    List(ts?.length() ?: 0) { ts!!.getInt(it) },
                    if (o.optString("drive") == "EV") Drive.EV else Drive.ICE,
                    o.optInt("commands"),
                    o.optInt("signals"),
                    o.optString("commit").takeIf(String::isNotEmpty),
                )
            })
        }
    }
}
