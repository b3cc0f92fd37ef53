package com.weldera.chibicar

import com.weldera.chibicar.net.Banner
import com.weldera.chibicar.net.ServerRepo
import java.io.File

/**
 * One refresh against the server, paired with the cached banner and its image.
 * Null when anything throws.
 */
internal fun refreshRepo(
    graph: AppGraph,
    user: Map<String, Boolean>,
    lang: String,
    force: Boolean,
): Pair<ServerRepo.Result, Pair<Banner, File?>?>? =
    runCatching {
        val res = graph.repo.refresh(user, lang, force)
        // Read after the refresh, not before, so the pair matches the post-refresh cache.
        val banner = graph.repo.cachedBanner()
        // A throwing image lookup discards the whole result, refresh included.
        res to banner?.let { it to graph.repo.bannerImage(it) }
    }.getOrNull()
