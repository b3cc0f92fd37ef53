package com.weldera.chibicar.net

import java.io.File

/** A fetched resource with its local file and rotation interval. */
data class LocalSlot(val url: String, val file: File, val rotateMs: Long)
