// STAND-IN for the ELM327 OBD-II adapter, a Bluetooth device this machine lacks (test class path
// only, never in the app). A user reaches it as a bonded Bluetooth device named like an adapter
// ("OBDII") on the default adapter; behind Robolectric's RFCOMM socket (or GATT link) it answers ELM
// AT commands and OBD-II requests from the car state below, which the engine moves while it runs.
// Written from what the app sends (elm/AdapterProbe, elm/CommandPolicy, session/ObdSession,
// obd/Pids, obd/DtcParser, obd/Vin).
package com.weldera.chibicar.stubs

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import com.weldera.chibicar.transport.BleGattPlan
import com.weldera.chibicar.transport.BtClassicTransport
import java.io.IOException
import java.io.OutputStream
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import kotlin.math.roundToInt
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.util.ReflectionHelpers

class Elm327StandIn private constructor() {

    // ── the car behind the adapter ──────────────────────────────────────────
    @Volatile var speedKmh = 0
    /** 0 = engine off: then nothing moves on its own. */
    @Volatile var rpm = 780
    /** Warms by 1 °C every 3 s while the engine runs, up to 90. */
    @Volatile var coolantC = 24.0
    @Volatile var fuelPct = 62
    /** What ATRV and PID 42 read. */
    @Volatile var volts = 14.1
    @Volatile var odometerKm = 48_213.0
    @Volatile var kmSinceClear = 1_245.0
    @Volatile var kmWithMil = 37.0
    /** Stored (mode 03) and pending (mode 07) codes; mode 04 clears both. */
    val stored: MutableList<String> = CopyOnWriteArrayList(listOf("P0301", "P0420"))
    val pending: MutableList<String> = CopyOnWriteArrayList(listOf("P0171"))
    @Volatile var vin = "2T3RFREV2KW061539"

    // ── adapter settings (ATZ defaults) ────────────────────────────────────
    private var echo = true
    private var linefeeds = false
    private var spaces = true
    private var headers = false
    private var caf = true
    private var protocol = '0'
    private var auto = true
    private var searched = false
    private var header = "7DF"
    private var freeze: Map<Int, List<Int>>? = null
    private var lastNs = System.nanoTime()
    private val line = StringBuilder()
    private var unplugHook: () -> Unit = {}

    /** The adapter leaves (pulled from the socket, out of range): the phone sees the link drop. */
    fun unplug() = unplugHook()

    /** One byte from the phone; returns the reply frame once a command ends with CR. */
    @Synchronized
    private fun feed(b: Int): String? {
        if (b != '\r'.code) { if (b != '\n'.code) line.append(b.toChar()); return null }
        val raw = line.toString(); line.setLength(0)
        val c = raw.uppercase().filterNot { it.isWhitespace() }
        if (c.isEmpty()) return ">"
        // The echo goes out as the command comes in, before the command itself changes it.
        val echoed = if (echo) raw + "\r" else ""
        val lines = if (c.startsWith("AT") || c.startsWith("ST")) at(c) else obd(c)
        val nl = if (linefeeds) "\r\n" else "\r"
        return echoed + lines.joinToString(nl) + nl + nl + ">"
    }

    private fun reset() {
        echo = true; linefeeds = false; spaces = true; headers = false; caf = true
        protocol = '0'; auto = true; searched = false; header = "7DF"
    }

    private fun at(c: String): List<String> {
        // A genuine ELM327 knows no ST (STN) commands.
        if (!c.startsWith("AT")) return listOf("?")
        val arg = c.drop(2)
        when {
            c == "ATZ" || c == "ATWS" -> { reset(); return listOf(VERSION) }
            c == "ATD" -> reset()
            c == "ATI" -> return listOf(VERSION)
            c == "AT@1" -> return listOf("OBDII to RS232 Interpreter")
            c == "ATDP" -> return listOf((if (auto) "AUTO, " else "") + "ISO 15765-4 (CAN 11/500)")
            c == "ATDPN" -> return listOf((if (auto) "A" else "") + protocol.let { if (auto && searched) '6' else it })
            c == "ATRV" -> return listOf(String.format(Locale.US, "%.1fV", volts))
            c == "ATPPS" -> return (0 until 0x30).map { String.format("%02X:FF F", it) }.chunked(4).map { it.joinToString("  ") }
            arg.matches(Regex("[ELSH][01]")) -> when (arg[0]) {
                'E' -> echo = arg[1] == '1'
                'L' -> linefeeds = arg[1] == '1'
                'S' -> spaces = arg[1] == '1'
                else -> headers = arg[1] == '1'
            }
            arg.matches(Regex("CAF[01]")) -> caf = arg.last() == '1'
            arg.matches(Regex("(SPA?|TP)[0-9A-C]")) -> {
                protocol = arg.last(); auto = protocol == '0' || !arg.startsWith("SP") || arg.length == 4
                searched = false
            }
            arg.matches(Regex("SH([0-9A-F]{3}|[0-9A-F]{6})")) -> header = arg.drop(2)
            arg.matches(Regex("AL|NL|AR|M0|AT[0-2]|CFC[01]|FCSM[01]|IB(10|96)|SW[0-9A-F]{2}|ST[0-9A-F]{2}|CRA([0-9A-F]{3})?|FCSH[0-9A-F]{3}|FCSD[0-9A-F]{2,10}")) -> Unit
            else -> return listOf("?")
        }
        return listOf("OK")
    }

    private fun obd(c: String): List<String> {
        if (c.length % 2 != 0 || !c.all { it in "0123456789ABCDEF" }) return listOf("?")
        if (!auto && protocol != '6') return listOf("UNABLE TO CONNECT")
        val pre = if (auto && !searched) listOf("SEARCHING...") else emptyList()
        searched = true
        if (header != "7DF" && header != "7E0") return pre + "NO DATA"
        drive()
        val data = answer(c.chunked(2).map { it.toInt(16) }) ?: return pre + "NO DATA"
        return pre + frames(data)
    }

    private fun answer(b: List<Int>): List<Int>? {
        val mode = b[0]
        val p = b.getOrNull(1)
        return when (mode) {
            0x01 -> p?.let { if (it % 0x20 == 0) mask(it) else pid(it) }?.let { listOf(0x41, p) + it }
            0x02 -> p?.let { freeze?.get(it) }?.let { listOf(0x42, p, 0) + it }
            0x03, 0x07, 0x0A -> {
                val codes = when (mode) { 0x03 -> stored; 0x07 -> pending; else -> emptyList() }
                listOf(mode + 0x40, codes.size) + codes.flatMap(::code)
            }
            0x04 -> { stored.clear(); pending.clear(); kmSinceClear = 0.0; kmWithMil = 0.0; freeze = null; listOf(0x44) }
            0x09 -> if (p == 0x02) listOf(0x49, 0x02, 0x01) + vin.map { it.code } else null
            else -> listOf(0x7F, mode, 0x11) // service not supported
        }
    }

    /** Mode 01 data bytes of a PID from the car state; null for a PID this car lacks. */
    private fun pid(p: Int): List<Int>? = when (p) {
        0x01 -> listOf((if (stored.isEmpty()) 0 else 0x80) or stored.size, 0x07, 0xE5, 0x00)
        0x05 -> listOf(coolantC.roundToInt() + 40)
        0x0C -> word(rpm * 4)
        0x0D -> listOf(speedKmh)
        0x21 -> word(kmWithMil.toInt())
        0x2F -> listOf(fuelPct * 255 / 100)
        0x31 -> word(kmSinceClear.toInt())
        0x42 -> word((volts * 1000).roundToInt())
        0xA6 -> (odometerKm * 10).toLong().let { v -> listOf(24, 16, 8, 0).map { ((v shr it) and 0xFF).toInt() } }
        else -> null
    }

    /** Support bitmap for PIDs base+1..base+0x20; the last bit says the next block exists. */
    private fun mask(base: Int): List<Int>? {
        if (base > 0 && PIDS.none { it > base }) return null
        var m = 0L
        for (p in PIDS) if (p in base + 1..base + 0x20) m = m or (1L shl (0x20 - (p - base)))
        if (PIDS.any { it > base + 0x20 }) m = m or 1L
        return listOf(24, 16, 8, 0).map { ((m shr it) and 0xFF).toInt() }
    }

    private fun word(v: Int) = listOf((v shr 8) and 0xFF, v and 0xFF)

    /** "P0301" → 03 01: the top two bits pick P/C/B/U. */
    private fun code(s: String): List<Int> =
        listOf(("PCBU".indexOf(s[0]) shl 6) or (s[1].digitToInt() shl 4) or s[2].digitToInt(16), s.substring(3, 5).toInt(16))

    /** The engine runs between requests: distance, warm-up; a new stored code freezes a frame. */
    private fun drive() {
        val now = System.nanoTime()
        val s = (now - lastNs) / 1e9; lastNs = now
        if (rpm > 0) {
            val km = speedKmh * s / 3600
            odometerKm += km; kmSinceClear += km
            if (stored.isNotEmpty()) kmWithMil += km
            coolantC = minOf(90.0, coolantC + s / 3)
        }
        freeze = if (stored.isEmpty()) null
        else freeze ?: (PIDS.associateWith { pid(it)!! } + (0x02 to code(stored[0])))
    }

    /** CAN 11-bit frames from ECU 7E8 as the ELM prints them under the current settings. */
    private fun frames(d: List<Int>): List<String> {
        val pci = headers || !caf
        val rows = if (d.size <= 7) listOf(if (pci) listOf(d.size) + d else d)
        else listOf(listOf(0x10 or (d.size shr 8), d.size and 0xFF) + d.take(6)) +
            d.drop(6).chunked(7).mapIndexed { i, r -> listOf(0x20 or ((i + 1) and 0xF)) + r + List(7 - r.size) { 0 } }
        val sep = if (spaces) " " else ""
        fun hex(r: List<Int>) = r.joinToString(sep) { String.format("%02X", it) }
        if (pci) return rows.map { (if (headers) "7E8$sep" else "") + hex(it) }
        if (rows.size == 1) return listOf(hex(rows[0]))
        // Headers off, CAN formatting on: the length, then numbered parts without the PCI bytes.
        return listOf(String.format("%03X", d.size)) +
            rows.mapIndexed { i, r -> String.format("%X:", i and 0xF) + sep + hex(r.drop(if (i == 0) 2 else 1)) }
    }

    /**
     * The RFCOMM socket: commands arrive on its output sink, replies go to its input feeder. Once
     * the phone has connected it, the next socket the phone asks for is a fresh one that this
     * adapter answers too (the shadow otherwise hands out this one again, closed), as a real
     * adapter accepts a new connection; the car state carries over.
     */
    private fun serve(dev: BluetoothDevice) {
        val s = dev.createRfcommSocketToServiceRecord(BtClassicTransport.SPP_UUID)
        val sock = shadowOf(s)
        val out: OutputStream = sock.inputStreamFeeder
        val sink = sock.outputStreamSink
        thread(isDaemon = true, name = "elm327-stand-in") {
            while (!s.isConnected) Thread.sleep(10)
            unplugHook = { runCatching { out.close() } }
            ReflectionHelpers.setStaticField(ShadowBluetoothDevice::class.java, "bluetoothSocket", null)
            serve(dev)
            while (s.isConnected) {
                // A pipe reports "broken" while the phone's writing thread is gone; wait for the next.
                val b = try { sink.read() } catch (e: IOException) { Thread.sleep(20); continue }
                if (b < 0) break
                val r = feed(b) ?: continue
                try { out.write(r.toByteArray(Charsets.ISO_8859_1)); out.flush() } catch (e: IOException) { break }
            }
        }
    }

    /** A BLE adapter (service FFF0: notify FFF1, write FFF2) through the GATT shadow. */
    private fun serveGatt(dev: BluetoothDevice) {
        shadowOf(dev).setGattConnectionInterceptor { g ->
            val sg = shadowOf(g)
            val svc = BluetoothGattService(BleGattPlan.uuid16("FFF0"), BluetoothGattService.SERVICE_TYPE_PRIMARY)
            val rx = BluetoothGattCharacteristic(BleGattPlan.uuid16("FFF1"), BleGattPlan.P_NOTIFY, 0)
            rx.addDescriptor(BluetoothGattDescriptor(BleGattPlan.CCCD, BluetoothGattDescriptor.PERMISSION_WRITE))
            svc.addCharacteristic(rx)
            svc.addCharacteristic(BluetoothGattCharacteristic(BleGattPlan.uuid16("FFF2"), BleGattPlan.P_WRITE_NR, 0))
            sg.addDiscoverableService(svc)
            val app = sg.gattCallback
            sg.setGattCallback(object : BluetoothGattCallback() {
                override fun onConnectionStateChange(g: BluetoothGatt, s: Int, n: Int) = app.onConnectionStateChange(g, s, n)
                override fun onMtuChanged(g: BluetoothGatt, m: Int, s: Int) = app.onMtuChanged(g, m, s)
                override fun onServicesDiscovered(g: BluetoothGatt, s: Int) = app.onServicesDiscovered(g, s)
                override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, s: Int) = app.onDescriptorWrite(g, d, s)
                override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, s: Int) {
                    for (b in sg.latestWrittenBytes) feed(b.toInt() and 0xFF)?.let {
                        app.onCharacteristicChanged(g, rx, it.toByteArray(Charsets.ISO_8859_1))
                    }
                    app.onCharacteristicWrite(g, c, s)
                }
            })
            unplugHook = { app.onConnectionStateChange(g, 0, BluetoothProfile.STATE_DISCONNECTED) }
            g.connect()
        }
    }

    companion object {
        const val VERSION = "ELM327 v2.3"
        const val ADDRESS = "00:1D:A5:68:98:8B"
        /** The mode 01 PIDs this car answers. */
        private val PIDS = listOf(0x01, 0x05, 0x0C, 0x0D, 0x21, 0x2F, 0x31, 0x42, 0xA6)

        /**
         * Switches Bluetooth on and bonds the adapter [name] at [ADDRESS] to the default adapter,
         * as a classic SPP device or, with [ble], as a BLE one.
         */
        fun install(context: Context, name: String = "OBDII", ble: Boolean = false): Elm327StandIn {
            val adapter = context.getSystemService(BluetoothManager::class.java)!!.adapter
            shadowOf(adapter).setEnabled(true)
            val dev = adapter.getRemoteDevice(ADDRESS)
            val sd = shadowOf(dev)
            sd.setName(name)
            sd.setType(if (ble) BluetoothDevice.DEVICE_TYPE_LE else BluetoothDevice.DEVICE_TYPE_CLASSIC)
            sd.setBondState(BluetoothDevice.BOND_BONDED)
            shadowOf(adapter).setBondedDevices(setOf(dev))
            return Elm327StandIn().also { if (ble) it.serveGatt(dev) else it.serve(dev) }
        }
    }
}
