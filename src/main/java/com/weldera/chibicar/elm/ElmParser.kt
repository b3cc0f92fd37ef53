package com.weldera.chibicar.elm

object ElmParser {

    private val HEX = Regex("^[0-9A-Fa-f ]+$")

    /**
     * First substring match wins, so "CAN ERROR" must stay before the bare "ERROR" that it also
     * contains.
     */
    private val STATUS_WORDS = listOf(
        "UNABLE TO CONNECT" to ElmStatus.UNABLE_TO_CONNECT,
        "NO DATA" to ElmStatus.NO_DATA,
        "CAN ERROR" to ElmStatus.CAN_ERROR,
        "BUFFER FULL" to ElmStatus.BUFFER_FULL,
        "BUS BUSY" to ElmStatus.BUS_BUSY,
        "STOPPED" to ElmStatus.STOPPED,
        // BUS INIT — паттерн «начинается с»+ERROR ловится в [parse]
        "BUS ERROR" to ElmStatus.ERROR,
        "FB ERROR" to ElmStatus.ERROR,
        "DATA ERROR" to ElmStatus.ERROR,
        "RX ERROR" to ElmStatus.ERROR,
        "LV RESET" to ElmStatus.ERROR,
        "ACT ALERT" to ElmStatus.ERROR,
        "ERROR" to ElmStatus.ERROR,
    )

    /** Разобрать сырой ответ адаптера на команду. */
    fun parse(command: String, raw: String): ElmReply {
        val cmd = norm(command)
        // NUL bytes are dropped, and the '>' prompt becomes a line break so it never sticks to the
        // last data line.
        val lines = raw.replace("\u0000", "").replace('>', '\r')
            .split('\r', '\n')
            .map { it.trim() }
            .filterNot { it.isEmpty() }
            .toMutableList()

        // первая строка может быть эхом команды
        if (lines.isNotEmpty() && cmd.isNotEmpty() && norm(lines[0]) == cmd) {
            // The echo comparison ignores case and spaces, so an echo "01 0C" matches the command
            // "010C".
            lines.removeAt(0)
        }
        // SEARCHING отбрасывается, BUS INIT остаётся только как ошибка
        val kept = lines.mapNotNull { ln ->
            val u = ln.uppercase()
            when {
                u.startsWith("SEARCHING") -> null
                // A successful "BUS INIT: ...OK" line is dropped. A failed one becomes a marker
                // that is reported as UNABLE_TO_CONNECT.
                u.startsWith("BUS INIT") -> if (u.contains("ERROR")) "BUS INIT ERROR" else null
                else -> ln
            }
        }

        val text = kept.joinToString(" ").uppercase()
        val status = when {
            // "?" means unknown command only when it is the sole line.
            kept.size == 1 && kept[0] == "?" -> ElmStatus.UNKNOWN_COMMAND
            "BUS INIT ERROR" in text -> ElmStatus.UNABLE_TO_CONNECT
            else -> STATUS_WORDS.firstOrNull { (w, _) -> containsWord(text, w) }?.second ?: ElmStatus.OK
        }
        return ElmReply(command, raw, kept, status)
    }

    /** Простое вхождение подстроки. */
    private fun containsWord(text: String, w: String) = text.contains(w)

    fun norm(s: String) = s.uppercase().filterNot { it.isWhitespace() }

    /** Строки-кадры: hex после опционального номера `N:`; остальное отсеивается. */
    fun dataLines(lines: List<String>): List<String> = lines.filter { line ->
        val payload = line.substringAfter(':', line).trim()
        // With no colon, the whole line is the payload. For example, "0: 49 02 01" gives "49 02
        // 01".
        payload.isNotEmpty() && HEX.matches(payload)
    }

    /** Собрать ответ в сообщения ECU: по заголовку с ISO-TP-сборкой; если
     *  заголовков нет — каждое сообщение отдельно, а при индексной нумерации `N:` — через [assembleIndexed]. */
    fun assemble(lines: List<String>): List<EcuMessage> {
        val data = dataLines(lines)
        if (data.isEmpty()) return emptyList()
        // нумерованные строки без заголовков — нужна спец. сборка
        if (data.any { ':' in it }) return assembleIndexed(data)
        val entries = data.map { splitHeader(it) }
        val hasHeaders = entries.any { it.first != null }
        if (hasHeaders) {
            val asm = LinkedHashMap<String, IsoTpAssembler>()
            // Header-less lines share the "" key. LinkedHashMap keeps ECUs in order of first
            // appearance.
            entries.forEach { (e, d) -> asm.getOrPut(e ?: "") { IsoTpAssembler() }.push(d) }
            val out = ArrayList<EcuMessage>()
            for ((e, a) in asm) for (p in a.result()) out.add(EcuMessage(e, p))
            return out
        }
        // без заголовков — короткие сообщения одного потока, каждое отдельно
        return entries.map { EcuMessage("", it.second) }
    }

    /** Выделить заголовок CAN: 3 hex (11-bit) или 4 байта, начинающиеся с `18` (29-bit),
     *  если за ними идёт ISO-TP PCI. Иначе заголовка нет. */
    fun splitHeader(line: String): Pair<String?, ByteArray> {
        val s = line.trim()
        val words = s.split(Regex("\\s+"))
        if (words.size > 1) {
            // Any 3-character first word is taken as an 11-bit header. For example, "7E8 06 41 00"
            // gives "7E8".
            if (words[0].length == 3) return Pair(words[0].uppercase(), hexToBytes(words.drop(1).joinToString("")))
            // For example, "18 DA F1 10 03 41 0C 1A" gives the header "18DAF110". The data starts
            // with PCI byte 03.
            if (words.size > 4 && words[0].equals("18", ignoreCase = true)) {
                if (words.take(4).any { it.length != 2 }) return Pair(null, hexToBytes(words.joinToString("")))
                if (isIsoTpPci(words.drop(4))) {
                    return Pair(words.take(4).joinToString("").uppercase(), hexToBytes(words.drop(4).joinToString("")))
                }
            }
            return Pair(null, hexToBytes(words.joinToString("")))
        }
        val t = words[0]
        // слитная строка нечётной длины: первые 3 hex — заголовок
        if (t.length % 2 == 1 && t.length >= 5) {
            val h = t.substring(0, 3).uppercase()
            return Pair(h, hexToBytes(t.substring(3)))
        }
        return Pair(null, hexToBytes(t))
    }

    /** Первый байт похож на ISO-TP PCI (тип кадра 0..3). */
    private fun isIsoTpPci(rest: List<String>): Boolean {
        val pci = rest.firstOrNull()?.toIntOrNull(16) ?: return false
        // Upper nibble 0 is single, 1 is first, 2 is consecutive, and 3 is flow control.
        return (pci shr 4) in 0..3
    }

    private fun assembleIndexed(data: List<String>): List<EcuMessage> {
        // строка из 3 hex — длина следующего сообщения, строки `N:` — его части
        val out = ArrayList<EcuMessage>()
        var expect = -1
        val buf = ArrayList<Byte>()
        for (d in data) {
            if (':' in d) {
                buf.addAll(hexToBytes(d.substringAfter(':')).toList())
                continue
            }
            val hex = d.filterNot { it.isWhitespace() }
            if (hex.length == 3) {
                // A new length line flushes the previous message. For example, "014" means 20
                // bytes, and take(expect) cuts trailing padding.
                if (expect > 0 && buf.isNotEmpty()) out.add(EcuMessage("", buf.take(expect).toByteArray()))
                buf.clear()
                expect = hex.toInt(16)
            } else {
                out.add(EcuMessage("", hexToBytes(hex)))
            }
        }
        // If no length line was seen, every collected byte is kept.
        if (buf.isNotEmpty()) out.add(EcuMessage("", if (expect > 0) buf.take(expect).toByteArray() else buf.toByteArray()))
        return out
    }
}

internal fun ByteArray.toHex(sep: String = " "): String =
    joinToString(sep) { "%02X".format(it.toInt() and 0xFF) }

internal fun ByteArray.u(i: Int): Int = this[i].toInt() and 0xFF
@JvmName("uAt") internal fun u(b: ByteArray, i: Int): Int = b.u(i)

internal fun hexToBytes(s: String): ByteArray {
    val h = s.filterNot { it.isWhitespace() }
    // Whitespace is stripped first, so "41 0C" and "410C" give the same two bytes.
    require(h.length % 2 == 0) { "odd hex length" }
    return ByteArray(h.length / 2) { h.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
}
