package com.weldera.chibicar.transport

/**
 * Which transport an OBD connection rides on: Bluetooth Classic, BLE, or the
 * no-hardware demo.
 */
enum class TransportKind {
    BT_CLASSIC,
    BLE,
    /**
     * The demo needs no hardware, unlike the two Bluetooth kinds.
     */
    DEMO,
}
