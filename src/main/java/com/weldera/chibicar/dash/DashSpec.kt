/*
 * Declares each profile's dashboard layout: the main scale, the small gauges with their ranges and
 * colored zones, the lamp kinds in display order, the TEMP lamp text key, and the bar mode. The
 * two presets, ICE and EV, share one 12 V gauge and one load-zone list. DashBuilder reads the lamp
 * list and overheatKey.
 */
package com.weldera.chibicar.dash

/** How a dashboard is drawn (declarative, per vehicle profile). */
data class DashSpec(
    val main: MainScale,
    val small: List<SmallGauge>,
    /** Warning lamps shown on the dash. */
    val lamps: List<LampKind>,
    /** i18n key for the TEMP lamp's overheat text. */
    val overheatKey: String,
    /** Renders a battery bar instead of a coolant bar. */
    val batteryBar: Boolean,
) {
    companion object {
        /**
         * The 12 V gauge spans 10 to 16 V and is red below 11.8 and from 15.2 up. Both presets
         * reuse this same instance.
         */
        private val volt = SmallGauge(
            Sig.VOLT12, "g_volt", GaugeUnit.VOLT, 10.0, 16.0, 1,
            listOf(Zone(10.0, 11.8, ZoneColor.RED), Zone(15.2, 16.0, ZoneColor.RED)),
        )
        /**
         * Amber from 85 to 100 percent. It is used by LOAD in ICE and by POWER_PCT in EV.
         */
        private val loadZones = listOf(Zone(85.0, 100.0, ZoneColor.AMBER))
        /**
         * ICE lists no READY lamp, so DashBuilder never builds one for it. Its TEMP lamp uses the
         * coolant text.
         */
        val ICE = DashSpec(
            main = MainScale.RPM,
            small = listOf(
                SmallGauge(Sig.COOLANT, "g_coolant", GaugeUnit.CELSIUS, 40.0, 130.0, 0,
                    listOf(Zone(110.0, 130.0, ZoneColor.RED))),
                SmallGauge(Sig.FUEL, "g_fuel", GaugeUnit.PERCENT, 0.0, 100.0, 0,
                    listOf(Zone(0.0, 12.0, ZoneColor.RED)), ends = "E" to "F"),
                volt,
                SmallGauge(Sig.LOAD, "g_load", GaugeUnit.PERCENT, 0.0, 100.0, 0,
                    loadZones),
            ),
            lamps = listOf(LampKind.ENGINE, LampKind.BATTERY, LampKind.TEMP, LampKind.OBD),
            overheatKey = "lamp_hot_coolant",
            batteryBar = false,
        )
        /**
         * EV puts READY first, marks state of charge as good, shows it red from 0 to 15 percent,
         * and uses the battery overheat text.
         */
        val EV = DashSpec(
            main = MainScale.POWER,
            small = listOf(
                SmallGauge(Sig.SOC, "g_soc", GaugeUnit.PERCENT, 0.0, 100.0, 0,
                    listOf(Zone(0.0, 15.0, ZoneColor.RED)), good = true),
                SmallGauge(Sig.BATT_TEMP, "g_batt", GaugeUnit.CELSIUS, -10.0, 60.0, 0,
                    listOf(Zone(45.0, 60.0, ZoneColor.RED))),
                volt,
                SmallGauge(Sig.POWER_PCT, "g_power", GaugeUnit.PERCENT, 0.0, 100.0, 0,
                    loadZones),
            ),
            lamps = listOf(LampKind.READY, LampKind.ENGINE, LampKind.BATTERY, LampKind.TEMP, LampKind.OBD),
            overheatKey = "lamp_hot_batt",
            batteryBar = true,
        )
    }
}
