package com.weldera.chibicar.net

/** A read request. */
data class NetRequest(
    val kind: NetKind,
    val url: String,
    val headers: Map<String, String>
)
