/*
 * Parses a JSON array of DTC records into a map keyed by uppercase code and answers lookups
 * against it. `parse` walks the array, skipping non-object entries and any record that `record()`
 * rejects. `record()` builds a per-language text card for each language that has a title, and
 * requires the Russian one. `find` uppercases the query, so lookups ignore case because every key
 * is stored uppercase.
 */
package com.weldera.chibicar.obd

import org.json.JSONArray
import org.json.JSONObject

/**
 * Каталог DTC: код → severity + карточка ru/uk/en + происхождение (`system`/`reviewed`/`source`).
 */
class DtcBase(private val map: Map<String, DtcInfo>) {

    /** Найти описание по коду. Без учёта регистра. Не найдено → null. */
    fun find(code: String): DtcInfo? = map[code.uppercase()]

    val size: Int get() = map.size
    val codes: Set<String> get() = map.keys

    companion object {
        /** Языки каталога: русский, украинский, английский. */
        val LANGS = listOf("ru", "uk", "en")

        val EMPTY: DtcBase = DtcBase(emptyMap())

        fun parse(json: String): DtcBase {
            val arr = JSONArray(json)
            // Insertion order is kept, so `codes` follows file order, and a repeated code keeps
            // its first position.
            val map = LinkedHashMap<String, DtcInfo>(arr.length() * 2)
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val info = o.record() ?: continue
                map[info.code] = info           // повтор кода перезаписывает прежнюю запись
            }
            return DtcBase(map)
        }

        private fun JSONObject.record(): DtcInfo? {
            // A missing code comes back as an empty string, and the whole record is dropped.
            val code = optString("code").uppercase().ifEmpty { return null }
            // The match is case-sensitive: "Red" or a missing value gives UNKNOWN.
            val severity = when (optString("severity")) {
                "green" -> DtcSeverity.GREEN; "yellow" -> DtcSeverity.YELLOW
                "red" -> DtcSeverity.RED; else -> DtcSeverity.UNKNOWN
            }
            val texts = HashMap<String, DtcTextV2>()
            for (l in LANGS) {
                val title = optString("title_$l")
                if (title.isEmpty()) continue              // язык без заголовка пропускаем
                val causes = optJSONArray("causes_$l")
                texts[l] = DtcTextV2(
                    title,
                    optString("description_$l"),
                    (0 until (causes?.length() ?: 0)).map { causes!!.getString(it) },
                    optString("what_to_do_$l"),
                )
            }
            // `DtcInfo.text` falls back to `getValue("ru")`, which needs this entry.
            if (texts["ru"] == null) return null            // русский текст обязателен
            return DtcInfo(code, optString("system"), severity, texts, optBoolean("reviewed", false), optString("source"))
        }
    }
}
