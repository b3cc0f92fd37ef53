@file:JvmName("TelemetryBodyKt")

package com.weldera.chibicar.telemetry

/** Round to 3 decimals. */
internal fun r3(v: Double): Double = Math.round(v * 1000) / 1000.0
