package com.weldera.chibicar.net

/**
 * Разбор описания версии: берётся **только** объект `android`, поля достаются из него.
 * Обновление есть, если `android.versionCode` СТРОГО больше установленного и ссылка разрешена
 * [NetPolicy]; иначе — null.
 */
object UpdateParser {
    private val HEX64 = Regex("^[0-9a-f]{64}$")

    fun parse(json: String?, currentCode: Int): AppUpdate? {
        val root = obj(json) ?: return null
        val android = root.optJSONObject("android") ?: return null
        val code = android.opt("versionCode") as? Number ?: return null
        // toInt() truncates, so a versionCode of 12.9 compares as 12.
        val vc = code.toInt()
        val vn = (android.opt("versionName") as? String)?.takeIf { it.isNotBlank() } ?: return null
        // A non-string url, including JSON null, rejects the whole update.
        val url = android.opt("url") as? String ?: return null
        if (vc <= currentCode) return null
        if (!NetPolicy.linkAllowed(url)) return null
        // Если sha256 отдан — он ОБЯЗАН быть валидным hex; иначе версию отбрасываем.
        val sha256 = if (android.has("sha256")) {
            (android.opt("sha256") as? String)?.trim()?.lowercase()?.takeIf { HEX64.matches(it) } ?: return null
        } else null
        // versionName is cut to 20 characters; each language in notes keeps at most 1000
        // characters.
        return AppUpdate(
            vn.take(20), vc, url,
            langs(android.optJSONObject("notes"), 1000),
            sha256,
        )
    }
}
