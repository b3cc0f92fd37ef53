package com.weldera.chibicar.net

/** Status + an optional Retry-After hint (seconds). */
data class PostReply(val code: Int, val retryAfterSec: Long? = null)
