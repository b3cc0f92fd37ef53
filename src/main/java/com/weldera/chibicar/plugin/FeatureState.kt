package com.weldera.chibicar.plugin

import com.weldera.chibicar.dash.DashStyle

/**
 * The resolved, queryable feature state built from the user's choices and the server flags.
 */
class FeatureState(
    private val user: Map<String, Boolean>,
    private val server: ServerFlags,
) {
    /** Effective ON for a feature — one rule ([Feature.defaultOn] / [Feature.serverCanDisable]). */
    fun on(f: Feature): Boolean = FlagMerge.effective(
        f.defaultOn, user[f.id], server.flags[f.id], f.serverCanDisable,
    )

    /** True when the server may disable a feature and its flag forces it off. */
    fun lockedOff(f: Feature): Boolean = f.serverCanDisable && (server.flags[f.id] == false)

    /** A dashboard style is droppable by its server flag. */
    fun style(s: DashStyle): Boolean = server.flags[s.flag] != false

    /** Enabled network features. */
    fun enabledNetwork(): List<Feature> = Feature.entries.filter { it.network && on(it) }
}
