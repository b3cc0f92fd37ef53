package com.weldera.chibicar.transport

/**
 * A discovered adapter together with the transport kind to try connecting over.
 */
data class Attempt(val candidate: Candidate, val kind: TransportKind)
