/*
 * Pairs an ECU header string with its assembled payload bytes.
 */
package com.weldera.chibicar.elm

/** Одно собранное сообщение от конкретного ECU. */
data class EcuMessage(val ecu: String, val data: ByteArray) {
    /**
     * Compares the payload by content, since ByteArray equality is identity-based.
     */
    override fun equals(other: Any?) =
        other is EcuMessage && other.ecu == ecu && other.data.contentEquals(data)

    override fun hashCode() = ecu.hashCode() * 31 + data.contentHashCode()

    override fun toString() = "EcuMessage($ecu, ${data.toHex()})"
}
