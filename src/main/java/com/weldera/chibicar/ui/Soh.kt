package com.weldera.chibicar.ui

import com.weldera.chibicar.profile.ExtraReadResult
import com.weldera.chibicar.profile.VehicleProfile
import com.weldera.chibicar.session.SessionState

/**
 * The battery State-of-Health figure. Reads the profile's health and capacity values,
 * checks them against their plausible ranges (so an implausible read never surfaces as a
 * number), and names why there is no figure when there isn't one.
 *
 * "Not detectable" is an explicit, expected state rather than an error.
 */
sealed interface Soh {
    /** Too early to say — nothing has been read yet. */
    data object NotRead : Soh
    /** Reads happened but no plausible SOH was reported. */
    data object NoData : Soh
    data class Value(val percent: Double, val ampHours: Double?) : Soh

    companion object {
        /** `null` when the active profile has no health key at all. */
        fun of(st: SessionState, p: VehicleProfile): Soh? {
            val healthKey = p.healthKey ?: return null
            // A null extra means no read has happened yet, which is distinct from reads returning
            // nothing usable.
            val extra = st.extra ?: return NotRead
            // Health must be above 0 and at most 130; zero, negative or larger reads give NoData,
            // never a figure.
            val soh = extra.find(healthKey)?.takeIf { it > 0.0 && it <= 130.0 }
                ?: return NoData
            // Capacity is optional: outside 0 to 200 it becomes null without hiding the health
            // figure.
            return Value(soh, p.capacityKey?.let { extra.find(it) }?.takeIf { it > 0.0 && it <= 200.0 })
        }

        private fun ExtraReadResult.find(key: String) =
            values.firstOrNull { it.key == key }?.value
    }
}
