/*
 * Loads a semicolon-separated text resource into a map of DTC texts keyed by uppercase code;
 * `find` uppercases the query, so case is ignored.
 */
package com.weldera.chibicar.obd

import java.io.InputStream

/**
 * Встроенный офлайн-справочник DTC: `code → {title, causes, action}`.
 */
class DtcDatabase(private val map: Map<String, DtcTextV2>) {

    fun find(code: String): DtcTextV2? = map[code.uppercase()]

    val size: Int get() = map.size

    companion object {
        val EMPTY: DtcDatabase = DtcDatabase(emptyMap())

        /** Грузит строки вида `code;title;causes;action`. Строки `#`/пустые — пропуск; кривые — пропуск. */
        fun load(input: InputStream): DtcDatabase {
            val map = LinkedHashMap<String, DtcTextV2>()
            // `useLines` closes the reader, and with it the stream, when done.
            input.bufferedReader().useLines { lines ->
                for (line in lines) {
                    val t = line.trim()
                    if (t.isEmpty() || t.startsWith("#")) continue
                    val p = t.split(';')
                    if (p.size >= 4) {
                        // Fields after the fourth are ignored, the description stays empty, and a
                        // repeated code overwrites the earlier entry. For example,
                        // "p0300;Misfire;Plugs;Check" gives key P0300 with causes ["Plugs"].
                        map[p[0].trim().uppercase()] = DtcTextV2(p[1].trim(), "", listOf(p[2].trim()), p[3].trim())
                    }
                }
            }
            return DtcDatabase(map)
        }
    }
}
