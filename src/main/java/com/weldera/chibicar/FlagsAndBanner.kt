package com.weldera.chibicar

import com.weldera.chibicar.net.Banner
import com.weldera.chibicar.plugin.ServerFlags
import java.io.File

/** Cached server flags plus the cached banner and its image, if there is a banner. */
internal fun loadFlagsAndBanner(graph: AppGraph): Pair<ServerFlags, Pair<Banner, File?>?> {
    val flags = graph.repo.cachedFlags()
    val banner = graph.repo.cachedBanner()
    // The banner image is fetched only when a cached banner exists; otherwise null.
    return flags to banner?.let { it to graph.repo.bannerImage(it) }
}
