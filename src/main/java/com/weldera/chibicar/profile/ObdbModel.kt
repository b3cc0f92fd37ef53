/*
 * Turns a format-1 OBDb profile JSON string into an ObdbModel, handing each command object to
 * ObdbCommand.parse. Callers then use commandsFor to keep only the commands whose appliesTo
 * accepts a year, and signalCount to total the signals. parse throws on an unknown format or on
 * missing required keys.
 */
package com.weldera.chibicar.profile

import org.json.JSONArray
import org.json.JSONObject

/**
 * An OBDb vehicle profile: the commands and signals for one make/model.
 *
 * @param testYears years this profile was tested against; empty when the file has none.
 */
data class ObdbModel(
    val repo: String,
    val commit: String?,
    val make: String,
    val model: String,
    val yearFrom: Int?,
    val yearTo: Int?,
    val testYears: List<Int>,
    val generations: List<ObdbGeneration>,
    val drive: Drive,
    val ecus: Map<String, String>,
    val commands: List<ObdbCommand>,
) {
    /** Only the commands that apply to [year]. */
    fun commandsFor(year: Int?): List<ObdbCommand> = commands.filter { it.appliesTo(year) }

    /**
     * Counts signals across every command, not only those for one year.
     */
    val signalCount: Int get() = commands.sumOf { it.signals.size }

    companion object {
        fun parse(json: String): ObdbModel {
            val o = JSONObject(json)
            // optInt yields 0 when "fmt" is absent, so a profile without it is rejected too.
            require(o.optInt("fmt") == 1) { "unknown OBDb profile format ${o.optInt("fmt")}" }

            // A null in the first or second slot of "years" gives a null yearFrom or yearTo.
            val years = o.getJSONArray("years")
            val gens = o.optJSONArray("gens")
            val ecus = o.optJSONArray("ecus")
            val cmds = o.getJSONArray("cmds")

            return ObdbModel(
                repo = o.getString("repo"),
                commit = o.optString("commit").takeIf { it.isNotEmpty() },
                make = o.getString("make"),
                model = o.getString("model"),
                yearFrom = years.takeIf { !it.isNull(0) }?.getInt(0),
                yearTo = years.takeIf { !it.isNull(1) }?.getInt(1),
                testYears = o.optJSONArray("testYears")?.let { ints -> List(ints.length()) { ints.getInt(it) } }
                    ?: emptyList(),
                generations = List(gens?.length() ?: 0) { i ->
                    val g = gens!!.getJSONArray(i)
                    // Each generation is a [name, start, end] array, and a null start or end stays
                    // null.
                    ObdbGeneration(
                        g.getString(0),
                        g.takeIf { !it.isNull(1) }?.getInt(1),
                        g.takeIf { !it.isNull(2) }?.getInt(2),
                    )
                },
                drive = if (o.optString("drive") == "EV") Drive.EV else Drive.ICE,
                ecus = List(ecus?.length() ?: 0) { i ->
                    val e = ecus!!.getJSONObject(i)
                    // Absent "t" becomes an empty string, and with duplicate "h" keys toMap keeps
                    // the last one.
                    e.getString("h") to e.optString("t")
                }.toMap(),
                commands = List(cmds.length()) { i ->
                    ObdbCommand.parse(cmds.getJSONObject(i))
                },
            )
        }
    }
}
