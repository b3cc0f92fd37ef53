package com.weldera.chibicar.telemetry

import com.weldera.chibicar.obd.Vin
import com.weldera.chibicar.obd.VinInfo
import com.weldera.chibicar.profile.VehicleProfile
import java.time.LocalDate

/** Vehicle identity for telemetry. */
data class VehicleFacts(
    val make: String? = null,
    val model: String? = null,
    val year: Int? = null,
    val vinPrefix: String? = null,
) {
    val empty: Boolean get() = make == null && model == null && year == null && vinPrefix == null

    companion object {
        fun of(vin: VinInfo?, p: VehicleProfile, thisYear: Int = LocalDate.now().year): VehicleFacts {
            // When the decoded VIN suggests a different profile, the profile's
            // make/model/year are not used.
            val mismatch = vin?.suggestedProfile != null && vin.suggestedProfile != p.id
            // The VIN's make fills in when the profile is ignored or has no make.
            val make = (if (mismatch) null else p.make) ?: vin?.make
            val model = if (mismatch) null else p.model
            // A verified VIN year wins over the profile year. The profile year is used only
            // without a mismatch.
            val year = vin?.let { year(it, thisYear) } ?: if (mismatch) null else p.year
            // Only a well-formed VIN's first eight characters are reported.
            val prefix = vin?.takeIf { Vin.isWellFormed(it.vin) }?.vin?.take(8)
            return VehicleFacts(make, model, year, prefix)
        }

        /** A VIN-inferred year only when the check digit passed and the year is plausible; else null. */
        private fun year(v: VinInfo, thisYear: Int): Int? {
            if (!v.checkDigitOk) return null // unverified → never report a possibly-wrong year
            val my = v.modelYear ?: return null
            // A model year of 2015 with a digit here yields 1985.
            val base = if (v.vin[6].isDigit()) my - 30 else my // a digit in position 7 selects the earlier 30-year cycle
            // Accepts years up to one past thisYear.
            return base.takeIf { it in 1980..(thisYear + 1) }
        }
    }
}
