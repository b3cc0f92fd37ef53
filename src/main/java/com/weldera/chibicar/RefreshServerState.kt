package com.weldera.chibicar

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Refreshes server state on Dispatchers.IO and publishes the results: slots for [lang], and,
 * when the refresh succeeded, flags, banner and any available update. A forced refresh also
 * drives the network indicator (BUSY, then OK or OFFLINE).
 */
internal suspend fun refreshServerState(graph: AppGraph, force: Boolean, user: Map<String, Boolean>, lang: String) {
    // Only a forced refresh shows progress.
    if (force) graph._net.value = AppGraph.NetUi.BUSY
    val res = withContext(Dispatchers.IO) { refreshRepo(graph, user, lang, force) }
    // Publish the cached slots for this language (empty on failure).
    graph._bannerSlots.value = withContext(Dispatchers.IO) { loadSlotsFor(graph, lang) }
    // A failed refresh leaves flags, banner and update at their previous values.
    if (res != null) {
        graph._flags.value = res.first.flags
        graph._banner.value = res.second
        // A null update never clears one already published.
        res.first.update?.let { graph._update.value = it }
    }
    // OK only when the server was actually reached.
    if (force) {
        graph._net.value = when {
            // A non-null result with reached false still counts as OFFLINE.
            res != null && res.first.reached -> AppGraph.NetUi.OK
            else -> AppGraph.NetUi.OFFLINE
        }
    }
}
