/*
 * Adapts a parsed OBDb model into a VehicleProfile: make, model and drive come from the model,
 * while bus, live PIDs and capabilities are fixed generic OBD values. The optional year tags the
 * id and selects the applicable commands through commandsFor. Trilingual notes are built once at
 * construction, citing the data source and counting commands and signals.
 */
package com.weldera.chibicar.profile

import com.weldera.chibicar.obd.PidSpec

/** Профиль, собранный на лету из записи OBDb (бэкенд [ObdbModel]). */
class ObdbProfile(
    val data: ObdbModel,
    /** Год модели; null — без года. */
    val modelYear: Int?,
) : VehicleProfile {
    /**
     * Repo "abc" with year 2015 gives "obdb:abc@2015", without a year "obdb:abc";
     * ObdbRepository.profileFor splits this same form back into repo and year.
     */
    override val id: String = ID_PREFIX + data.repo + (modelYear?.let { "@$it" } ?: "")
    override val make: String get() = data.make
    override val model: String get() = data.model
    override val year: Int? get() = modelYear
    override val title: L3 = L3(
        "$make $model" + (modelYear?.let { " $it" } ?: ""),
        "$make $model" + (modelYear?.let { " $it" } ?: ""),
        "$make $model" + (modelYear?.let { " $it" } ?: "")
    )
    override val drive: Drive = data.drive
    /**
     * ATSP0 asks an ELM327-style adapter to pick the bus protocol automatically.
     */
    override val bus: BusConfig = BusConfig("ATSP0", "auto (ATSP0)")
    override val requiredAdapterCommands: Set<String> = emptySet()
    /**
     * Live data stays on the standard PIDs; the model's commands are not polled.
     */
    override val livePids: List<PidSpec> = GenericObdProfile.livePids
    override val standardDtc = true
    override val standardVin = true
    override val capabilities: List<Capability> = listOf(
        Capability("cap_live_std", false),
        Capability("cap_dtc_std", false),
        Capability("cap_obdb", false),
    )

    /** Команды БД, уже отфильтрованные по версии модели. */
    val commands: List<ObdbCommand> = data.commandsFor(modelYear)

    /**
     * Initializers run top to bottom, so commands must stay declared above this list, or reading
     * it here would fail. A missing commit drops that clause; otherwise only its first 7
     * characters are shown.
     */
    override val notes: List<L3> = listOf(
        L3(
            "Данные модели: OBDb (CC BY-SA 4.0), github.com/OBDb/${data.repo}" +
                (data.commit?.take(7)?.let { ", коммит $it" } ?: "") +
                ". Не проверено на машине.",
            "Vehicle data: OBDb (CC BY-SA 4.0), github.com/OBDb/${data.repo}" +
                (data.commit?.take(7)?.let { ", commit $it" } ?: "") +
                ". Not verified on a car.",
            "Дані моделі: OBDb (CC BY-SA 4.0), github.com/OBDb/${data.repo}" +
                (data.commit?.take(7)?.let { ", коміт $it" } ?: "") +
                ". Не перевірено на машині.",
        ),
        run {
            val total = commands.size
            // Two commands with 3 and 4 signals give 7.
            val signals = commands.sumOf { it.signals.size }
            L3(
                "В базе $total команд чтения ($signals сигналов). " +
                    "Опрос режимов 21/22 по ним пока не включён: " +
                    "на экране стандартные PID.",
                "The base has $total read commands ($signals signals). " +
                    "Polling modes 21/22 from them is not on yet: " +
                    "the screen shows the standard PIDs.",
                "У базі $total команд читання ($signals сигналів). " +
                    "Опитування режимів 21/22 за ними поки не ввімкнено: " +
                    "на екрані стандартні PID.",
            )
        },
    )

    companion object {
        const val ID_PREFIX = "obdb:"
    }
}
