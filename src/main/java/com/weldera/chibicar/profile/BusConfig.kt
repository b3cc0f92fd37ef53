package com.weldera.chibicar.profile

/**
 * Bus configuration for an adapter.
 */
data class BusConfig(
    val protocolCommand: String,
    val description: String
)
