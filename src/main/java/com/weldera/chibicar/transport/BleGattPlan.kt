package com.weldera.chibicar.transport

import java.util.UUID

/**
 * GATT pipe plan without Android dependencies: service candidates, choice of the
 * notify/write characteristics and splitting of the payload.
 */
object BleGattPlan {
    /** Expands a 16-bit UUID to the full Bluetooth Base UUID. */
    private fun u16(x: String) = UUID.fromString("0000" + x + "-0000-1000-8000-00805F9B34FB")

    /** Service UUIDs, searched in this order. */
    val SERVICE_CANDIDATES = listOf(u16("18F0"), u16("FFF0"), u16("FFE0"))

    /** Preferred notify/write characteristics. */
    val VLINKER_NOTIFY: UUID = u16("2AF0")
    val VLINKER_WRITE: UUID = u16("2AF1")

    /** CCCD descriptor. */
    val CCCD: UUID = u16("2902")

    fun uuid16(x: String): UUID = u16(x)

    /** Property bits (BluetoothGattCharacteristic). */
    const val P_READ      = 0x02
    const val P_WRITE_NR  = 0x04
    const val P_WRITE     = 0x08
    const val P_NOTIFY    = 0x10
    const val P_INDICATE  = 0x20

    /**
     * Descriptor of a discovered characteristic.
     */
    data class Chr(val uuid: UUID, val props: Int)

    /**
     * Picks from [chars] the (notifyChar, writeChar) pair for building the pipe.
     *
     * Order: first exactly `2AF0`/`2AF1` with matching properties, then any matches
     * by property bit filter.  If either side is missing, the result is `null`.
     */
    fun choose(chars: List<Chr>): Pair<Chr, Chr>? {
        /**
         * The fallback prefers notify over indicate. One characteristic may end up as both notify
         * and write.
         */
        val notify = chars.firstOrNull { it.uuid == VLINKER_NOTIFY && (it.props and (P_NOTIFY or P_INDICATE)) != 0 }
            ?: chars.firstOrNull { (it.props and P_NOTIFY) != 0 }
            ?: chars.firstOrNull { (it.props and P_INDICATE) != 0 }
        /**
         * The fallback prefers write-without-response over acknowledged write.
         */
        val write = chars.firstOrNull { it.uuid == VLINKER_WRITE && (it.props and (P_WRITE_NR or P_WRITE)) != 0 }
            ?: chars.firstOrNull { (it.props and P_WRITE_NR) != 0 }
            ?: chars.firstOrNull { (it.props and P_WRITE) != 0 }
        return if (notify != null && write != null) notify to write else null
    }

    /** Splits [bytes] into MTU-3 pieces (minimum 20) for segmented transmission. */
    fun chunk(bytes: ByteArray, mtu: Int): List<ByteArray> {
        // Three bytes of each packet go to the ATT header, so mtu 23 gives 20 and mtu 185 gives
        // 182. Anything under 23, zero or negative included, still yields 20.
        val size = (mtu - 3).coerceAtLeast(20)
        // Empty input gives an empty list. The last piece may be shorter, so 45 bytes at size 20
        // split as 20, 20, 5.
        return (bytes.indices step size)
            .map { bytes.copyOfRange(it, minOf(it + size, bytes.size)) }
    }
}
