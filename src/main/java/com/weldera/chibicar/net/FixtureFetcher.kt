package com.weldera.chibicar.net

import java.io.File
import java.io.IOException
import java.net.URI
import java.net.URISyntaxException

/**
 * Serves canned bodies from files, for runs without a server. Key = file name
 * taken from the URL path. A missing fixture is a failure — which exercises
 * the failure path rather than bypassing it.
 */
class FixtureFetcher(private val dir: File) : Fetcher {

    /**
     * A request URL that does not parse throws URISyntaxException.
     */
    @Throws(IOException::class, URISyntaxException::class)
    override fun get(r: NetRequest, limit: Int): ByteArray {
        // The path's final segment is the fixture id.
        val name = URI(r.url).path.substringAfterLast('/')
        val f = File(dir, name)
        // A fixture over the limit fails the same way as a missing one, with the same message.
        if (!f.isFile || f.length() > limit) throw IOException("no fixture ${f.name}")
        return f.readBytes()
    }
}
