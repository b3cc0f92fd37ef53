/*
 * Records one snapshot of a rental car's odometer, fuel, charge, trouble codes and photos, and
 * lets OdoRule pick which odometer source the snapshot relies on.
 */
package com.weldera.chibicar.turo

data class RentalReport(
    val id: String,
    val carId: String,
    val kind: ReportKind,
    val rentalId: String,
    val time: Long,
    val vin: String? = null,
    val ecuOdoKm: Double? = null,
    val dashOdoKm: Double? = null,
    val odoSource: OdoSource = OdoSource.NONE,
    val fuelPct: Double? = null,
    val evSocPct: Double? = null,
    val dtcs: List<String> = emptyList(),
    val dtcRead: Boolean = false,
    val photos: List<PhotoRef> = emptyList(),
    val note: String = "",
    val obdAt: Long? = null,
) {
    /**
     * The odoSource field is not updated on its own, so call this after setting the ECU, dash or
     * photo values to get a copy with the recomputed source.
     */
    fun withSource(): RentalReport = copy(odoSource = OdoRule.source(ecuOdoKm, dashOdoKm, photos))
}
