/*
 * Builds a vehicle profile from a JSON string, where parse requires id and title and fills every
 * other field from optional keys with defaults. A document holding only id and title yields an ICE
 * profile on ATSP0, with no PIDs, adapter commands, capabilities or notes, standard DTC and VIN
 * switched on, and the ICE dash. JSON errors propagate to the caller.
 */
package com.weldera.chibicar.profile

import com.weldera.chibicar.dash.DashSpec
import com.weldera.chibicar.obd.PidSpec
import com.weldera.chibicar.obd.Pids

import org.json.JSONException
import org.json.JSONObject

/** A profile parsed from JSON. */
class JsonProfile(
    override val id: String,
    override val title: L3,
    override val drive: Drive,
    override val bus: BusConfig,
    override val requiredAdapterCommands: Set<String>,
    override val livePids: List<PidSpec>,
    override val standardDtc: Boolean,
    override val standardVin: Boolean,
    override val capabilities: List<Capability>,
    override val notes: List<L3>,
    override val dash: DashSpec
) : VehicleProfile {

    companion object {
        /** Parse profile JSON. Throws on malformed JSON; the caller decides the fallback behaviour. */
        @Throws(JSONException::class)
        fun parse(json: String): JsonProfile {
            // Malformed text, or a missing id or title later on, throws JSONException instead of
            // falling back.
            val o = JSONObject(json)
            val titleObj = o.getJSONObject("title")
            val needs = o.optJSONArray("needs")
            val caps = o.optJSONArray("capabilities")
            val notes = o.optJSONArray("notes")
            val pidsArr = o.optJSONArray("pids")

            // PIDs are hex strings; unknown ones are skipped
            val livePids = buildList {
                for (i in 0 until (pidsArr?.length() ?: 0)) {
                    // Each entry is parsed as hex, so "0C" becomes 12. A PID absent from
                    // Pids.BY_PID is dropped, while a non-hex string makes toInt throw
                    // NumberFormatException.
                    val pidByte = pidsArr!!.getString(i).toInt(16)
                    Pids.BY_PID[pidByte]?.let { add(it) }
                }
            }

            // Without a scale key, the default follows drive, so "EV" gives "power_kw" and
            // therefore DashSpec.EV. Any other scale value, such as "rpm" on an EV, selects
            // DashSpec.ICE.
            val scale = o.optString(
                "scale",
                if (o.optString("drive", "ICE") == "EV") "power_kw" else "rpm"
            )
            val dash = if (scale == "power_kw") DashSpec.EV else DashSpec.ICE

            return JsonProfile(
                id = o.getString("id"),
                title = titleObj.toLocalizedText(),
                drive = if (o.optString("drive", "ICE") == "EV") Drive.EV else Drive.ICE,
                bus = BusConfig(
                    o.optString("protocol", "ATSP0"),
                    o.optString("protocol", "ATSP0")
                ),
                requiredAdapterCommands = buildList {
                    // toSet collapses repeated commands into one.
                    for (i in 0 until (needs?.length() ?: 0)) add(needs!!.getString(i))
                }.toSet(),
                livePids = livePids,
                standardDtc = o.optBoolean("standard_dtc", true),
                standardVin = o.optBoolean("standard_vin", true),
                capabilities = buildList {
                    // Each capability needs a key, and it counts as verified only when its value
                    // is exactly "verified". No note text is read for capabilities.
                    for (i in 0 until (caps?.length() ?: 0)) {
                        val c = caps!!.getJSONObject(i)
                        add(
                            Capability(
                                c.getString("key"),
                                c.optString("verified", "unverified") == "verified"
                            )
                        )
                    }
                },
                notes = buildList {
                    for (i in 0 until (notes?.length() ?: 0)) {
                        add(notes!!.getJSONObject(i).toLocalizedText())
                    }
                },
                dash = dash
            )
        }

        /**
         * optString turns a missing language into an empty string instead of throwing.
         */
        private fun JSONObject.toLocalizedText(): L3 = L3(
            ru = optString("ru"),
            en = optString("en"),
            uk = optString("uk")
        )
    }
}
