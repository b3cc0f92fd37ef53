package com.weldera.chibicar.transport

/** The last working adapter, remembered as a reconnect target. */
data class LastAdapter(val address: String, val name: String, val kind: TransportKind)
