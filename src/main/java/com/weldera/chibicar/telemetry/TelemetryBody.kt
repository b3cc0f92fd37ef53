package com.weldera.chibicar.telemetry

import com.weldera.chibicar.obd.Vin
import org.json.JSONArray
import org.json.JSONObject

/**
 * The telemetry JSON bodies, built per the user's consent toggles. [report] returns null when the
 * snapshot fails a check, so the client never posts an invalid body.
 */
internal object TelemetryBody {
    /** Aggregate-key shape. */
    val AGG_KEY = Regex("[0-9A-Za-z_]{1,48}")
    /**
     * Two to eight uppercase hex digits per PID; lowercase hex is rejected, not normalised.
     */
    private val PID = Regex("[0-9A-F]{2,8}")
    /**
     * A letter P, C, B or U plus four hex digits, with an optional two-digit suffix, e.g. "P0420"
     * or "P0420-1F".
     */
    private val DTC = Regex("[PCBU][0-9A-F]{4}(-?[0-9A-F]{2})?")
    private val KIND = Regex("[a-z_]{1,16}")
    /**
     * VIN characters exclude I, O and Q, so a prefix containing them is rejected.
     */
    private val PREFIX = Regex("[A-HJ-NPR-Z0-9]{1,8}")
    private val VERSION = Regex("[0-9A-Za-z._+-]{1,32}")

    /**
     * Exclusive bound on the magnitude of a numeric aggregate.
     */
    private const val MAX_AGG = 1e12

    /** Build the report body, or null when consent/identity/content fails the checks. */
    fun report(c: Consent, appVersion: String, deviceId: String, s: TelemetrySnapshot): String? {
        val body = head(c, appVersion, deviceId) ?: return null

        val v = s.vehicle
        if (!v.empty) {
            val strings = listOfNotNull(v.make, v.model)
            // A blank or over-long make or model rejects the whole report rather than dropping the
            // field.
            if (strings.any { it.isBlank() || it.length > 40 }) return null
            val year = v.year
            if (year != null && year !in 1950..2100) return null
            val prefix = v.vinPrefix
            if (prefix != null && !PREFIX.matches(prefix)) return null
            val vehicle = JSONObject()
            v.make?.let { vehicle.put("make", it) }
            v.model?.let { vehicle.put("model", it) }
            year?.let { vehicle.put("year", it) }
            prefix?.let { vehicle.put("vinPrefix", it) }
            body.put("vehicle", vehicle)
        }

        // Checked even when empty; an empty list passes and the field is left out.
        if (s.supportedPids.size > 1024 || s.supportedPids.any { !PID.matches(it) }) return null
        if (s.supportedPids.isNotEmpty()) {
            body.put("supportedPids", JSONArray(s.supportedPids))
        }

        if (s.dtcs.size > 256 || s.dtcs.any { !DTC.matches(it.first) || !KIND.matches(it.second) }) return null
        if (s.dtcs.isNotEmpty()) {
            body.put(
                "dtcs",
                JSONArray().apply {
                    for ((code, kind) in s.dtcs) put(JSONObject().put("code", code).put("kind", kind))
                },
            )
        }

        if (s.aggregates.size > 256) return null
        if (s.aggregates.isNotEmpty()) {
            val agg = JSONObject()
            for ((k, x) in s.aggregates) {
                val ok =
                    when (x) {
                        is Boolean -> true

                        // Reject NaN/Infinity and values out of range.
                        is Number -> x.toDouble().let {
                            it.isFinite() && kotlin.math.abs(it) < MAX_AGG
                        }

                        else -> false
                    }
                // One bad key or value drops the whole report, so a report is never sent with only
                // some of its aggregates.
                if (!ok || !AGG_KEY.matches(k)) return null
                agg.put(k, x)
            }
            body.put("aggregates", agg)
        }
        return body.toString()
    }

    /** Build the VIN body, or null when VIN consent is off or the VIN is malformed. */
    fun vin(c: Consent, appVersion: String, deviceId: String, vin: String): String? {
        if (!c.vin || !Vin.isWellFormed(vin) || vin.length != 17) return null
        return head(c, appVersion, deviceId)?.put("vinConsent", true)?.put("vin", vin)?.toString()
    }

    /** The fields every body carries, or null when the consent/identity/version preconditions fail. */
    private fun head(c: Consent, appVersion: String, deviceId: String): JSONObject? {
        // Consent is rechecked here, so neither body can be built without it.
        if (!c.accepted || !Uuid7.valid(deviceId) || !VERSION.matches(appVersion)) return null
        return JSONObject()
            .put("schema", 1)
            .put("app", "chibicar")
            .put("appVersion", appVersion)
            .put("consent", true)
            .put("consentVersion", Consent.CURRENT)
            .put("deviceId", deviceId)
    }
}
