package com.weldera.chibicar.net

/**
 * What a polled campaign shows: its tap target, its chosen image, and how long
 * to wait before choosing again.
 */
data class BannerSlot(
    val url: String,
    val imageUrl: String,
    val rotateMs: Long,
)
