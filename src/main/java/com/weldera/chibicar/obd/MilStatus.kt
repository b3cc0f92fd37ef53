/*
 * Holds a MIL on/off flag and a DTC count as one immutable value.
 */
package com.weldera.chibicar.obd

data class MilStatus(val milOn: Boolean, val dtcCount: Int)
