package com.weldera.chibicar.dash

import com.weldera.chibicar.obd.DtcSeverity
import com.weldera.chibicar.warn.Warning

/**
 * Snapshot produced by DashBuilder.build. The lamps follow spec.lamps order, and code and
 * codeLevel come from the same worst DTC.
 */
data class DashData(
    val spec: DashSpec,
    val values: Map<Sig, Double>,
    val lamps: List<Lamp>,
    /** Profile caption for the current language. */
    val profileTitle: String,
    /** Demo feed active and not idle. */
    val demo: Boolean,
    /** Adapter connected. */
    val connected: Boolean,
    /** Active warnings. */
    val warnings: List<Warning> = emptyList(),
    /** Code of the most urgent active DTC; null when none. */
    val code: String? = null,
    /** Its severity. */
    val codeLevel: DtcSeverity? = null,
)
