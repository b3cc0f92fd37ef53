package com.weldera.chibicar.session

/**
 * The phone-side readiness snapshot. Gates whether a scan/connect can start: Bluetooth
 * present and on, permissions granted, and the system Location toggle not off.
 * Defaults model a healthy phone.
 */
data class PhoneEnv(
    val bluetoothPresent: Boolean = true,
    val bluetoothOn: Boolean = true,
    val permissions: Boolean = true,
    val legacyLocation: Boolean = false,
    val locationOff: Boolean = false,
) {
    /** True only once every blocking condition is cleared. */
    val ready: Boolean
        get() = bluetoothPresent && bluetoothOn && permissions && !locationOff
}
