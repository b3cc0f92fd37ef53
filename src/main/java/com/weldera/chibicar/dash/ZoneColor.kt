package com.weldera.chibicar.dash

/** Which palette colour a [Zone] uses; looked up in the [Pal] by [key]. */
enum class ZoneColor(val key: String) { RED("red"), AMBER("amber"), GREEN("green") }
