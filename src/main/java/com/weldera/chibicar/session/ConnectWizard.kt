package com.weldera.chibicar.session

import com.weldera.chibicar.elm.AdapterClass
import com.weldera.chibicar.elm.ElmStatus

/**
 * Мастер диагностики связи: детерминированное дерево правил. По результатам
 * проверок называет причину, её владельца, надёжность вывода и пошаговую
 * инструкцию. Если данных не хватает — «не знаю» ('unsure').
 */
object ConnectWizard {

    /** Порог низкого напряжения бортовой сети, В. */
    const val LOW_VOLTAGE = 11.5

    /** Сколько шагов в инструкции каждой причины — шаги лежат как ключи
     *  wz_<причина>_sN. */
    val STEPS: Map<String, Int> = mapOf(
        "bt_off" to 2, "perm_bt" to 2, "perm_bt_old" to 2, "perm_bt_loc" to 2,
        "no_adapter" to 4, "no_reply" to 4, "can_error" to 4, "bus_init" to 4,
        "no_data" to 3, "no_data_profile" to 4, "low_voltage" to 3,
        "ble_drop" to 3, "ble_drop_off" to 3, "clone" to 2,
        "leaf_adapter" to 2, "risky" to 2, "ok" to 1, "unsure" to 4,
    )

    /**
     * Warnings are computed after the main cause, so they can depend on its code.
     */
    fun diagnose(i: WizardInput): ConnectDiagnosis {
        val d = rules(i)
        // Предупреждения независимы от главной причины: о рискованном адаптере —
        // если не он главная причина; о подозрительном клоне — если адаптер не
        // рискованный и клон не главная причина.
        val risky = i.knownRisky || i.adapterClass == AdapterClass.X
        val warnings = buildList {
            if (risky && d.code != "risky") add("risky_warn")
            // A risky adapter suppresses the clone warning, so at most one adapter warning is
            // added.
            if (i.suspiciousClone && !risky && d.code != "clone") add("clone_warn")
        }
        return d.copy(warnings = warnings)
    }

    /**
     * Branches are checked top to bottom and the first match wins, so reordering changes the
     * diagnosis.
     */
    private fun rules(input: WizardInput): ConnectDiagnosis {
        val risky = input.knownRisky || input.adapterClass == AdapterClass.X
        // Связь прошла весь путь: попытка была, адаптер жив, отвечает и не отвалился.
        val linkUp = input.attempted && input.adapterAlive &&
            !input.adapterSilent && !input.linkLost
        // Связь есть, а данных от машины нет: без стандартных PID — не прочитался
        // профиль, иначе — машина ответила не OK.
        val noData = linkUp && (if (input.noStandardPids) input.profileReadFailed
            else input.carStatus != null && input.carStatus != ElmStatus.OK)
        // An unknown voltage (null) counts as not low.
        val lowVoltage = input.voltage?.let { it < LOW_VOLTAGE } == true
        return when {
            // A missing or disabled Bluetooth overrides every other finding.
            input.phone.bluetoothPresent && input.phone.bluetoothOn -> {
                val adapterMute = input.openFailed || input.adapterSilent
                when {
                    // Missing permissions are reported before location being off. Legacy-location
                    // phones get their own steps.
                    !input.phone.permissions ->
                        ConnectDiagnosis(Party.APP, "perm_bt",
                            if (input.phone.legacyLocation) "perm_bt_old" else "perm_bt")
                    input.phone.locationOff ->
                        ConnectDiagnosis(Party.APP, "perm_bt", "perm_bt_loc")
                    // The adapter is blamed only when no attempt was made, the search ended empty
                    // and there is no last known device.
                    !input.attempted && input.searchFinished &&
                        input.candidates == 0 && !input.lastKnown ->
                        ConnectDiagnosis(Party.ADAPTER, "no_adapter")
                    // A silent adapter or a failed open outranks every car-side result.
                    adapterMute ->
                        ConnectDiagnosis(Party.ADAPTER, "no_reply")
                    linkUp && input.carStatus == ElmStatus.CAN_ERROR ->
                        ConnectDiagnosis(Party.ADAPTER, "can_error")
                    linkUp && input.carStatus == ElmStatus.UNABLE_TO_CONNECT ->
                        ConnectDiagnosis(Party.CAR, "bus_init")
                    // With low voltage, missing data is attributed to voltage instead; see the
                    // next branch.
                    noData && !lowVoltage ->
                        if (input.noStandardPids)
                            ConnectDiagnosis(Party.CAR, "no_data", "no_data_profile", sure = false)
                        else ConnectDiagnosis(Party.CAR, "no_data",
                            sure = input.carStatus == ElmStatus.NO_DATA)
                    // Данных нет при низком напряжении — причина в напряжении.
                    noData -> ConnectDiagnosis(Party.CAR, "low_voltage")
                    // The reconnecting flag picks between the two drop instruction sets.
                    input.linkLost -> ConnectDiagnosis(Party.ADAPTER, "ble_drop",
                        if (input.reconnecting) "ble_drop" else "ble_drop_off")
                    // Clone is skipped when the adapter is risky or lacks profile support, so
                    // risky or leaf_adapter is reported instead.
                    input.connected && input.suspiciousClone && !risky &&
                        !(input.noStandardPids && input.missingForProfile) ->
                        ConnectDiagnosis(Party.ADAPTER, "clone")
                    // Адаптер отвечает, но того, что нужно профилю, не умеет.
                    input.connected && input.noStandardPids &&
                        input.missingForProfile ->
                        ConnectDiagnosis(Party.ADAPTER, "leaf_adapter")
                    input.connected && risky ->
                        ConnectDiagnosis(Party.ADAPTER, "risky")
                    // Reached only when no earlier cause matched. Otherwise the result is unsure.
                    input.connected && linkUp ->
                        ConnectDiagnosis(Party.OK, "ok")
                    else -> ConnectDiagnosis(Party.NONE, "unsure", sure = false)
                }
            }
            else -> ConnectDiagnosis(Party.APP, "bt_off")
        }
    }
}
