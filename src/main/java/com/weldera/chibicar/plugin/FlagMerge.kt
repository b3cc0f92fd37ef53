package com.weldera.chibicar.plugin

/**
 * The merge rule as a pure function, testable without a device: a user choice wins over the
 * server's default; the server sets the default only when the user has no opinion, and its OFF
 * flag forces the feature off. The server flag is used only when [serverCanDisable].
 */
object FlagMerge {
    fun effective(
        defaultOn: Boolean,
        user: Boolean?,
        server: Boolean?,
        serverCanDisable: Boolean = true,
    ): Boolean {
        // A server flag on a feature with serverCanDisable=false is ignored entirely.
        val s = if (serverCanDisable) server else null
        // Example: user true with server false still returns false because of the check below.
        // User null with server null falls back to defaultOn.
        val base = user ?: s ?: defaultOn
        // A server OFF flag forces the feature off.
        return base && (s != false)
    }
}
