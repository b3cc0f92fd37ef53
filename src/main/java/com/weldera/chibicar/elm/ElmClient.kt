package com.weldera.chibicar.elm

import com.weldera.chibicar.transport.LinkState
import com.weldera.chibicar.transport.Transport
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.onTimeout
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Command send/wait/reply keyed on the ELM `>` prompt, plus minimum inter-command gap,
 * one-command-at-a-time, and VIN-redacting log.
 *
 * Timeout = [ElmStatus.TIMEOUT]; prompt never arrived or the link dropped = [ElmStatus.LINK_LOST]
 * (distinct).
 *
 * [send] refuses anything that [CommandPolicy] rejects. The DTC-clear byte (0x04) goes
 * through [clearDtc], which only works with a one-shot permit bound to [sessionId].
 */
class ElmClient(
    internal val transport: Transport,
    scope: CoroutineScope,
    var timeoutMs: Long = 1500,
    minGapMs: Long = MIN_GAP_MS,
    /**
     * Identifier of the session this client works in.
     */
    val sessionId: Long = 0,
    private val now: () -> Long = { System.currentTimeMillis() },
    val log: CommandLog = CommandLog(),
) {

    val minGapMs = minGapMs.coerceAtLeast(MIN_GAP_MS) // never let it go below 50ms
    private val mutex = Mutex()
    private val replies = Channel<String>(capacity = Channel.UNLIMITED)
    private val buf = StringBuilder()

    /** Time when the last write [transport.write] returned. The basis for the minimum inter-command gap. */
    private var lastWriteAt = Long.MIN_VALUE / 2
    @Volatile private var closed = false
    var writtenCommands = 0 // Number of commands actually written to the transport.
        private set

    private val readerJob = scope.launch {
        transport.incoming.collect { bytes -> onBytes(bytes) }
    }

    val alive: Boolean get() = !closed && transport.state.value == LinkState.OPEN

    private fun onBytes(b: ByteArray) {
        val s = b.toString(Charsets.ISO_8859_1)
        synchronized(buf) {
            for (ch in s) {
                if (ch == '>') { replies.trySend(buf.toString()); buf.setLength(0) }
                else buf.append(ch)
            }
        }
    }

    /**
     * Send a diagnostic or setup command (anything except the DTC clear). A command the policy
     * refuses returns [ElmStatus.REJECTED] and sends nothing.
     */
    suspend fun send(command: String, timeout: Long = timeoutMs): ElmReply =
        doSend(command, timeout, CommandPolicy.Purpose.NORMAL)

    /**
     * The only path that sends the DTC-clear `04`. [permit] must not have been used already;
     * its session must match [sessionId] of this client.
     */
    suspend fun clearDtc(permit: ClearDtcPermit): ElmReply {
        if (permit.sessionId != sessionId) return reject("04", "permit of another session")
        if (!permit.consume()) return reject("04", "permit already used")
        // Waiting for the erase to complete takes longer than usual.
        return doSend("04", maxOf(timeoutMs, 5000L), CommandPolicy.Purpose.CLEAR_DTC)
    }

    private fun reject(cmd: String, why: String): ElmReply {
        log.add("!! blocked $cmd: $why")
        return ElmReply.failure(cmd, ElmStatus.REJECTED, why)
    }

    private suspend fun doSend(command: String, timeout: Long, purpose: CommandPolicy.Purpose): ElmReply {
        val cmd = ElmParser.norm(command)
        // Gate before the mutex: a rejected command must not block the line or use the gap.
        CommandPolicy.check(cmd, purpose)?.let { return reject(cmd, it) }
        if (closed || transport.state.value != LinkState.OPEN) return ElmReply.failure(cmd, ElmStatus.LINK_LOST)
        mutex.withLock {
            // Minimum gap between commands (based on the time of the previous write). This is not a "wait for the prompt".
            val wait = lastWriteAt + minGapMs - now()
            if (wait > 0) delay(wait)
            // Drop replies left over from before the previous command (stray prompts, etc.).
            while (replies.tryReceive().isSuccess) Unit
            synchronized(buf) { buf.setLength(0) }
            // If the link dropped during the gap wait, return ElmStatus.LINK_LOST without writing.
            if (closed || transport.state.value != LinkState.OPEN) {
                return ElmReply.failure(cmd, ElmStatus.LINK_LOST)
            }
            log.add("> $cmd")
            try {
                transport.write((cmd + "\r").toByteArray(Charsets.US_ASCII))
            } catch (e: Exception) {
                log.add("!! write failed")
                return ElmReply.failure(cmd, ElmStatus.LINK_LOST)
            }
            writtenCommands++
            lastWriteAt = now()
            val raw = coroutineScope {
                val lost = async { transport.state.first { it != LinkState.OPEN } }
                val reply = select<String?> {
                    replies.onReceiveCatching { r -> r.getOrNull() ?: LOST }
                    lost.onAwait { LOST }
                    onTimeout(timeout) { null }
                }
                lost.cancel()
                reply
            }
            if (raw == null) {
                log.add("< (timeout ${timeout}")
                return ElmReply.failure(cmd, ElmStatus.TIMEOUT)
            }
            if (raw == LOST) {
                log.add("!! link lost")
                return ElmReply.failure(cmd, ElmStatus.LINK_LOST)
            }
            val reply = ElmParser.parse(cmd, raw)
            log.add("< ${logText(cmd, reply.lines)}")
            return reply
        }
    }

    /** Cancels the reader job and closes the queue. */
    fun shutdown() {
        closed = true
        readerJob.cancel()
        replies.close()
    }

    companion object {
        const val MIN_GAP_MS = 50L
        private const val LOST = "" // Sentinel for "link dropped while waiting for a response".

        // Commands whose response is identifying data (VIN etc.). The log contains only the count of lines, not the content.
        private val VIN_COMMANDS = setOf("0902", "2181")
        private val DATA = Regex("", RegexOption.IGNORE_CASE)

        internal fun logText(cmd: String, lines: List<String>): String {
            if (cmd in VIN_COMMANDS && lines.any { it.filterNot { c -> c.isWhitespace() || c == ':' }.contains(DATA) }) {
                return "(VIN hidden, ${lines.size} lines)"
            }
            return lines.joinToString(" | ").ifEmpty { "(empty)" }
        }
    }
}
