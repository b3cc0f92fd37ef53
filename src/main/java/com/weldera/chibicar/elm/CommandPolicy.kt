package com.weldera.chibicar.elm

/**
 * Allow-list for everything sent to the adapter. Commands not matched below are refused.
 */
object CommandPolicy {
    /** Разрешённые AT/ST-команды (точное совпадение). */
    private val AT_EXACT = setOf(
        // сброс и информация об адаптере
        "ATZ", "ATWS", "ATD", "ATI", "AT@1", "AT@2", "ATDP", "ATDPN", "ATRV", "ATPPS",
        // эхо / пробелы / переводы строк / заголовки
        "ATE0", "ATE1", "ATL0", "ATL1", "ATS0", "ATS1", "ATH0", "ATH1", "ATAL", "ATNL",
        // адаптивные таймауты, CAN-форматирование и flow control, скорость ISO
        "ATAT0", "ATAT1", "ATAT2", "ATCAF0", "ATCAF1", "ATCFC0", "ATCFC1",
        "ATFCSM0", "ATFCSM1", "ATAR", "ATCRA", "ATIB10", "ATIB96", "ATSW00",
        "ATM0",
        // STN/OBDLink расширения
        "STI", "STDI", "STDISN")

    /** Разрешённые AT-команды с параметром. */
    private val AT_PREFIX = listOf(
        Regex("^ATST[0-9A-F]{2}$"),        // таймаут ответа
        Regex("^ATSP[0-9A-C]$"),           // протокол
        Regex("^ATSPA[0-9A-C]$"),          // протокол + автопоиск
        Regex("^ATTP[0-9A-C]$"),           // пробный протокол
        Regex("^ATSH[0-9A-F]{3}$"),        // 3-hex CAN-заголовок
        Regex("^ATSH[0-9A-F]{6}$"),        // 6-hex заголовок
        Regex("^ATCRA[0-9A-F]{3}$"),       // фильтр приёма
        Regex("^ATFCSH[0-9A-F]{3}$"),      // Flow Control: header
        Regex("^ATFCSD[0-9A-F]{2,10}$"),   // Flow Control: data
    )

    /** Режимы OBD только для чтения. */
    private val READ_MODES = setOf("01", "02", "03", "07", "09", "0A")

    fun isAt(cmd: String) = cmd.startsWith("AT") || cmd.startsWith("ST")

    enum class Purpose { NORMAL, CLEAR_DTC }

    /** null если разрешено; иначе причина отказа. */
    fun check(command: String, purpose: Purpose = Purpose.NORMAL): String? {
        // The command is normalized before matching, so "at sp 6" and "ATSP6" are checked alike.
        // List entries must be uppercase with no spaces.
        val cmd = ElmParser.norm(command)
        if (cmd.isEmpty()) return "empty"
        if (isAt(cmd)) {
            if (cmd in AT_EXACT) return null
            // The patterns are anchored, so ATSH7E0 passes while ATSH7E or ATSH7E00 are refused.
            if (AT_PREFIX.any { it.matches(cmd) }) return null
            return "AT/ST command not in the white list: $cmd"
        }
        // OBD-запрос: чётное число hex, без пробелов
        if (!Regex("^[0-9A-F]+$").matches(cmd) || cmd.length % 2 != 0) return "not a hex request: $cmd"
        // 14 hex characters is 7 bytes. For example, "22F190" is 3 bytes.
        if (cmd.length > 14) return "request too long: $cmd" // не более 7 байт
        val mode = cmd.substring(0, 2)
        // Mode 04 is handled before the read-mode check. Only a bare "04" with CLEAR_DTC passes,
        // so "0400" is refused even on that path.
        if (mode == "04") {
            // Очистка DTC/freeze-frame возможна ТОЛЬКО через явно подтверждённый ClearDtc-путь
            return if (purpose == Purpose.CLEAR_DTC && cmd == "04") null else
                "mode 04 only through the confirmed clear-DTC path"
        }
        // Modes 21 and 22 are allowed outside READ_MODES, but only with the exact lengths enforced
        // below.
        if (mode !in READ_MODES && mode != "21" && mode != "22") {
            return "service 0x$mode is not allowed (read-only app)"
        }
        // "03" passes and "0300" is refused. "22F190" passes. Modes 01/02/09 fall to else, limited
        // only by the 7-byte cap.
        return when (mode) {
            "03", "07", "0A" -> if (cmd.length != 2) "mode $mode takes no PID" else null
            "21" -> if (cmd.length != 4) "0x21 read: one local id byte" else null   // 21 <localId>
            "22" -> if (cmd.length != 6) "0x22 read: two DID bytes" else null       // 22 <DID 2 байта>
            else -> null
        }
    }

    fun isAllowed(command: String, purpose: Purpose = Purpose.NORMAL) = check(command, purpose) == null
}
