package com.weldera.chibicar.net

import java.io.IOException

/** POST transport contract. HttpsFetcher also implements this. */
fun interface Poster {
    /** Sends the body and returns the reply; throws on network/timeout errors. */
    @Throws(IOException::class)
    fun post(p: NetPost): PostReply
}
