/*
 * Describes the 2013 Leaf to the profile layer as one VehicleProfile singleton: identity strings,
 * an 11-bit 500 kbit CAN bus selected with ATSP6, and the adapter commands that module addressing
 * needs. It lists no live PIDs and hands reading to a LeafBatteryReader instance. Battery
 * temperature is built from four keys, and health and capacity are named by the leaf_hx and
 * leaf_ah keys. Capabilities and user notes carry texts in three languages.
 */
package com.weldera.chibicar.profile

import com.weldera.chibicar.dash.Sig
import com.weldera.chibicar.obd.PidSpec

/** Nissan Leaf 2013 (AZE0) profile. */
object LeafAze0Profile : VehicleProfile {
    override val id = "leaf_aze0_2013"
    /**
     * L3 takes its texts in Russian, English, Ukrainian order, as the named arguments in notes
     * show; here all three are the same English string.
     */
    override val title = L3("Nissan Leaf 2013 (AZE0)", "Nissan Leaf 2013 (AZE0)", "Nissan Leaf 2013 (AZE0)")
    override val dashTitle = L3("Nissan Leaf 2013 (EV)", "Nissan Leaf 2013 (EV)", "Nissan Leaf 2013 (EV)")
    override val make = "Nissan"
    override val model = "Leaf"
    override val year = 2013

    override val drive = Drive.EV
    override val standardDtc = false // TZ 5.1: no standard OBD-II PIDs
    /**
     * VIN, like DTCs, is flagged as not available through standard OBD-II.
     */
    override val standardVin = false

    // ISO 15765-4 CAN 11 bit / 500 kbit on the Car-CAN pins 6/14.
    override val bus = BusConfig(
        protocolCommand = "ATSP6",
        description = "Car-CAN 6/14, ISO 15765-4 CAN 11 bit 500 kbit (ATSP6)",
    )

    // Adapter commands needed for addressing the Leaf modules.
    override val requiredAdapterCommands = setOf(
        "ATSH", "ATFCSH", "ATFCSD", "ATFCSM", "ATCRA", "ATSP6", "ATH1",
    )

    override val livePids = emptyList<PidSpec>()
    /**
     * One dashboard signal can draw on several keys: Sig.BATT_TEMP maps to the four leaf_temp
     * keys.
     */
    override val extraSignals = mapOf(Sig.BATT_TEMP to setOf("leaf_temp1", "leaf_temp2", "leaf_temp3", "leaf_temp4"))

    override val reader: ProfileReader = LeafBatteryReader()

    override val healthKey = "leaf_hx"
    override val capacityKey = "leaf_ah"

    /**
     * All four capabilities are marked unverified; only the LBC and odometer entries carry a note.
     */
    override val capabilities = listOf(
        Capability(
            "cap_leaf_lbc", verified = false,
            note = L3(
                "Протокол — по ТЗ 5.1 (источники ✅), смещения на нашей AZE0 — ❓.",
                "Protocol per TZ 5.1 (sources ✅), offsets on our AZE0: ❓.",
                "Протокол — за ТЗ 5.1 (джерела ✅), зсуви на нашій AZE0 — ❓.",
            ),
        ),
        Capability("cap_leaf_vcm", verified = false),
        Capability("cap_12v", verified = false),
        Capability(
            "cap_odo", verified = false,
            note = L3(
                "Одометр Leaf (Car-CAN 0x5C5) — пассивный приём, позже.",
                "Leaf odometer (Car-CAN 0x5C5) needs passive listening: later.",
                "Одометр Leaf (Car-CAN 0x5C5) — пасивний прийом, пізніше.",
            ),
        ),
    )

    /**
     * The first note limits battery refreshes to at most once per 30 seconds.
     */
    override val notes = listOf(
        L3(
            ru = "Стандартных PID OBD-II у Leaf нет (ТЗ 5.1). Данные батареи — только по кнопке " +
                "«Обновить данные батареи», не чаще раза в 30 с.",
            en = "The Leaf has no standard OBD-II PIDs (TZ 5.1). Battery data only on «Refresh battery data», at most once per 30 s.",
            uk = "Стандартних PID OBD-II у Leaf немає (ТЗ 5.1). Дані батареї — лише за кнопкою «Оновити дані батареї», не частіше разу на 30 с.",
        ),
        L3(
            ru = "Чтение ошибок Leaf по блокам — позже (формат запроса ❓, ТЗ 9.1).",
            en = "Leaf per-module DTC reading: later (request format ❓, TZ 9.1).",
            uk = "Читання помилок Leaf по блоках — пізніше (формат запиту ❓, ТЗ 9.1).",
        ),
        L3(
            ru = "NissanConnect в этой машине нет — работаем только через порт OBD.",
            en = "This car has no NissanConnect: OBD port only.",
            uk = "NissanConnect у цій машині немає — працюємо лише через порт OBD.",
        ),
    )
}
