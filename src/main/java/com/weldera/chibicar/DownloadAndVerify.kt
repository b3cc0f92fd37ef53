package com.weldera.chibicar

import com.weldera.chibicar.net.AppUpdate
import com.weldera.chibicar.net.NetPolicy
import com.weldera.chibicar.update.SelfUpdate
import com.weldera.chibicar.update.UpdState
import java.io.File

/**
 * Download the update APK (if [NetPolicy] allows its URL) and verify it. Non-throwing: any
 * failure reports [UpdState.DOWNLOAD_ERROR] without a file.
 */
internal fun downloadAndVerify(graph: AppGraph, update: AppUpdate): Pair<UpdState, File?> =
    runCatching {
        // A return inside runCatching leaves the function directly; a disallowed URL downloads
        // nothing.
        val url = NetPolicy.apk(update.url) ?: return UpdState.DOWNLOAD_ERROR to null
        val apk = File(SelfUpdate.downloadDir(graph.app), update.fileName)
        if (!graph.network.download(url, apk)) return UpdState.DOWNLOAD_ERROR to null
        // The file comes back whatever state verify reports; callers must check it.
        SelfUpdate.verify(graph.app, apk, update) to apk
    }.getOrDefault(UpdState.DOWNLOAD_ERROR to null)
