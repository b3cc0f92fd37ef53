package com.weldera.chibicar.telemetry

import com.weldera.chibicar.profile.VehicleProfile
import com.weldera.chibicar.session.SessionState
import com.weldera.chibicar.ui.Soh

/**
 * A session's worth of telemetry: the vehicle, the supported PIDs, the
 * DTCs, and aggregate scalars. Built from [SessionState] + the live summary.
 * DEMO produces none.
 */
data class TelemetrySnapshot(
    val vehicle: VehicleFacts = VehicleFacts(),
    val supportedPids: List<String> = emptyList(), // "01xx", sorted
    val dtcs: List<Pair<String, String>> = emptyList(), // code, lowercased kind
    val aggregates: Map<String, Any?> = emptyMap(),
) {
    /** True when there is a VIN prefix or any observation. */
    val hasData: Boolean
        get() = supportedPids.isNotEmpty() || dtcs.isNotEmpty() || aggregates.isNotEmpty() || vehicle.vinPrefix != null

    companion object {
        /**
         * Returns null only in DEMO. Otherwise a snapshot is always returned, even when hasData is
         * false.
         */
        fun of(st: SessionState, p: VehicleProfile, live: LiveSummary): TelemetrySnapshot? {
            if (st.demo) return null // DEMO produces no telemetry at all

            // Later puts overwrite earlier keys, so session values replace live-summary entries
            // with the same name.
            val aggregates = buildMap<String, Any?> {
                putAll(live.toMap())
                st.mil?.let { put("mil_on", it.milOn); put("dtc_count", it.dtcCount) }
                if (st.dtcReadAt != null) put("dtc_read", true)
                st.voltage?.takeIf { it.isFinite() }?.let { put("adapter_volt", r3(it)) }
                val soh = Soh.of(st, p)
                if (soh is Soh.Value) {
                    put("soh_pct", r3(soh.percent))
                    soh.ampHours?.let { put("battery_ah", r3(it)) }
                }
                // Only finite values whose key matches AGG_KEY are added, and such a key can
                // overwrite any aggregate set above.
                st.extra?.values?.forEach { v ->
                    val num = v.value
                    if (num != null && num.isFinite() && TelemetryBody.AGG_KEY.matches(v.key)) {
                        put(v.key, r3(num))
                    }
                }
            }
            // PIDs are sorted before hex formatting, so 12 becomes "010C". Duplicate code/kind
            // pairs are dropped.
            return TelemetrySnapshot(
                vehicle = VehicleFacts.of(st.vin, p),
                supportedPids = st.supported.sorted().map { "01%02X".format(it) },
                dtcs = st.dtcs.map { it.code to it.kind.name.lowercase() }.distinct(),
                aggregates = aggregates,
            )
        }
    }
}
