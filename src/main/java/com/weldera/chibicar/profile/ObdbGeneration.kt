package com.weldera.chibicar.profile

/** A model generation with optional [start] and [end] years. */
data class ObdbGeneration(
    val name: String,
    val start: Int?,
    val end: Int?,
)
