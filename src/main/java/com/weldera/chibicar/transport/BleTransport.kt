/*
 * Connects to one BLE device by address and exposes it as a byte-stream Transport. open() starts a
 * GATT connection and waits on the ready deferred. The callbacks complete it after the connection,
 * an optional MTU request, service discovery and the notification descriptor write have run in
 * that order, and fail it on a disconnect or a missing service. Notification payloads are copied
 * into an unlimited channel that is read through incoming. write() sends one chunk at a time and
 * waits on writeDone, which onCharacteristicWrite completes. state and lastError are updated both
 * from the calling coroutine and from the GATT callback thread.
 */
package com.weldera.chibicar.transport

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Build
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.withTimeout

/**
 * BLE transport over a GATT link: notifications from the chosen characteristic
 * feed [incoming], writes are split into MTU-sized chunks.
 */
class BleTransport(
    private val context: Context,
    private val adapter: BluetoothAdapter,
    private val address: String,
    override val displayName: String,
) : Transport {
    override val kind = TransportKind.BLE
    private val _state = MutableStateFlow(LinkState.CLOSED)
    override val state: StateFlow<LinkState> = _state
    /**
     * With UNLIMITED capacity, trySend from the callbacks never fails for lack of room, so frames
     * stay queued until they are read or until the next open() drains them.
     */
    private val ch = Channel<ByteArray>(Channel.UNLIMITED)
    override val incoming: Flow<ByteArray> = ch.receiveAsFlow()

    private var gatt: BluetoothGatt? = null
    private var writeChr: BluetoothGattCharacteristic? = null
    /**
     * 23 is the default ATT MTU; each open() resets it, and only a successful onMtuChanged
     * replaces it.
     */
    @Volatile private var mtu = 23
    /**
     * A new deferred is set for each chunk, and onCharacteristicWrite completes whichever one is
     * current.
     */
    @Volatile private var writeDone: CompletableDeferred<Unit>? = null
    /**
     * Completing an already completed deferred has no effect, so a disconnect after setup
     * succeeded leaves it untouched.
     */
    @Volatile private var ready: CompletableDeferred<Unit>? = null

    /**
     * Last real failure captured by this transport — set when the connect/setup
     * path throws or the link drops mid-session. Cleared once [open] succeeds.
     */
    override var lastError: String? = null
        private set

    private val cb = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            when (newState) {
                // If the MTU request cannot be queued, discovery starts at once; otherwise
                // onMtuChanged starts it, so discovery follows either way.
                BluetoothProfile.STATE_CONNECTED -> if (!g.requestMtu(185)) g.discoverServices()
                BluetoothProfile.STATE_DISCONNECTED -> {
                    // state==OPEN is checked BEFORE the FAILED/CLOSED update, so only a
                    // drop of an open link counts as "link lost".
                    if (_state.value == LinkState.OPEN) lastError = "link lost"
                    if (_state.value != LinkState.CLOSED) _state.value = LinkState.FAILED
                    // This wakes a pending open() at once instead of letting it wait out the
                    // 15-second timeout.
                    ready?.completeExceptionally(TransportException("disconnected"))
                }
            }
        }

        override fun onMtuChanged(g: BluetoothGatt, m: Int, status: Int) {
            // A failed MTU exchange keeps the previous value, and discovery proceeds regardless.
            if (status == BluetoothGatt.GATT_SUCCESS) mtu = m
            g.discoverServices()
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            // The known service UUIDs are tried in order; if none is present, the first service
            // with any notifying characteristic is used.
            val svc = BleGattPlan.SERVICE_CANDIDATES.firstNotNullOfOrNull { g.getService(it) }
                ?: g.services.firstOrNull { s -> s.characteristics.any { (it.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0 } }
            val chars = svc?.characteristics.orEmpty()
            // choose sees only UUID and property pairs, so its first (notify) and second (write)
            // picks are mapped back to the real characteristics by UUID.
            val chosen = BleGattPlan.choose(chars.map { BleGattPlan.Chr(it.uuid, it.properties) })
            if (svc == null || chosen == null) {
                ready?.completeExceptionally(TransportException("no ELM service")); return
            }
            val notifyChr = chars.first { it.uuid == chosen.first.uuid }
            writeChr = chars.first { it.uuid == chosen.second.uuid }
            g.setCharacteristicNotification(notifyChr, true)
            val d = notifyChr.getDescriptor(BleGattPlan.CCCD)
            // Without a CCCD no descriptor write is issued, so setup counts as finished here.
            if (d == null) { ready?.complete(Unit); return }
            // A characteristic without the notify bit gets the indication value instead.
            val v = if ((notifyChr.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0)
                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            else BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
            if (Build.VERSION.SDK_INT >= 33) {
                g.writeDescriptor(d, v)
            } else {
                @Suppress("DEPRECATION") run { d.value = v; g.writeDescriptor(d) }
            }
        }

        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
            // Readiness is completed whatever status the descriptor write reports.
            ready?.complete(Unit)
        }

        @Deprecated("API < 33")
        @Suppress("DEPRECATION")
        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic) {
            // The version guard leaves API 33+ deliveries to the three-argument overload, so no
            // frame is queued twice.
            if (Build.VERSION.SDK_INT < 33) c.value?.let { ch.trySend(it.copyOf()) }
        }

        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray) {
            ch.trySend(value.copyOf())
        }

        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            writeDone?.complete(Unit)
        }
    }

    override suspend fun open() {
        _state.value = LinkState.OPENING
        // Close any previous GATT before reconnecting.
        runCatching { gatt?.close() }; gatt = null; writeChr = null; mtu = 23
        while (ch.tryReceive().isSuccess) {} // drain stale frames from the previous link
        // A fresh deferred is made per attempt, and the callbacks complete whichever one ready
        // holds.
        val r = CompletableDeferred<Unit>()
        ready = r
        try {
            gatt = adapter.getRemoteDevice(address).connectGatt(context, false, cb, BluetoothDevice.TRANSPORT_LE)
            // After 15 s this throws TimeoutCancellationException, which the catch handles like
            // any other failure.
            withTimeout(15_000L) { r.await() }
            // This catches a close() or failure that landed after ready completed successfully.
            if (_state.value != LinkState.OPENING) throw TransportException("closed")
            lastError = null
            _state.value = LinkState.OPEN
        } catch (e: Exception) {
            // A close() during the wait leaves the link CLOSED and records no error.
            if (_state.value != LinkState.CLOSED) {
                lastError = e.message ?: e.javaClass.simpleName
                _state.value = LinkState.FAILED
            }
            runCatching { gatt?.close() }; gatt = null
            // Cancellation of the caller is rethrown as is; a timeout instead surfaces as "BLE
            // connect failed", with lastError holding the timeout's message.
            if (e is CancellationException && e !is TimeoutCancellationException) throw e
            throw TransportException("BLE connect failed", e)
        }
    }

    override suspend fun close() {
        // CLOSED is set first so that the disconnect handler and open()'s catch both record no
        // error.
        _state.value = LinkState.CLOSED
        runCatching { gatt?.disconnect(); gatt?.close() }; gatt = null
        // No disconnect callback follows a closed GATT, so a pending open() is woken here.
        ready?.completeExceptionally(TransportException("closed"))
    }

    override suspend fun write(bytes: ByteArray) {
        val g = gatt ?: throw TransportException("not open")
        val chr = writeChr ?: throw TransportException("no write characteristic")
        // The write type follows the characteristic: no-response when that property is advertised,
        // otherwise an acknowledged write.
        val noRsp = (chr.properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0
        val ct = if (noRsp) BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE else BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        for (part in BleGattPlan.chunk(bytes, mtu)) {
            val done = CompletableDeferred<Unit>()
            // writeDone is set before the write is issued, so even a fast callback completes this
            // chunk's deferred.
            writeDone = done
            if (Build.VERSION.SDK_INT >= 33) g.writeCharacteristic(chr, part, ct)
            else @Suppress("DEPRECATION") run { chr.writeType = ct; chr.value = part; g.writeCharacteristic(chr) }
            // A missing write callback is given up on after one second, and the next chunk is sent
            // anyway.
            runCatching { withTimeout(1_000L) { done.await() } }
            // pace no-response writes between chunks
            if (noRsp) delay(5L)
        }
    }
}
