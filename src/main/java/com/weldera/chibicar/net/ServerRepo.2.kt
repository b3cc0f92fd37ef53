package com.weldera.chibicar.net

import org.json.JSONObject

/** Гвард разбора: корень — объект, пропущен или не разобран → не падаем, считаем как «не задано». */
internal fun obj(json: String?): JSONObject? = json?.let { runCatching { JSONObject(it) }.getOrNull() }

/** Карта языков (строковые значения, обрезанные и непустые) с ограничением длины каждого текста. */
internal fun langs(o: JSONObject?, limit: Int): Map<String, String> {
    val m = HashMap<String, String>()
    val keys = o?.keys() ?: return m
    // Non-string and blank values are dropped; each text is trimmed first, then cut to limit
    // characters.
    while (keys.hasNext()) { val k = keys.next(); (o.opt(k) as? String)?.trim()?.takeIf { it.isNotEmpty() }?.let { m[k] = it.take(limit) } }
    return m
}
