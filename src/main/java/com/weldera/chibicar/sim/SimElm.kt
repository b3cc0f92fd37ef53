/*
 * Simulates an ELM327 adapter and the car behind it, answering AT commands and OBD requests
 * according to the chosen scenario. handle normalizes each command, logs it, counts it, and routes
 * it either to AT handling, which mutates per-connection flags, or to OBD handling, which builds
 * (id, payload) pairs that format renders as adapter text. finish then joins the lines with the
 * configured line ending and the '>' prompt. Stored and pending codes persist across requests
 * until a mode 04 clear, and live values derive from the injected clock, so a fixed clock gives
 * repeatable replies.
 */
package com.weldera.chibicar.sim

import com.weldera.chibicar.dash.Sig
import com.weldera.chibicar.elm.ElmParser
import com.weldera.chibicar.obd.Vin
import java.util.Locale
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * A stateful fake ELM327. It answers ELM AT commands and a subset of
 * OBD-II requests according to the chosen [scenario], and logs every
 * command it receives in [received].
 */
class SimElm(
    val scenario: SimScenario,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    // Counts non-empty commands; voltage uses it to wobble ATRV, e.g. tick 11 gives sin(11/7) ≈
    // 1.0, adding about 0.1 V.
    private var tick = 0

    // Captured once from the same clock at construction, so seconds is elapsed time, e.g. a clock
    // 4500 ms later reads 4.5.
    private val startedAt = clock()
    private val seconds get() = (clock() - startedAt) / 1000.0

    /** Every normalized command received, in order. */
    val received = mutableListOf<String>()

    // ELM per-connection state.
    private var echo = true
    private var headers = false
    private var spaces = true
    private var linefeeds = false
    // "0" is automatic: while protocolChosen is false, the next OBD request prints SEARCHING...
    // and then fixes protocol 6.
    private var protocol = "0"
    private var protocolChosen = false
    // Set by ATSH; it selects which Leaf reply applies in leaf and can turn other cars' requests
    // into NO DATA.
    private var header = ""
    // Set by ATCRA; null lets every reply id through accepts, otherwise only an exact id match is
    // printed.
    private var filter: String? = null

    // VINs the simulated cars answer with, check digit corrected.
    val cherokeeVin = withCheckDigit("")
    val genericVin = withCheckDigit("")
    val leafVin = withCheckDigit("")

    /** Overrides the ATRV voltage reading while set. */
    var volts: Double? = null

    /** Reply text for every OBD request while set. */
    var carFault: String? = null

    /** Stored codes reported by mode 03; cleared by mode 04. */
    val stored: MutableList<String> =
        when (scenario) {
            // The list size chosen here becomes the count byte of mode 03 and the low bits of mode
            // 01 PID 01.
            SimScenario.MISFIRE -> mutableListOf("", "")
            SimScenario.HOT, SimScenario.PARKED -> mutableListOf()
            else -> mutableListOf("", "", "")
        }

    /** Pending codes reported by mode 07; cleared by mode 04. */
    val pending: MutableList<String> =
        if (scenario == SimScenario.HOT || scenario == SimScenario.PARKED) {
            // HOT and PARKED start with no pending code; every other scenario starts with one.
            mutableListOf()
        } else {
            mutableListOf("")
        }

    /** Number of mode 04 clears. */
    var clearCount = 0
        // Only mode 04 increments this, once per clear, even when both lists are already empty.
        private set

    /** 0→1 over the first 60 s of each 90 s demo cycle — how hot the stub engine runs. */
    private val hotK: Double get() = (seconds % 90.0 / 60.0).coerceAtMost(1.0)

    // Only GENERIC gets entries; the set feeds both the support bitmaps and the gate in mode01, so
    // for other scenarios only PID 00 gets a reply.
    private val pcmPids by lazy {
        val list = mutableSetOf<Int>()
        if (scenario == SimScenario.GENERIC) {
            list += setOf(0x60, 0x80, 0xA0, 0xA6)
        }
        list
    }

    // Dashboard values for demo mode, computed from elapsed seconds rather than through the OBD
    // path.
    fun demoSignals(): Map<Sig, Double> {
        val cycle = seconds * 2 * Math.PI / 24
        // The cycle repeats every 24 s; speed runs from 12 at t=0 (sin(-π/2) = -1) to 82 at t=12
        // (sin(π/2) = 1).
        val speed = 12 + 70 * ((sin(cycle - Math.PI / 2) + 1) / 2)
        val trip = 12.4
        return if (scenario == SimScenario.LEAF) {
            // kW swings between -26 and 42; POWER_PCT clamps regen to 0 and scales 80 kW to 100 %,
            // e.g. 40 kW gives 50.
            val kw = 8 + 34 * sin(cycle)
            mapOf(
                Sig.SPEED to speed, Sig.POWER_KW to kw, Sig.SOC to 68.0,
                Sig.BATT_TEMP to 24.0, Sig.POWER_PCT to kw.coerceAtLeast(0.0) / 80 * 100,
                Sig.READY to 1.0, Sig.RANGE_KM to 96.0, Sig.CONSUMPTION to 14.2,
                Sig.TRIP_KM to trip,
            )
        } else {
            mapOf(Sig.RANGE_KM to 420.0, Sig.CONSUMPTION to 11.8, Sig.TRIP_KM to trip)
        }
    }

    // CLONE makes several commands answer "?" or give different identification replies.
    private val cloneLow get() = scenario == SimScenario.CLONE
    private val carAsleep get() = scenario == SimScenario.SLEEPING

    /** Handle one command, return a complete ELM response frame. */
    fun handle(raw: String): String {
        // Empty input after normalization still gets a prompt, but it is neither logged nor
        // counted.
        val c = ElmParser.norm(raw)
        if (c.isEmpty()) return finish(emptyList(), raw)
        // Logged before dispatch, so unknown and rejected commands also appear in received.
        received += c
        tick++

        val lines = if (c.startsWith("") || c.startsWith("")) atCommand(c) else obd(c)
        return finish(lines, raw)
    }

    /** Join response lines with CR (+LF when enabled), emit the '>' prompt. */
    private fun finish(lines: List<String>, raw: String): String {
        // With echo on and linefeeds off, raw "010D" and lines [A] give "010D\rA\r\r>"; the extra
        // blank line always precedes the prompt.
        val nl = if (linefeeds) "\r\n" else "\r"
        val sb = StringBuilder()
        if (echo) sb.append(raw.trim()).append(nl)
        for (l in lines) sb.append(l).append(nl)
        sb.append(nl).append('>')
        return sb.toString()
    }

    // Exact matches are tried first; anything else falls through to the prefix checks below, where
    // order matters.
    private fun atCommand(c: String): List<String> = when (c) {
        "", "ATWS" -> { reset(); listOf("", if (cloneLow) "" else "") }
        "" -> { reset(); listOf("") }
        "" -> listOf(if (cloneLow) "" else "")
        "", "STDI" -> listOf("?")
        "" -> if (cloneLow) listOf("?") else listOf("")
        "ATRV" -> listOf(voltage())
        "" -> listOf(if (protocolChosen || protocol != "0") protocol else "")
        "" -> listOf("ISO 15765-4 (CAN 11/500)")
        "" -> { echo = false; listOf("") }
        "" -> { echo = true; listOf("") }
        "" -> { linefeeds = false; listOf("") }
        "" -> { linefeeds = true; listOf("") }
        "" -> { spaces = false; listOf("") }
        "" -> { spaces = true; listOf("") }
        "" -> { headers = false; listOf("") }
        "" -> { headers = true; listOf("") }
        "ATPPS" -> if (cloneLow) listOf("?") else listOf("")
        else -> when {
            // A clone rejects these with "?".
            cloneLow && (c == "ATAL" || c.startsWith("ATFCS") || c.startsWith("ATCRA")) -> listOf("?")
            // The text after ATSP becomes the protocol; protocolChosen is true only when it isn't
            // "0", so ATSP0 keeps the search pending.
            c.startsWith("ATSP") -> {
                protocol = c.removePrefix("ATSP").removePrefix("")
                protocolChosen = protocol != "0"
                listOf("")
            }
            // The header is stored exactly as sent, with no validation of its length or hex
            // digits.
            c.startsWith("ATSH") -> { header = c.removePrefix("ATSH"); listOf("") }
            // The bare ATCRA must be matched before the prefix branch, which would otherwise set
            // the filter to an empty id that matches nothing.
            c == "ATCRA" -> { filter = null; listOf("") }
            c.startsWith("ATCRA") -> { filter = c.removePrefix("ATCRA"); listOf("") }
            else -> listOf("")
        }
    }

    // Restores the same defaults as the field initializers; stored codes, volts and carFault are
    // untouched.
    private fun reset() {
        echo = true; headers = false; spaces = true
        linefeeds = false; protocol = "0"; protocolChosen = false
        header = ""; filter = null
    }

    // A set volts override wins over every scenario.
    private fun voltage(): String {
        volts?.let { return "".format(Locale.US, it) }
        val base = when (scenario) {
            SimScenario.SLEEPING -> 12.3
            SimScenario.LEAF -> 12.6
            // hotK climbs from 0 to 1 over the first 60 s of each 90 s cycle, so HOT sags from
            // 14.1 V to 11.6 V and then stays there until the cycle restarts.
            SimScenario.HOT -> 14.1 - 2.5 * hotK
            else -> 14.1
        }
        return "".format(Locale.US, base + sin(tick / 7.0) * 0.1)
    }

    // Checks run in a fixed order: carFault first, even for a sleeping car, then sleep, then Leaf
    // routing, then the header check.
    private fun obd(c: String): List<String> {
        // The first OBD request after a reset triggers a protocol search.
        val head = if (protocolChosen) {
            emptyList()
        } else {
            // Fixing protocol 6 here means later requests skip the search line until a reset or
            // ATSP0 re-arms it.
            protocolChosen = true; protocol = "6"
            listOf("SEARCHING...")
        }
        val fault = carFault
        if (fault != null) return head + fault
        if (carAsleep) return head + "NO DATA"
        if (scenario == SimScenario.LEAF) return head + leaf(c)
        if (header != "" && header != "") return head + "NO DATA"

        // Requires at least two characters; substring throws on anything shorter.
        val mode = c.substring(0, 2)
        val frames: List<Pair<String, ByteArray>> = when (mode) {
            "01" -> mode01(c.substring(2))
            "02" -> mode02(c.substring(2))
            "03" -> listOf("" to dtcReply(0x43, stored))
            "07" -> listOf("" to dtcReply(0x47, pending))
            "04" -> {
                // After a clear, modes 03 and 07 report a count of zero and the misfire car stops
                // giving freeze-frame data.
                stored.clear(); pending.clear(); clearCount++
                listOf("" to byteArrayOf())
            }
            "09" -> if (c == "0902") listOf("" to (byteArrayOf() + vinFor().toByteArray())) else emptyList()
            "" -> listOf("" to byteArrayOf())
            else -> emptyList()
        }
        // An unknown mode or an unanswered PID yields a single NO DATA line, after any search
        // line.
        if (frames.isEmpty()) return head + "NO DATA"
        // Each frame is formatted on its own and the resulting lines are appended after head.
        return head + frames.flatMap { format(it.first, it.second) }
    }

    /** The VIN the simulated car answers with (checksum-valid). */
    private fun vinFor(): String =
        if (scenario == SimScenario.GENERIC) genericVin else cherokeeVin

    /** 43/47 frame: mode byte, count, then two bytes per code. */
    private fun dtcReply(mode: Int, codes: List<String>): ByteArray {
        // Two codes yield six bytes: mode, 2, then a hi and a lo byte for each code.
        val b = mutableListOf(mode.toByte(), codes.size.toByte())
        for (code in codes) {
            val (hi, lo) = encodeDtc(code)
            b.add(hi.toByte()); b.add(lo.toByte())
        }
        return b.toByteArray()
    }

    /** Four-byte support mask: one bit per supported PID in base+1..base+32. */
    private fun supportedMask(set: Set<Int>, base: Int): ByteArray {
        // PID p sets bit p-base-1, MSB first; for base 0, PIDs 0x01 and 0x05 give 88 00 00 00, and
        // a PID equal to base (bit -1) is skipped.
        val m = ByteArray(4)
        for (p in set) {
            val bit = p - base - 1
            if (bit in 0..31) m[bit / 8] = (m[bit / 8].toInt() or (1 shl (7 - bit % 8))).toByte()
        }
        return m
    }

    private fun mode02(p: String): List<Pair<String, ByteArray>> {
        // Freeze-frame data, only for the misfire car while it has stored codes:
        if (scenario == SimScenario.MISFIRE && stored.isNotEmpty() && p.length == 4 && p.endsWith("00")) {
            // The first two hex digits are the PID; the trailing "00" requests freeze frame 0.
            val pid = p.substring(0, 2).toInt(16)
            return when (pid) {
                0x02 -> encodeDtc("").let { mode02Reply(pid, it.first, it.second) }
                0x04 -> mode02Reply(pid, 0x59)          // load 34 %
                0x05 -> mode02Reply(pid, 0x84)          // coolant 92 C
                0x0C -> mode02Reply(pid, 0x25, 0x80)    // rpm 2400
                0x0D -> mode02Reply(pid, 0x48)          // speed 72
                else -> emptyList()
            }
        }
        return emptyList() // everything else NO DATA
    }

    // Payload layout: 0x42, the PID, frame number 0, then the data bytes.
    private fun mode02Reply(pid: Int, vararg data: Int): List<Pair<String, ByteArray>> =
        listOf("" to (byteArrayOf(0x42, pid.toByte(), 0x00) + data.map { it.toByte() }.toByteArray()))

    private fun mode01(p: String): List<Pair<String, ByteArray>> {
        // Only a two-hex-digit PID is answered; longer multi-PID requests get NO DATA.
        if (p.length != 2) return emptyList()
        val pid = p.toInt(16)
        // This uses absolute clock time rather than elapsed seconds, so u is a 20 s wave whose
        // phase depends on the clock value; PARKED pins it to 0.
        val s = clock().toDouble() / 1000.0
        val u = if (scenario == SimScenario.PARKED) 0.0 else (sin(2 * Math.PI * s / 20) + 1) / 2  // 0..1 wave
        // Every multiple of 0x20 is a support bitmap request built from pcmPids.
        if (pid % 0x20 == 0) {
            val bm = "" to (byteArrayOf(0x41, pid.toByte()) + supportedMask(pcmPids, pid))
            return if (pid == 0x00) {
                // PID 00 gets a second support frame.
                listOf(bm, "" to (byteArrayOf() + supportedMask(setOf(0x01, 0x05), 0x00)))
            } else if (pid !in pcmPids && pid != 0x00) {
                emptyList()
            } else {
                listOf(bm)
            }
        }
        if (pid !in pcmPids) return emptyList()
        return when (pid) {
            0x04 -> mode01Reply(pid, (255 * (0.18 + 0.5 * u)).roundToInt())            // load %
            0x05 -> mode01Reply(                                                        // coolant C+40
                pid,
                (
                    if (scenario == SimScenario.HOT) 134 + 20 * hotK  // 94..114 °C climb
                    else 128 + 4 * u                                  // 88..92 °C
                    ).roundToInt(),
            )
            0x11 -> mode01Reply(pid, (255 * (0.14 + 0.6 * u)).roundToInt())           // throttle %
            // RPM is sent ×4 and big-endian: at u = 0.5, 1850 rpm gives 7400 = 0x1CE8, sent as
            // 0x1C, 0xE8.
            0x0C -> ((750 + 2200 * u) * 4).roundToInt().let { mode01Reply(pid, it shr 8, it and 0xFF) } // raw*.25 rpm
            0x0D -> mode01Reply(pid, (92 * u).roundToInt())                            // km/h
            0x42 -> {                                                                   // module voltage, mV
                // HOT falls from 14100 mV to 11600 mV as hotK rises; the others ripple between
                // 14100 and 14200.
                val mv = if (scenario == SimScenario.HOT) 14100 - 2500 * hotK else 14100 + 100 * u
                mv.roundToInt().let { mode01Reply(pid, it shr 8, it and 0xFF) }
            }
            0x46 -> mode01Reply(pid, 0x2B)                              // ambient air C+40
            0xA6 -> mode01Reply(pid, 0, 0x12, 0xD6, 0x87)               // odometer, 0.1 km units
            0x2F -> mode01Reply(pid, 0x9E)                              // 62 %
            // Airflow ×100 in two bytes: at u = 0, 350 is sent as 0x01, 0x5E.
            0x10 -> ((3.5 + 30 * u) * 100).roundToInt().let { mode01Reply(pid, it shr 8, it and 0xFF) }
            // Three stored codes make the first byte 0x83: the 0x80 bit plus the count.
            0x01 -> mode01Reply(pid, (if (stored.size > 0) 0x80 else 0) or stored.size, 0x07, 0xE5, 0x00)   // MIL bit + count
            0x21 -> mode01Reply(pid, 0, 0)                                             // none
            0x5C -> mode01Reply(pid, (132 + 3 * u).roundToInt())                      // oil C+40
            0x0F -> mode01Reply(pid, 61)                                               // 21 C
            0x31 -> mode01Reply(pid, 0x01, 0x2C)                                       // 300 km
            else -> emptyList()
        }
    }

    // Payload is 0x41, the PID, then the data; toByte keeps only the low 8 bits of each Int.
    private fun mode01Reply(pid: Int, vararg data: Int): List<Pair<String, ByteArray>> =
        listOf("" to (byteArrayOf(0x41, pid.toByte()) + data.map { it.toByte() }.toByteArray()))

    private fun accepts(id: String) = filter == null || filter == id

    // --- Leaf ECUs ---------------------------------------------------------

    private fun leaf(c: String): List<String> {
        // A reply needs both the matching header and the exact command; otherwise the result is
        // null.
        val out: Pair<String, ByteArray>? = when {
            header == "" && c == "2101" -> "" to leafGroup1()
            header == "" && c == "2102" -> "" to leafGroup2()
            header == "" && c == "2104" -> "" to leafGroup4()
            header == "797" && c == "" -> "" to byteArrayOf()
            header == "797" && c == "" -> "" to byteArrayOf()
            header == "797" && c == "" -> "" to byteArrayOf()
            // Payload: 0x61 0x81, the first VIN character, a 0x1B byte, then the remaining
            // characters.
            header == "797" && c == "2181" ->
                "" to (byteArrayOf(0x61, 0x81.toByte()) + leafVin.substring(0, 1).toByteArray() + byteArrayOf(0x1B) + leafVin.substring(1).toByteArray())
            else -> null
        }
        // Even a matched reply becomes NO DATA if the ATCRA filter names a different id.
        return if (out != null && accepts(out.first)) format(out.first, out.second) else listOf("NO DATA")
    }

    /** Synthetic reply to group 1 (2101). */
    fun leafGroup1(): ByteArray {
        // Filler bytes are i*3 truncated to a byte; the overrides also truncate, so 2187 becomes
        // 0x8B and 560123 becomes 0xFB.
        val b = ByteArray(41) { i -> (i * 3).toByte() }
        b[26] = 0x21; b[27] = 0x40
        b[33] = 0x08; b[34] = 2187.toByte(); b[35] = 560123.toByte()
        return byteArrayOf() + b
    }

    /** Synthetic reply to group 2 (2102): 96 big-endian mV values, one of them 18 mV low. */
    fun leafGroup2(): ByteArray {
        val b = ByteArray(196)
        for (i in 0 until 96) {
            // Cell 41 would be 6*3 + 4005 = 4023 but drops 18 to 4005, stored as 0x0F 0xA5.
            val mv = i % 7 * 3 + 4005 - (if (i == 41) 18 else 0)
            b[i * 2] = (mv shr 8).toByte()
            b[i * 2 + 1] = (mv and 0xFF).toByte()
        }
        // Bytes 194 and 195 stay zero.
        b[192] = 150.toByte(); b[193] = 56
        return byteArrayOf() + b
    }

    /** Synthetic reply to group 4 (2104): four 3-byte entries. */
    fun leafGroup4(): ByteArray {
        val zones = intArrayOf()
        // Each of the four entries is 2, then 0x10 + index, then that zone's value.
        val b = ByteArray(12)
        for (i in 0 until 4) {
            b[i * 3] = 2; b[i * 3 + 1] = (0x10 + i).toByte(); b[i * 3 + 2] = zones[i].toByte()
        }
        return byteArrayOf() + b
    }

    // --- ISO-TP-ish framing for the Leaf's longer replies -------------------

    private fun hex(bytes: ByteArray): String =
        bytes.joinToString(if (spaces) " " else "") { "".format(it.toInt() and 0xFF) }

    /** Format one ECU's payload as the frames the adapter would print. */
    fun format(id: String, data: ByteArray): List<String> {
        // Payloads of up to seven bytes fit a single frame; with headers on, the id and a length
        // byte precede the data.
        val sep = if (spaces) " " else ""
        if (data.size <= 7) {
            return listOf(if (headers) "$id$sep${hex(byteArrayOf(data.size.toByte()) + data)}" else hex(data))
        }
        // multi-frame: first frame with 6 bytes, then consecutive frames of 7, 0x55-padded
        val frames = mutableListOf<ByteArray>(byteArrayOf() + data.copyOfRange(0, 6))
        // Consecutive frames carry 0x20 | seq, and the sequence wraps after 0x2F because only its
        // low four bits are kept.
        var seq = 1; var pos = 6
        while (pos < data.size) {
            val stop = minOf(pos + 7, data.size)
            var f = data.copyOfRange(pos, stop)
            // An 18-byte payload ends with a 5-byte consecutive frame, padded with two 0x55 bytes.
            if (f.size < 7) f += ByteArray(7 - f.size) { 0x55 }
            frames += byteArrayOf((0x20 or (seq and 0xF)).toByte()) + f
            pos = stop; seq++
        }
        // With headers on, every frame is printed whole after the id, padding included.
        if (headers) return frames.map { "$id$sep${hex(it)}" }
        // headerless: a length line, then numbered frame lines
        val out = mutableListOf(String.format("", data.size))
        out += "0:" + sep + hex(frames[0].copyOfRange(2, 8))
        for (i in 1 until frames.size) {
            // Each consecutive line gets its wrapped index as prefix and drops the frame's first
            // byte.
            out += "".format(i and 0xF) + sep + hex(frames[i].copyOfRange(1, 8))
        }
        return out
    }

    companion object {
        /** Replaces the check digit (9th character) of a VIN with the computed one, if it can be computed. */
        fun withCheckDigit(v: String): String {
            // A '0' is put at index 8 before Vin.checkDigit runs; if that yields null, the input
            // is returned unchanged. Needs at least nine characters.
            val body = v.substring(0, 8) + '0' + v.substring(9)
            val check = Vin.checkDigit(body) ?: return v
            return body.substring(0, 8) + check + body.substring(9)
        }

        /** DTC code → (hi, lo) byte pair. */
        fun encodeDtc(code: String): Pair<Int, Int> {
            // The top two bits come from the first character's position in a lookup string, the
            // next two from the second digit, and the last twelve from the hex tail; e.g. index 1
            // and "0301" give hi 0x43 and lo 0x01.
            val lead = "".indexOf(code[0])
            val d2 = code[1] - '0'
            val rest = code.substring(2).toInt(16)
            return Pair((lead shl 6) or (d2 shl 4) or (rest shr 8), rest and 0xFF)
        }
    }
}
