package com.weldera.chibicar.obd

/** Запись DTC-каталога: происхождение (`system`/`severity`) + многоязычная карточка. */
data class DtcInfo(
    val code: String,
    val system: String,
    val severity: DtcSeverity,
    private val texts: Map<String, DtcTextV2>,   // не отдаём напрямую, текст — через text(lang)
    val reviewed: Boolean,
    val source: String,
) {
    /** Локализованная карточка; нет запрошенного языка → `ru`. */
    fun text(lang: String): DtcTextV2 = texts[lang] ?: texts.getValue("ru")
}
