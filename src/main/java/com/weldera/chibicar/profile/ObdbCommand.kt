package com.weldera.chibicar.profile

import org.json.JSONException
import org.json.JSONObject

/**
 * One request command of a profile, together with the signals decoded from
 * its reply.
 */
data class ObdbCommand(
    val hdr: String,
    val rax: String?,
    val service: String,
    val did: String,
    val freqSec: Double?,
    val flowControl: Boolean,
    val eax: String?,
    val pri: String?,
    /** Raw `ts` string. */
    val tst: String?,
    val tmo: String?,
    val proto: String?,
    val baud: Int?,
    val years: YearFilter?,
    val debug: Boolean,
    val debugYears: YearFilter?,
    val signals: List<ObdbSignal>,
) {
    /** The wire request: service followed by DID. */
    val request: String get() = service + did

    /** Length in bytes of the reply echo: one service byte plus the DID bytes. */
    val echoBytes: Int get() = did.length / 2 + 1

    /** Whether this command applies to the given year; an unknown year or no filter means yes. */
    fun appliesTo(year: Int?): Boolean {
        // Without a known year the filter cannot be checked, so the command is kept.
        if (year == null) return true
        return years?.matches(year) ?: true
    }

    /** With a debug year filter, whether the (known) year matches it; otherwise the plain debug flag. */
    fun isDebug(year: Int?): Boolean = debugYears?.let { year != null && it.matches(year) } ?: debug

    companion object {
        /** Parses one command object of a profile. */
        @Throws(JSONException::class)
        fun parse(o: JSONObject): ObdbCommand {
            // A missing sig array throws before any field is read. An empty one gives a command
            // with no signals.
            val sig = o.getJSONArray("sig")
            // optString yields "" for an absent key and takeIf turns that into null, so absent and
            // empty strings read the same. Flags count as set only when the value is 1. f and bd
            // are null only when the key is absent.
            return ObdbCommand(
                hdr = o.getString("h"),
                rax = o.optString("r").takeIf(String::isNotEmpty),
                service = o.getString("s"),
                did = o.getString("d"),
                freqSec = if (o.has("f")) o.getDouble("f") else null,
                flowControl = o.optInt("fc", 0) == 1,
                eax = o.optString("ea").takeIf(String::isNotEmpty),
                pri = o.optString("pr").takeIf(String::isNotEmpty),
                tst = o.optString("ts").takeIf(String::isNotEmpty),
                tmo = o.optString("to").takeIf(String::isNotEmpty),
                proto = o.optString("pt").takeIf(String::isNotEmpty),
                baud = if (o.has("bd")) o.getInt("bd") else null,
                years = YearFilter.parse(o.optJSONObject("y")),
                debug = o.optInt("dbg", 0) == 1,
                debugYears = YearFilter.parse(o.optJSONObject("dg")),
                signals = List(sig.length()) {
                    // One signal that fails to parse aborts the whole command.
                    ObdbSignal.parse(sig.getJSONObject(it))
                },
            )
        }
    }
}
