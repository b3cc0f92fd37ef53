/*
 * Pairs an optional decoded code with Double values keyed by PID number.
 */
package com.weldera.chibicar.obd

data class FreezeFrame(val code: String?, val values: Map<Int, Double>)   // pid → value
