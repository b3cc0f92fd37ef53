package com.weldera.chibicar.obd

/** Тип чтения DTC: OBD-режим запроса и SID ответа. */
enum class DtcKind(val mode: String, val replySid: Int) {
    /**
     * replySid is the request mode plus 0x40: 0x03 gives 0x43.
     */
    STORED("03", 0x43),
    PENDING("07", 0x47),
    PERMANENT("0A", 0x4A),
}
