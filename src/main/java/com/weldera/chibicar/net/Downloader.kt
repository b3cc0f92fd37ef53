package com.weldera.chibicar.net

import java.io.File
import java.io.IOException

/**
 * Downloads a response body to a file rather than into memory. Kept a separate
 * role from [Fetcher], the same split as [Poster].
 */
interface Downloader {
    /** Streams the response body to [dest], limited to [limit] bytes. */
    @Throws(IOException::class)
    fun download(r: NetRequest, dest: File, limit: Long)
}
