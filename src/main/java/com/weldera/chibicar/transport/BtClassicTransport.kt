package com.weldera.chibicar.transport

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothSocket
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Classic-Bluetooth **RFCOMM (SPP)** [Transport]. Connects to the known [address], streams
 * bytes via [incoming], writes raw bytes.
 *
 * Connect strategy: if the secure SPP connect fails, fall back to
 * [BluetoothDevice.createInsecureRfcommSocketToServiceRecord]. Any failure of the fallback is
 * caught, so the caller gets a [TransportException] instead of a crash.
 *
 * [open] closes any live socket first, so it can be called again to reconnect.
 *
 * Blocking I/O → every socket op runs on `Dispatchers.IO`. Caller must hold `BLUETOOTH_CONNECT`.
 */
class BtClassicTransport(
    private val adapter: BluetoothAdapter,
    private val address: String,
    override val displayName: String,
) : Transport {

    override val kind: TransportKind = TransportKind.BT_CLASSIC

    /** **Why** the connection is [LinkState.FAILED]; cleared on a successful open. */
    override var lastError: String? = null; private set

    @Volatile
    private var socket: BluetoothSocket? = null

    // Set by close() — distinguishes a user close (CLOSED) from an unexpected drop (FAILED).
    @Volatile private var closing = false

    private val _state = MutableStateFlow(LinkState.CLOSED)
    override val state: StateFlow<LinkState> = _state

    // Read loop: one coroutine drains the socket stream into an UNLIMITED channel. trySend
    // into UNLIMITED never drops and never blocks the reader.
    private val ch = Channel<ByteArray>(Channel.UNLIMITED)
    override val incoming: Flow<ByteArray> = ch.receiveAsFlow()
    private var scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var readJob: Job? = null

    override suspend fun open(): Unit = withContext(Dispatchers.IO) {
        _state.value = LinkState.OPENING
        try {
            val device = adapter.getRemoteDevice(address)
            runCatching { adapter.cancelDiscovery() } // discovery slows + can break the connect

            // Re-open safety: close any live socket and drop stale bytes, then start clean.
            closing = false
            runCatching { socket?.close() }
            // Bytes left from a previous session would otherwise reach collectors of incoming.
            while (ch.tryReceive().isSuccess) { /* drain stale */ }

            // Secure SPP first; fall back to the insecure variant on failure.
            var sock: BluetoothSocket
            try {
                sock = device.createRfcommSocketToServiceRecord(SPP_UUID)
                // Published before connect() so that a concurrent close() can close it and abort
                // the blocking connect.
                socket = sock
                sock.connect()
            } catch (e: IOException) {
                runCatching { socket?.close() }
                // close() ran during the secure attempt, so rethrow instead of trying the insecure
                // socket; the outer handler then reports CLOSED.
                if (closing) throw e
                sock = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID)
                socket = sock
                sock.connect()
            }
            // close() may have run while connect() was succeeding; bail out so the state stays
            // CLOSED rather than becoming OPEN.
            if (closing) throw IOException("closed")
            lastError = null
            _state.value = LinkState.OPEN

            // Start the read loop in a fresh scope; close() cancels the job and the scope.
            scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
            readJob = scope.launch {
                val buf = ByteArray(1024)
                // Reads from the local sock rather than the field, so the loop stays bound to this
                // connection.
                val input = sock.inputStream
                try {
                    while (isActive) {
                        val n = input.read(buf) // blocks on this IO thread — fine
                        // A negative count means the remote end closed the stream.
                        if (n < 0) break
                        // buf is reused by the next read, so each chunk is copied; a 10-byte read
                        // sends a fresh 10-byte array.
                        if (n > 0) ch.trySend(buf.copyOf(n)) // UNLIMITED: never drops, never blocks
                    }
                } catch (e: IOException) { /* socket closed or link dropped */ }
                // The feed ended while still OPEN → the link dropped. Flag FAILED so the state
                // doesn't sit "OPEN" while dead.
                if (_state.value == LinkState.OPEN) {
                    lastError = "link lost"
                    _state.value = LinkState.FAILED
                }
            }
        } catch (e: Exception) {
            // Record the reason so the UI can show why the link failed.
            lastError = e.javaClass.simpleName
            runCatching { socket?.close() }
            socket = null
            // A failure caused by close() reports CLOSED, not FAILED.
            _state.value = if (closing) LinkState.CLOSED else LinkState.FAILED
            throw TransportException("RFCOMM connect failed", e)
        }
    }

    override suspend fun close() = withContext(Dispatchers.IO) {
        closing = true
        // Set before the socket is closed, so the read loop sees CLOSED when its read fails and
        // does not flag FAILED.
        _state.value = LinkState.CLOSED
        // Cancel the read job, close the socket (which unblocks a pending read), then cancel the scope.
        readJob?.cancel()
        runCatching { socket?.close() }
        socket = null
        scope.cancel()
    }

    override suspend fun write(bytes: ByteArray) = withContext(Dispatchers.IO) {
        // socket is null before the first open, after close() and after a failed open.
        val out = socket ?: throw TransportException("not open")
        try {
            out.outputStream.write(bytes)
            out.outputStream.flush()
        } catch (e: IOException) {
            // Write failed ⇒ the link is gone. Flag FAILED + record the reason, same as a
            // mid-stream feed drop in open().
            lastError = "write failed"
            _state.value = LinkState.FAILED
            throw TransportException("write failed", e)
        }
    }

    companion object {
        /** Well-known Serial Port Profile UUID. */
        val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }
}
