package com.weldera.chibicar.plugin

import org.json.JSONObject

/**
 * The server JSON, parsed and validated. [version] is the config revision; [fetchedAt] is the
 * fetch timestamp. A body is accepted only when a "flags" object is present; anything else is
 * rejected.
 */
data class ServerFlags(
    val version: Int,
    val flags: Map<String, Boolean>,
    val fetchedAt: Long = 0L,
) {
    companion object {
        /**
         * Zero fetchedAt stands for no timestamp, matching how parse treats its argument.
         */
        val NONE = ServerFlags(0, emptyMap(), 0L)

        /** Returns null on a malformed or structurally invalid body. Only Boolean-valued
         *  entries inside "flags" are kept — other fields are ignored. */
        fun parse(json: String?, fetchedAt: Long = 0L): ServerFlags? {
            if (json == null) return null
            // Invalid JSON returns null instead of throwing.
            val root = runCatching { JSONObject(json) }.getOrNull() ?: return null
            // A missing or non-object "flags" rejects the whole body.
            val fo = root.optJSONObject("flags") ?: return null
            val map = LinkedHashMap<String, Boolean>()
            // Non-Boolean values, such as the string "true" or 1, are skipped. That feature then
            // has no server flag.
            for (k in fo.keys()) (fo.opt(k) as? Boolean)?.let { map[k] = it }
            return ServerFlags(
                version = root.optInt("version", 0),
                flags = map,
                // The payload's fetched_at is used only when the caller passes no timestamp.
                fetchedAt = if (fetchedAt != 0L) fetchedAt else root.optLong("fetched_at", 0L),
            )
        }
    }

    /** Serializes to the same JSON shape that [parse] reads. */
    fun toJson(): String = JSONObject()
        .put("version", version)
        .put("fetched_at", fetchedAt)
        .put("flags", JSONObject().also { o -> flags.forEach { (k, v) -> o.put(k, v) } })
        .toString()
}
