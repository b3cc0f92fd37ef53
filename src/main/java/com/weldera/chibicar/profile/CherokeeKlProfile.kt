/*
 * Describes the 2016 Cherokee KL as a fixed VehicleProfile object, with no logic of its own. Bus
 * settings, required adapter commands and the live PID list tell the reading side how to talk to
 * the car. Capability entries and notes record which of those features have been checked on the
 * real vehicle.
 */
package com.weldera.chibicar.profile

import com.weldera.chibicar.obd.Pids

/**
 * Jeep Cherokee 2016 KL 3.2, base bus only (ISO 15765-4 CAN 11 bit 500 kbit).
 */
object CherokeeKlProfile : VehicleProfile {
    override val id = "cherokee_kl_2016"
    override val title = L3(
        "Jeep Cherokee 2016 (KL) 3.2",
        "Jeep Cherokee 2016 (KL) 3.2",
        "Jeep Cherokee 2016 (KL) 3.2"
    )
    override val dashTitle = L3(
        "Jeep Cherokee 2016 3.2 V6",
        "Jeep Cherokee 2016 3.2 V6",
        "Jeep Cherokee 2016 3.2 V6"
    )
    override val make = "Jeep"
    override val model = "Cherokee"
    override val year = 2016
    override val drive = Drive.ICE

    /**
     * ATSP6 is both the protocol command here and a member of requiredAdapterCommands.
     */
    override val bus = BusConfig("ATSP6", "ISO 15765-4 CAN 11 bit 500 kbit (ATSP6)")

    /**
     * As a set each command appears once; setOf iterates in the listed order.
     */
    override val requiredAdapterCommands = setOf("ATSP6", "ATH1", "ATS0")

    /**
     * Ten PIDs from Pids, kept in this order; a List does not drop duplicates.
     */
    override val livePids = listOf(
        Pids.RPM, Pids.SPEED,
        Pids.COOLANT, Pids.ENGINE_LOAD, Pids.MODULE_VOLTAGE,
        Pids.INTAKE_TEMP, Pids.THROTTLE, Pids.FUEL_LEVEL,
        Pids.MAF, Pids.OIL_TEMP
    )

    /**
     * Standard DTC and VIN reading are switched on, while the matching capability entries below
     * report verified = false.
     */
    override val standardDtc = true
    override val standardVin = true

    /**
     * All four entries are unverified; only cap_live_std and cap_odo carry a note.
     */
    override val capabilities = listOf(
        Capability("cap_live_std", false, note = L3(
            "Список PID у нашей машины не снят (ТЗ 12.2).",
            "PID list of our car not captured yet (TZ 12.2).",
            "Список PID нашої машини не знято (ТЗ 12.2)."
        )),
        Capability("cap_dtc_std", false),
        Capability("cap_vin", false),
        Capability("cap_odo", false, note = L3(
            "PID A6 у 2016 KL, скорее всего, нет (ТЗ 5.2).",
            "PID A6 is probably not supported on a 2016 KL (TZ 5.2).",
            "PID A6 у 2016 KL, найімовірніше, немає (ТЗ 5.2)."
        ))
    )

    /**
     * Each note gives Russian, English and Ukrainian text in that order.
     */
    override val notes = listOf(
        L3(
            "MS-CAN (CAN-IHS, контакты 3/11), климат, подогревы, автозапуск и расширенные данные FCA — не сделано (позже, непроверено).",
            "MS-CAN (CAN-IHS, pins 3/11), climate, heaters, remote start and extended FCA data are not done (later, unverified).",
            "MS-CAN (CAN-IHS, контакти 3/11), клімат, підігріви, автозапуск і розширені дані FCA — не зроблено (пізніше, неперевірено)."
        ),
        L3(
            "Двигатель 3.2 Pentastar указан в задании; в ТЗ 5.2 он ещё не подтверждён Иваном.",
            "The 3.2 Pentastar engine is given in the task; TZ 5.2 still lists it as to be confirmed by Ivan.",
            "Двигун 3.2 Pentastar вказано в завданні; у ТЗ 5.2 його ще не підтвердив Іван."
        )
    )
}
