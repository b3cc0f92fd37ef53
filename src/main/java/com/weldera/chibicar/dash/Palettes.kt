package com.weldera.chibicar.dash

/**
 * Full palette matrix: six styles × {day, night}.
 *
 * Night mode = dark background / dulled instruments:
 *  - every background key is darkened and crushed to near-black,
 *  - every other colour is clamped to ≤52% luminance.
 */
object Palettes {

    /**
     * LN is not read by any palette here; logo colours come from logo().
     */
    private const val LN =
        "logo_body=#a8561a logo_wing=#6e3610 logo_eye=#040201 logo_text=#a8561a"

    // ---- day palettes ---------------------------------------------------

    private val day: Map<DashStyle, Pal> = mapOf(
        DashStyle.A to Pal.parse(
            "bg=#0a0b0e face_in=#20212a face_out=#07080a bez_l=#e6e9ee bez_d=#4b5059" +
                " num=#ffe1ae tick=#f6d8a8 minor=#9c8463 needle=#ff5a1f red=#e3372b" +
                " green=#3fd27a amber=#ffb020 dim=#a39276 fg=#f3e6cf off=#3b3731" +
                " cap=#16171c panel=#111216 glow=#ff7a2a" + logo("#f3e6cf")),
        DashStyle.B to Pal.parse(
            "bg=#05070c panel=#0c111b panel2=#111827 track=#1a2333 accent=#22d3ee" +
                " accent2=#3b82f6 fg=#eaf3ff dim=#7b8aa3 red=#ff3b5c red_dim=#4a1522" +
                " green=#34f5a0 green_dim=#0f3a2a amber=#ffb547 off=#2c3647" +
                " line=#1e293b" + logo("#eaf3ff")),
        DashStyle.V to Pal.parse(
            "bg=#0b0b0c fg=#f4f4f5 dim=#7c7c85 faint=#3a3a40 mph=#55555c line=#2a2a2f" +
                " accent=#5aa2ff red=#ef4444 green=#22c55e amber=#f59e0b off=#3f3f46" +
                logo("#f4f4f5")),
        DashStyle.G to Pal.parse(
            "bg=#000000 fg=#ffffff dim=#8c8c8c track=#1b1b1b panel=#0d0d0d accent=#ffd400" +
                " red=#ff2a2a green=#00e676 amber=#ff9f00 off=#2e2e2e needle=#ff2a2a" +
                logo("#ffffff")),
        DashStyle.D to Pal.parse(
            "bg0=#1d2026 bg1=#0c0d10 panel=#16191e tile=#1a1e24 tile2=#20252c" +
                " line=#2c323b fg=#eef2f7 dim=#8a93a1 faint=#3a414c mph=#5b6370" +
                " accent=#3d9bff accent2=#7cc4ff red=#ff4d4d green=#3ddc97" +
                " amber=#ffb02e off=#3a404a" +
                logo("#eef2f7")),
        DashStyle.D_SPORT to Pal.parse(
            "bg0=#17191e bg1=#060608 tile=#121419 line=#2a2f38 fg=#f4f6fa dim=#8b93a1" +
                " faint=#2b3038 red=#ff2b3a red_glow=#ff1f2f green=#3ddc97 amber=#ffb02e" +
                " off=#363b45 accent=#ff2b3a needle=#ff2b3a s1=#2f8cff s2=#7a4dff s3=#ff2b3a" +
                logo("#f4f6fa")),
    )

    // ---- night palettes: darkened surfaces + dulled instruments ---------
    //
    // Background keys are darkened and squashed to near-black; all other
    // colours are capped at 52% luminance.

    private val BG_KEYS = setOf(
        "bg", "bg0", "bg1", "panel", "panel2", "tile", "tile2",
        "face_in", "face_out", "cap", "track",
    )

    /** Logo colour keys appended to every day palette; [text] colours the logo text. */
    private fun logo(text: String): String =
        " logo_body=#ffffff logo_wing=#7fb0ff logo_eye=#0b1020 logo_text=" + text

    /** Scale the RGB channels down so the colour's luma is at most [max]; alpha is kept. */
    private fun capLuma(c: Int, max: Double): Int {
        // Black or already-dim colours come back unchanged; the l <= 0.0 test also keeps the
        // division below from dividing by zero.
        val l = Pal.luma(c)
        if (l <= max || l <= 0.0) return c
        // One factor for all three channels. For example, luma 0.8 capped at 0.52 gives f = 0.65,
        // so a channel of 200 becomes 130 (toInt rounds down).
        val f = max / l
        fun s(sh: Int) = ((c ushr sh and 0xff) * f).toInt().coerceIn(0, 255)
        // The Long mask 0xff000000 is cast to Int so alpha passes through untouched while RGB is
        // rebuilt.
        return (c and 0xff000000.toInt()) or (s(16) shl 16) or (s(8) shl 8) or s(0)
    }

    /** Multiply every channel by [factor] without touching alpha. */
    private fun darken(c: Int, factor: Float): Int {
        // coerceIn clamps a factor above 1 to 255. With 0.55, a channel of 32 becomes 17.
        fun s(sh: Int) = ((c ushr sh and 0xff) * factor).toInt().coerceIn(0, 255)
        return (c and 0xff000000.toInt()) or (s(16) shl 16) or (s(8) shl 8) or s(0)
    }

    /**
     * Background keys: darken 45% then squash to max 12 % luma.
     * Everything else is capped at 52 % luma.
     */
    private fun nightOf(pal: Pal): Pal = Pal(pal.keys.associateWith { k ->
        if (k in BG_KEYS) capLuma(darken(pal[k], 0.55f), 0.12)
        else capLuma(pal[k], 0.52)
    })

    /**
     * Must stay below BG_KEYS. Object properties initialise in order, and nightOf reads BG_KEYS,
     * which would still be null otherwise. Every style in day gets a night entry.
     */
    private val night: Map<DashStyle, Pal> = day.mapValues { (_, pal) -> nightOf(pal) }

    /**
     * HUD palettes: a true-black base with a high-contrast main colour.
     * Day HUD = green; night HUD = dim orange.
     */
    private val hudDay = Pal.parse(
        "bg=#000000 main=#3dffb0 warn=#ffd400 red=#ff3030 fg=#e9fff6 dim=#7a9c8e" +
            " warn_dim=#b39a2a")
    private val hudNight = Pal.parse(
        "bg=#000000 main=#c8691c warn=#c9781a red=#b01e14 fg=#c8691c dim=#73400f" +
            " warn_dim=#8a5412")

    /**
     * getValue throws for a style missing from the day map.
     */
    fun of(style: DashStyle, isNight: Boolean): Pal =
        if (isNight) night.getValue(style) else day.getValue(style)

    /**
     * The HUD palette is the same for every DashStyle.
     */
    fun hud(isNight: Boolean): Pal = if (isNight) hudNight else hudDay

    /**
     * The keys the vertical layouts read, derived from the full palette;
     * missing keys fall back to the first present alternative.
     */
    fun compact(style: DashStyle, isNight: Boolean): Pal {
        // Built fresh on each call rather than cached.
        val p = of(style, isNight)
        // The first listed key wins. Style A has no bg0, so bg0 takes bg. Style B has no tile, so
        // tile takes panel. Throws if none of the keys exist.
        fun any(vararg k: String): Int = k.first { it in p.keys }.let { p[it] }
        return Pal(mapOf(
            "bg0" to any("bg0", "bg"),
            "bg1" to any("bg1", "bg"),
            "tile" to any("tile", "panel", "bg"),
            "line" to any("line", "off"),
            "fg" to p["fg"],
            "dim" to p["dim"],
            "faint" to any("faint", "track", "off"),
            "mph" to any("mph", "dim"),
            "accent" to any("accent", "needle"),
            "accent2" to any("accent2", "accent", "needle"),
            "red" to p["red"],
            "green" to p["green"],
            "amber" to p["amber"],
            "off" to p["off"],
            "logo_body" to p["logo_body"],
            "logo_wing" to p["logo_wing"],
            "logo_eye" to p["logo_eye"],
            "logo_text" to p["logo_text"],
        ))
    }
}
