package com.weldera.chibicar.obd

/** Текущий/хранимый DTC: код, модуль/ЭБУ и режим чтения. */
data class Dtc(val code: String, val ecu: String, val kind: DtcKind)
