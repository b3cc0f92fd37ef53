package com.weldera.chibicar.profile

import com.weldera.chibicar.elm.ElmClient

/**
 * Profile-specific reader of extra values.
 */
interface ProfileReader {
    val titleKey: String
    val minIntervalMs: Long
    /**
     * Suspends while talking to the adapter, so call it from a coroutine.
     */
    suspend fun read(client: ElmClient): ExtraReadResult
}
