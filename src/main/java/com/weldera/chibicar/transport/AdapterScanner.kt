package com.weldera.chibicar.transport

interface AdapterScanner {
    /** Bonded devices. */
    fun paired(): List<Candidate>
    /** Start a live search; [onFound] fires per discovery. */
    fun start(onFound: (Candidate) -> Unit)
    /**
     * Called by start before each restart, so it must be harmless when idle.
     */
    fun stop()
}
