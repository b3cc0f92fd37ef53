/*
 * Severity levels, which DtcUrgency ranks from RED as most urgent to GREEN as least.
 */
package com.weldera.chibicar.obd

enum class DtcSeverity { RED, YELLOW, GREEN, UNKNOWN }
