package com.weldera.chibicar.net

/**
 * A campaign: its tap target, its image URLs, and how long to wait before
 * rotating.
 */
data class Campaign(
    val id: String,
    val url: String,
    val images: List<String>,
    val rotateMs: Long,
)
