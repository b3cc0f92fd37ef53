/*
 * A simulated link. It accepts writes only while OPEN, buffers text until a carriage return, and
 * for each complete command waits latencyMs before queueing SimElm's reply on an unbounded
 * channel. Readers take the replies from incoming. open and close only flip the state.
 */
package com.weldera.chibicar.sim

import com.weldera.chibicar.dash.Sig
import com.weldera.chibicar.transport.DemoSignalSource
import com.weldera.chibicar.transport.LinkState
import com.weldera.chibicar.transport.Transport
import com.weldera.chibicar.transport.TransportException
import com.weldera.chibicar.transport.TransportKind
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.receiveAsFlow

/**
 * The demo link: every command written is handed to [elm] and its reply frame comes back on
 * [incoming] after [latencyMs], as from an adapter.
 */
class SimTransport(
    private val elm: SimElm,
    private val latencyMs: Long = 20,
    demoLabel: String,
) : Transport, DemoSignalSource {
    override val kind = TransportKind.DEMO
    override val displayName = demoLabel
    private val _state = MutableStateFlow(LinkState.CLOSED)
    override val state: StateFlow<LinkState> = _state
    /**
     * Unbounded, so trySend never fails for lack of space.
     */
    private val ch = Channel<ByteArray>(Channel.UNLIMITED)
    /**
     * receiveAsFlow hands each reply frame to exactly one collector.
     */
    override val incoming: Flow<ByteArray> = ch.receiveAsFlow()
    override val lastError: String? = null
    /**
     * Holds the text after the last carriage return across writes.
     */
    private val pending = StringBuilder()

    override suspend fun open() { _state.value = LinkState.OPEN }

    override suspend fun close() { _state.value = LinkState.CLOSED }

    override suspend fun write(bytes: ByteArray) {
        if (_state.value != LinkState.OPEN) throw TransportException("not open")
        // Commands end with CR; a partial one waits for the rest.
        pending.append(bytes.toString(Charsets.US_ASCII))
        // For example, writing "010C\r01" handles "010C" and keeps "01" until a later write brings
        // its carriage return.
        while (true) {
            val i = pending.indexOf("\r")
            if (i < 0) break
            val cmd = pending.substring(0, i)
            pending.delete(0, i + 1)
            delay(latencyMs)
            // ISO_8859_1 maps each character up to 0xFF to one byte.
            ch.trySend(elm.handle(cmd).toByteArray(Charsets.ISO_8859_1))
        }
    }

    override fun demoSignals(): Map<Sig, Double> = elm.demoSignals()
}
