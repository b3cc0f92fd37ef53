package com.weldera.chibicar.net

import java.io.IOException
import java.net.URISyntaxException

/**
 * Returns bodies in memory; file downloads go through Downloader instead.
 */
interface Fetcher {
    /** Returns the response body, limited to [limit] bytes. */
    @Throws(IOException::class, URISyntaxException::class)
    fun get(r: NetRequest, limit: Int): ByteArray
}
