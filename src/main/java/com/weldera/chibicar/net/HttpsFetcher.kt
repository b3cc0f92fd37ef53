/*
 * Performs HTTP GET, POST and file download over HttpURLConnection; each call opens its own
 * connection through open and disconnects it in finally. get buffers a 200 response in memory up
 * to a byte limit. download streams a 200 response into a ".part" file and renames it onto dest.
 * post sends a fixed-length body and returns the status with any non-negative Retry-After seconds.
 */
package com.weldera.chibicar.net

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

class HttpsFetcher : Fetcher, Poster, Downloader {

    private fun open(url: String, method: String, headers: Map<String, String>): HttpURLConnection {
        val c = URL(url).openConnection() as HttpURLConnection
        c.requestMethod = method
        // Redirects are not followed, so a 3xx reaches get and download as a non-200 code and is
        // rejected.
        c.instanceFollowRedirects = false
        c.useCaches = false
        c.connectTimeout = NetPolicy.TIMEOUT_MS
        c.readTimeout = NetPolicy.TIMEOUT_MS
        for ((k, v) in headers) c.setRequestProperty(k, v)
        return c
    }

    @Throws(IOException::class)
    override fun get(r: NetRequest, limit: Int): ByteArray {
        val c = open(r.url, "GET", r.headers)
        try {
            if (c.responseCode != 200) throw IOException("http ${c.responseCode}")
            return c.inputStream.use { input ->
                val out = ByteArrayOutputStream()
                val buf = ByteArray(8192)
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    out.write(buf, 0, n)
                    // Checked after writing, so the body may pass limit by up to one buffer before
                    // throwing.
                    if (out.size() > limit) throw IOException("too big")
                }
                out.toByteArray()
            }
        } finally {
            c.disconnect()
        }
    }

    @Throws(IOException::class)
    override fun post(p: NetPost): PostReply {
        val c = open(p.url, "POST", p.headers)
        try {
            c.doOutput = true
            // The body length is fixed up front, so the body is not buffered again before sending.
            c.setFixedLengthStreamingMode(p.body.size)
            c.outputStream.use { os -> os.write(p.body) }
            val code = c.responseCode
            // Only integer seconds parse: " 30 " gives 30, while a date or "-5" gives null.
            val retryAfter = c.getHeaderField("Retry-After")?.trim()?.toLongOrNull()?.takeIf { it >= 0 }
            return PostReply(code, retryAfter)
        } finally {
            c.disconnect()
        }
    }

    @Throws(IOException::class)
    override fun download(r: NetRequest, dest: File, limit: Long) {
        val c = open(r.url, "GET", r.headers)
        // Only the read timeout is raised for downloads; the connect timeout stays at NetPolicy's
        // value.
        c.readTimeout = 20_000
        val tmp = File(dest.path + ".part")
        try {
            if (c.responseCode != 200) throw IOException("http ${c.responseCode}")
            // contentLengthLong is -1 when unknown, so this passes and the running count below
            // enforces limit.
            if (c.contentLengthLong > limit) throw IOException("too big")
            dest.parentFile?.mkdirs()
            var n = 0L
            c.inputStream.use { input ->
                FileOutputStream(tmp).use { out ->
                    val buf = ByteArray(16_384)
                    while (true) {
                        val count = input.read(buf)
                        if (count < 0) break
                        n += count
                        if (n > limit) throw IOException("too big")
                        out.write(buf, 0, count)
                    }
                }
            }
            if (dest.exists()) dest.delete()
            if (!tmp.renameTo(dest)) throw IOException("rename")
        } catch (e: Exception) {
            tmp.delete()
            throw e
        } finally {
            c.disconnect()
        }
    }
}
