package com.weldera.chibicar.transport

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/**
 * Anything that can move bytes to and from a vehicle.
 *
 * Contract:
 *  - `state` is a StateFlow that emits `LinkState` transitions.
 *  - `open()` / `close()` are suspending.
 *  - `incoming` is a flow of `ByteArray` chunks; partial frames are normal and the
 *    consumer must reassemble them.
 *  - `write` sends bytes verbatim.
 */
interface Transport {
    val kind: TransportKind
    val displayName: String
    /**
     * A StateFlow always holds a current LinkState, so a new collector gets the present link state
     * at once rather than waiting for the next transition.
     */
    val state: StateFlow<LinkState>

    /// Stream of inbound chunks.
    val incoming: Flow<ByteArray>

    /// Last error message seen on this transport.
    val lastError: String?

    suspend fun open()
    suspend fun close()

    /** Send `bytes` to the vehicle. Throws `TransportException` on failure. */
    @Throws(TransportException::class)
    suspend fun write(bytes: ByteArray)
}
