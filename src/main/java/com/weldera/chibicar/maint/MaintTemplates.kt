/*
 * Lists the maintenance kinds for each drive type and builds one default item per kind for a
 * vehicle.
 */
package com.weldera.chibicar.maint

import com.weldera.chibicar.profile.Drive

object MaintTemplates {
    private val COMMON = listOf("tires", "brake_fluid", "brake_pads", "cabin_filter", "wipers", "battery12", "insurance")
    private val ICE = listOf("oil", "air_filter", "spark_plugs", "coolant", "trans_fluid")
    private val EV = listOf("ev_coolant", "reducer", "brake_loop")

    val ALL_KINDS: Set<String> = (ICE + EV + COMMON).toSet()

    /**
     * Only EV gets the EV kinds; any other drive gets the combustion kinds, each followed by the
     * common kinds, so EV gives 10 and others 12.
     */
    fun kinds(d: Drive): List<String> = when (d) {
        Drive.EV -> EV + COMMON
        else -> ICE + COMMON
    }

    /** One default item per kind for the given drive, with id "vehicleId:kind". */
    fun forVehicle(vehicleId: String, d: Drive): List<MaintenanceItem> =
        kinds(d).map { k -> MaintenanceItem(id = "$vehicleId:$k", vehicleId = vehicleId, kind = k) }
}
