package com.weldera.chibicar.net

/** A write request. Headers and body are left out of toString. */
class NetPost(
    val kind: NetKind,
    val url: String,
    val headers: Map<String, String>,
    val body: ByteArray
) {
    /**
     * Plain class, so equality is by identity, not by content.
     */
    override fun toString() = "NetPost($kind)"   // never include secrets in logs
}
