package com.weldera.chibicar.telemetry

import com.weldera.chibicar.net.AppNetwork
import com.weldera.chibicar.net.NetPolicy
import com.weldera.chibicar.net.PostReply
import java.io.File

/**
 * Sends telemetry over the [AppNetwork] transport with a cadence: one accepted report per
 * [INTERVAL_MS], `Retry-After` honoured between [RETRY_MS] and [MAX_WAIT_MS], and a backoff after a
 * rejection.
 *
 * The device id and the two cadence slots are kept on small files in [dir].
 *
 * One POST per event, only while the user's consent is on, only past the cadence gate.
 *
 * VIN consent is separate from the report consent: [vin] sends only when [Consent.vin] is on, and
 * [report] never carries one.
 */
class TelemetryClient(
    private val dir: File,
    private val net: AppNetwork,
    private val appVersion: String,
    private val consent: () -> Consent,
    private val clock: () -> Long = System::currentTimeMillis,
    private val base: String = "https://downloads.example/dl/apps/chibicar/",
) {
    enum class Result { SENT, NOT_DUE, NO_CONSENT, INVALID, FAILED }

    private var id: String? = null

    private fun write(f: File, s: String) {
        runCatching {
            dir.mkdirs()
            // The value goes to a side file that is then renamed, so a reader never sees it
            // half-written. Any failure is swallowed and only the in-memory value remains.
            val tmp = File(f.path + ".part")
            tmp.writeText(s)
            if (f.exists()) f.delete()
            tmp.renameTo(f)
        }
    }

    /** The stable anonymous per-install id — a UUIDv7, generated once and persisted. */
    private fun deviceId(): String {
        id?.let { return it }
        val f = File(dir, "device_id")
        val stored = runCatching { f.readText().trim() }.getOrNull()
        // A missing or malformed stored id is replaced and rewritten. If that write fails, the
        // next process makes another id.
        val fresh = stored?.takeIf(Uuid7::valid) ?: Uuid7.create(clock()).also { write(f, it) }
        id = fresh
        return fresh
    }

    /** One cadence slot, persisted as `ok next` in its file. */
    private inner class Slot(name: String) {
        private val file = File(dir, name)
        private var ok = 0L // clock ms of the last accepted POST; 0 = never
        private var next = 0L // do not try before this

        init {
            runCatching {
                // A non-numeric field throws and is swallowed, and any field count other than two
                // is ignored, so the slot starts at 0 0 and is due.
                val p = file.readText().trim().split(' ').map { it.toLong() }
                if (p.size == 2) {
                    ok = p[0]
                    next = p[1]
                }
            }
        }

        /** Due once [INTERVAL_MS] has passed since the last accepted post and no postponement of up
         *  to [MAX_WAIT_MS] is pending. A negative span (clock rewound) reads as due. */
        fun due(): Boolean {
            val t = clock()
            val sinceOk = t - ok
            // A negative span from a rewound clock falls outside the range and counts as due.
            if (sinceOk in 0 until INTERVAL_MS) return false
            val untilNext = next - t
            // A postponement further out than MAX_WAIT_MS is ignored. With next = 0 the span is
            // negative, so both cases read as due.
            if (untilNext in 1..MAX_WAIT_MS) return false
            return true
        }

        fun accepted() {
            ok = clock()
            next = 0
            save()
        }

        fun postpone(ms: Long) {
            next = clock() + ms
            save()
        }

        private fun save() = write(file, "$ok $next")
    }

    private val reportSlot by lazy { Slot("report.slot") }
    private val vinSlot by lazy { Slot("vin.slot") }

    /**
     * Send one report — or decline and say why. Nothing leaves the device unless [consent] is
     * accepted.
     */
    @Synchronized
    fun report(s: TelemetrySnapshot): Result {
        val c = consent()
        if (!c.accepted) return Result.NO_CONSENT
        if (!s.hasData) return Result.INVALID
        if (!reportSlot.due()) return Result.NOT_DUE
        // The id is only read or created after consent passes. An INVALID result leaves the slot
        // untouched, so no backoff follows.
        val body = TelemetryBody.report(c, appVersion, deviceId(), s) ?: return Result.INVALID
        return post(reportSlot) { net.post(NetPolicy.telemetry(body, base)) }
    }

    /** One opt-in VIN upload, sent only when VIN consent is on. */
    @Synchronized
    fun vin(vin: String): Result {
        val c = consent()
        if (!c.accepted || !c.vin) return Result.NO_CONSENT
        if (!vinSlot.due()) return Result.NOT_DUE
        val body = TelemetryBody.vin(c, appVersion, deviceId(), vin) ?: return Result.INVALID
        return post(vinSlot) { net.post(NetPolicy.telemetryVin(body, base)) }
    }

    private fun post(slot: Slot, send: () -> PostReply?): Result {
        val reply = send()
        return when (reply?.code) {
            202 -> {
                slot.accepted()
                Result.SENT
            }
            429 -> {
                val sec = reply.retryAfterSec
                // Capping the seconds before multiplying keeps the product from overflowing a
                // Long. A 429 without Retry-After waits a full interval. E.g. 60 s gives 60 000
                // ms, which is then raised to RETRY_MS.
                val ms = if (sec != null) (sec.coerceAtMost(MAX_WAIT_MS / 1000)) * 1000 else INTERVAL_MS
                slot.postpone(ms.coerceIn(RETRY_MS, MAX_WAIT_MS))
                Result.FAILED
            }
            400, 403, 413 -> {
                // Rejected: hold off a whole interval.
                slot.postpone(INTERVAL_MS)
                Result.FAILED
            }
            // No reply or any other status: retry after the short delay.
            else -> {
                slot.postpone(RETRY_MS)
                Result.FAILED
            }
        }
    }

    companion object {
        /** At most one accepted report per this long. */
        const val INTERVAL_MS = 21_600_000L

        /** The longest postponement honoured. */
        private const val MAX_WAIT_MS = 604_800_000L

        /** The minimum retry spacing, and the short failure backoff. */
        const val RETRY_MS = 900_000L
    }
}
