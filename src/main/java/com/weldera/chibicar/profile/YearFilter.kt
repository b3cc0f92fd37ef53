package com.weldera.chibicar.profile

import org.json.JSONObject

/** OBDb year filter `{"from": y?, "to": y?, "years": [y…]?}`: a year matches when it is at or
 *  after `from`, at or before `to`, or listed in `years`. */
data class YearFilter(val from: Int?, val to: Int?, val years: Set<Int>) {
    fun matches(year: Int): Boolean =
        (from != null && year >= from) || (to != null && year <= to) || year in years

    companion object {
        /** Null when the command has no filter. */
        fun parse(o: JSONObject?): YearFilter? {
            o ?: return null
            val ys = o.optJSONArray("years")
            return YearFilter(
                if (o.has("from")) o.getInt("from") else null,
                if (o.has("to")) o.getInt("to") else null,
                List(ys?.length() ?: 0) { ys!!.getInt(it) }.toSet(),
            )
        }
    }
}
