package com.weldera.chibicar.transport

import com.weldera.chibicar.dash.Sig

/**
 * Optional demo capability for a transport that can supply signal values without a car.
 * A real transport does not implement this.
 */
interface DemoSignalSource {
    /** Demo signal values keyed by signal. */
    fun demoSignals(): Map<Sig, Double>
}
