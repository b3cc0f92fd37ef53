package com.weldera.chibicar.profile

import org.json.JSONObject

/** One signal parsed from a database shard (short JSON keys). */
data class ObdbSignal(
    val id: String,
    val name: String,
    /** Request path of the signal; null when the shard gives none. */
    val path: String?,
    val bix: Int,
    val len: Int,
    val signed: Boolean,
    val bytesLsb: Boolean,
    val mul: Double,
    val div: Double,
    val add: Double,
    val unit: String?,
    val min: Double,
    val max: Double?,
    /** Values at or below nl, or at or above nh, are null sentinels → decode returns null. */
    val nullMin: Double?,
    val nullMax: Double?,
    /** Raw value (as string) → meaning for enum signals. */
    val map: Map<String, String>?,
    val metric: String?,
    val hidden: Boolean,
) {
    /** Raw integer value (1..63 bits, sign-extended when [signed]), or null if length/bounds don't fit. */
    fun raw(data: ByteArray): Long? {
        // The 63-bit cap keeps the unsigned value inside a Long before sign extension, and any bit
        // range past the end of data gives null.
        if (len !in 1..63 || bix < 0 || bix + len > data.size * 8) return null
        // Bit-granular read, SAE bit #0 = MSB of the first byte.
        // Byte-swap the payload for byte-granular (>8 bit) LSB signals so a
        // single MSB-first read yields the little-endian word.
        val bytes = data.copyOf()
        // The swap works on a copy, so the caller's array is never changed. Example: bix=8, len=16
        // reverses bytes 1 and 2.
        if (bytesLsb && len > 8) {
            val start = bix / 8
            val n = (len + 7) / 8
            val end = minOf(start + n, bytes.size)
            val slice = bytes.copyOfRange(start, end).reversedArray()
            slice.copyInto(bytes, start)
        }
        var v = 0L
        // Example without byte swap: bix=0, len=12 over bytes 0xAB 0xCD reads 0xABC.
        for (msb in bix until bix + len) {
            val bit = (bytes[msb / 8].toInt() ushr (7 - msb % 8)) and 1
            if (bit == 1) v = v or (1L shl (bix + len - 1 - msb))
        }
        // Two's complement: with len=8, raw 0xFF becomes -1.
        if (signed && ((v ushr (len - 1)) and 1L) == 1L) v -= (1L shl len)
        return v
    }

    /** Physical value after (raw*mul/div + add), pegged to [min, max] and null
     *  sentinels. null = no valid reading (out-of-window / sentinel). */
    fun decode(data: ByteArray): Double? {
        val r = raw(data) ?: return null
        // Example: raw 416 with dv 4 and ad 0 gives 104.0.
        var v = r.toDouble() * mul / div + add
        // Clamping happens only when max is above min; an equal or inverted window leaves v
        // unclamped.
        max?.let { if (it > min) v = v.coerceIn(min, it) }
        // Sentinel bounds are compared with a tolerance of one ulp of 1.0.
        val eps = Math.ulp(1.0)
        // Sentinels are checked after clamping, so a value clamped to min counts as null when nl
        // is at or above min.
        nullMin?.let { if (v <= it + eps) return null }
        nullMax?.let { if (v >= it - eps) return null }
        return v
    }

    fun decodeEnum(data: ByteArray): String? {
        val r = raw(data) ?: return null
        // Keys are decimal raw values, including negatives such as "-1"; no map or an unknown
        // value gives null.
        return map?.get(r.toString())
    }

    companion object {
        /**
         * "i" and "l" are required, and getString/getInt throw when they are missing. Absent "mx",
         * "nl" and "nh" stay null, while "mn" defaults to 0.
         */
        fun parse(o: JSONObject): ObdbSignal {
            val m = o.optJSONObject("mp")
            return ObdbSignal(
                id = o.getString("i"),
                name = o.optString("n", o.getString("i")),
                path = o.optString("p").ifEmpty { null },
                bix = o.optInt("b", 0),
                len = o.getInt("l"),
                signed = o.optInt("sg", 0) == 1,
                bytesLsb = o.optInt("ls", 0) == 1,
                mul = o.optDouble("mu", 1.0),
                div = o.optDouble("dv", 1.0),
                add = o.optDouble("ad", 0.0),
                unit = o.optString("u").ifEmpty { null },
                min = o.optDouble("mn", 0.0),
                max = if (o.has("mx")) o.getDouble("mx") else null,
                nullMin = if (o.has("nl")) o.getDouble("nl") else null,
                nullMax = if (o.has("nh")) o.getDouble("nh") else null,
                map = m?.let { mm -> mm.keys().asSequence().associateWith { k -> mm.optString(k) } },
                metric = o.optString("m").ifEmpty { null },
                hidden = o.optInt("hd", 0) == 1,
            )
        }
    }
}
