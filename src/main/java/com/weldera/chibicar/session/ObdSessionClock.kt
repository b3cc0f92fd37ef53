package com.weldera.chibicar.session

/** Часы сессии по умолчанию: System.currentTimeMillis(). */
internal object ObdSessionClock : () -> Long {
    /**
     * Wall-clock time, which moves if the device clock is changed.
     */
    override fun invoke(): Long = System.currentTimeMillis()
}
