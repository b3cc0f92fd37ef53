package com.weldera.chibicar.dash

/** Named colour palette. */
class Pal(private val c: Map<String, Int>) {
    operator fun get(k: String): Int = checkNotNull(c[k]) { "no colour $k" }

    val keys: Set<String> get() = c.keys

    /** All colour ints of the palette. */
    fun all(): Collection<Int> = c.values

    companion object {
        /** Parse whitespace-separated `name=#rrggbb` entries; every colour is made opaque. */
        fun parse(spec: String): Pal = Pal(
            spec.trim().split(Regex("\\s+")).associate { kv ->
                val (k, h) = kv.split('=')
                // Forcing alpha to 0xff makes six-digit hex opaque.
                k to (h.removePrefix("#").toInt(16) or 0xff000000.toInt())
            }
        )

        /** Per-channel ARGB interpolation between two colours. */
        fun lerp(a: Int, b: Int, t: Float): Int {
            val f = t.coerceIn(0f, 1f)
            // ushr keeps the alpha byte from sign-extending.
            fun ch(v: Int, s: Int) = (v ushr s) and 0xff
            fun mix(s: Int) = (ch(a, s) + (ch(b, s) - ch(a, s)) * f).toInt().coerceIn(0, 255)
            return (mix(24) shl 24) or (mix(16) shl 16) or (mix(8) shl 8) or mix(0)
        }

        fun alpha(c: Int, a: Float): Int = (c and 0xffffff) or ((a.coerceIn(0f, 1f) * 255).toInt() shl 24)

        /** Luma estimate (Rec.601 weights) in [0,1]. */
        fun luma(c: Int): Double {
            val r = (c ushr 16) and 0xff
            val g = (c ushr 8) and 0xff
            val b = c and 0xff
            return (0.299 * r + 0.587 * g + 0.114 * b) / 255.0
        }
    }
}
