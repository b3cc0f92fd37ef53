package com.weldera.chibicar.net

import java.io.File

/**
 * The single funnel for network requests. Policy checked first, then the
 * fetch through [Fetcher]. Every outcome is logged by kind, never with a body.
 */
class AppNetwork(
    private val fetcher: Fetcher,
    private val log: (String) -> Unit = {},
) {
    /** Posts [p]; returns the server's reply, null on failure. */
    fun post(p: NetPost): PostReply? {
        // Policy runs before the role check, so a denied post is logged even when the fetcher
        // cannot post.
        NetPolicy.deny(p)?.let {
            log("net ${p.kind}: denied ($it)"); return null
        }
        // A fetcher without the Poster role yields null, and nothing is logged.
        val poster = fetcher as? Poster ?: return null
        return try {
            // Logs the reply code and the size of the sent body, never its content.
            poster.post(p).also { log("net ${p.kind}: ${it.code} ${p.body.size}") }
        } catch (e: Exception) {
            log("net ${p.kind}: ${e.javaClass.simpleName}"); null
        }
    }

    /** Returns the body, or null on any failure — callers treat null as silence. */
    fun get(r: NetRequest): ByteArray? {
        NetPolicy.deny(r)?.let {
            log("net ${r.kind}: denied ($it)")
            return null
        }
        // Banner images may reach 1 MiB (1,048,576 bytes); every other kind is capped at 64 KiB
        // (65,536).
        val limit = if (r.kind == NetKind.BANNER_IMAGE) NetPolicy.MAX_IMAGE else NetPolicy.MAX_JSON
        return try {
            fetcher.get(r, limit).also { log("net ${r.kind}: ok ${it.size}") }
        } catch (e: Exception) {
            log("net ${r.kind}: ${e.javaClass.simpleName}")
            null
        }
    }

    // Decodes as UTF-8 and trims; a leading byte-order mark is removed only after trimming.
    fun text(r: NetRequest): String? =
        get(r)?.toString(Charsets.UTF_8)?.trim()?.removePrefix("\uFEFF")

    /**
     * Streams a file (an APK) to [dest] through the shared funnel: policy first,
     * then the fetch through the [Downloader] role, every outcome logged by kind.
     * Returns true on success; on any failure the partial file is removed and
     * false is returned.
     */
    fun download(r: NetRequest, dest: File, limit: Long = NetPolicy.MAX_APK): Boolean {
        NetPolicy.deny(r)?.let {
            log("net ${r.kind}: denied ($it)"); return false
        }
        // Only APK requests may stream to disk, even when policy allows the kind.
        if (r.kind != NetKind.APK) {
            log("net ${r.kind}: denied (not an apk request)"); return false
        }
        // Without the Downloader role this returns false, and nothing is logged.
        val dl = fetcher as? Downloader ?: return false
        return try {
            dl.download(r, dest, limit)
            // The logged size is what was written to dest.
            log("net ${r.kind}: ok ${dest.length()}")
            true
        } catch (e: Exception) {
            dest.delete()
            log("net ${r.kind}: ${e.javaClass.simpleName}")
            false
        }
    }
}
