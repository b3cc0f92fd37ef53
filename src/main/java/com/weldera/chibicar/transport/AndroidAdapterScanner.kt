/*
 * Turns platform Bluetooth data (bonded devices, classic discovery broadcasts and BLE scan
 * results) into Candidate values. start first calls stop, then starts a broadcast receiver,
 * classic discovery and a low-latency BLE scan, each inside its own runCatching. The fields
 * receiver, ble and discovering record which of these actually started, so stop undoes only those.
 * Each callback swallows any Throwable, so a bad intent or result yields no candidate. With a null
 * adapter, paired returns an empty list and start returns right after stopping.
 */
package com.weldera.chibicar.transport

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat

/**
 * Live + paired adapter discovery via the platform BluetoothAdapter: every scan
 * method is isolated so a flaky Bluetooth stack degrades to "nothing found"
 * rather than a crash.
 */
class AndroidAdapterScanner(
    private val context: Context,
    private val adapter: BluetoothAdapter?,
) : AdapterScanner {

    /**
     * Set only after registration succeeds, so stop never unregisters a receiver that was never
     * registered.
     */
    private var receiver: BroadcastReceiver? = null
    /**
     * Kept so stop can pass the same callback object to stopScan.
     */
    private var ble: ScanCallback? = null
    /**
     * Holds what startDiscovery returned, so cancelDiscovery runs only after a successful start.
     */
    private var discovering = false

    /** Adapter/device type -> transport kinds. Dual-mode has both. */
    private fun kinds(type: Int) = when (type) {
        BluetoothDevice.DEVICE_TYPE_CLASSIC -> setOf(TransportKind.BT_CLASSIC)
        BluetoothDevice.DEVICE_TYPE_LE -> setOf(TransportKind.BLE)
        BluetoothDevice.DEVICE_TYPE_DUAL -> setOf(TransportKind.BT_CLASSIC, TransportKind.BLE)
        else -> emptySet()
    }

    /**
     * Any exception while reading bonded devices gives an empty list, not a partial one. A missing
     * name becomes "?", which AdapterSearch counts as unnamed, so a later named advert can replace
     * it.
     */
    override fun paired(): List<Candidate> = runCatching {
        (adapter?.bondedDevices ?: emptySet()).map {
            @Suppress("MissingPermission")
            Candidate(it.address, it.name ?: "?", kinds(it.type), paired = true)
        }
    }.getOrDefault(emptyList())

    /** ACTION_FOUND / NAME_CHANGED -> candidate; unnamed devices are skipped. */
    private fun onDiscovered(i: Intent, onFound: (Candidate) -> Unit) {
        @Suppress("MissingPermission")
        val d = IntentCompat.getParcelableExtra(i, BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
            ?: return
        // The intent's name extra wins over the device's own name. If both are null, nothing is
        // reported.
        val name = i.getStringExtra(BluetoothDevice.EXTRA_NAME) ?: d.name ?: return
        onFound(Candidate(d.address, name, kinds(d.type)))
    }

    /** BLE scan result -> candidate; unnamed adverts are skipped. */
    private fun onScanned(result: ScanResult, onFound: (Candidate) -> Unit) {
        // The scan record's advertised name is tried before the device name. Results are tagged
        // BLE only, even for dual-mode devices.
        val name = result.scanRecord?.deviceName
            ?: @Suppress("MissingPermission") result.device.name
            ?: return
        @Suppress("MissingPermission")
        onFound(Candidate(result.device.address, name, setOf(TransportKind.BLE)))
    }

    override fun start(onFound: (Candidate) -> Unit) {
        // Clears any earlier receiver, scan or discovery, so calling start twice doesn't register
        // twice.
        stop() // idempotent restart
        val adapter = adapter ?: return

        val r = object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) {
                try { onDiscovered(i, onFound) } catch (_: Throwable) {}
            }
        }
        runCatching {
            val f = IntentFilter(BluetoothDevice.ACTION_FOUND)
            f.addAction(BluetoothDevice.ACTION_NAME_CHANGED)
            ContextCompat.registerReceiver(context, r, f, ContextCompat.RECEIVER_EXPORTED)
            receiver = r
        }
        @Suppress("MissingPermission")
        runCatching { discovering = adapter.startDiscovery() }

        val cb = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                try { onScanned(result, onFound) } catch (_: Throwable) {}
            }
        }
        runCatching {
            @Suppress("MissingPermission")
            val s = adapter.bluetoothLeScanner
            // When no LE scanner is available, ble stays null and stop skips stopScan.
            if (s != null) {
                @Suppress("MissingPermission")
                s.startScan(null, ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), cb)
                ble = cb
            }
        }
    }

    override fun stop() {
        receiver?.let { r -> runCatching { context.unregisterReceiver(r) } }
        receiver = null
        ble?.let { cb -> runCatching { @Suppress("MissingPermission") adapter?.bluetoothLeScanner?.stopScan(cb) } }
        ble = null
        if (discovering) runCatching { @Suppress("MissingPermission") adapter?.cancelDiscovery() }
        discovering = false
    }
}
