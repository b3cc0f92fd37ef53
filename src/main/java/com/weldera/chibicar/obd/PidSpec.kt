/*
 * Describes one PID with a function that turns its bytes into a Double.
 */
package com.weldera.chibicar.obd

data class PidSpec(
    val pid: Int,
    val key: String,
    val unit: SigUnit,
    val bytes: Int,
    val formulaVerified: Boolean = true,
    val decode: (ByteArray) -> Double,
) {
    /**
     * Pid 0x0C gives "010C": "01" followed by the pid as two uppercase hex digits.
     */
    val request: String get() = "01%02X".format(pid)
}
