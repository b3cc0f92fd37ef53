/*
 * A capability key, its verified flag and an optional note.
 */
package com.weldera.chibicar.profile

data class Capability(
    val key: String,
    val verified: Boolean,
    val note: L3? = null
)
