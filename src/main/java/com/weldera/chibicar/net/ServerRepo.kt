package com.weldera.chibicar.net

import com.weldera.chibicar.plugin.Feature
import com.weldera.chibicar.plugin.FeatureState
import com.weldera.chibicar.plugin.ServerFlags
import java.io.File
import java.security.MessageDigest
import java.time.LocalDate
import org.json.JSONObject

/**
 * Cache + orchestration for the server plug-in. Persists the last good flags, banner,
 * banner images and last-try time under [dir]; loads them for instant first paint;
 * [refresh] re-fetches at most once per [INTERVAL_MS] (throttled) and only for
 * features the effective tree enables. Durability is best-effort (any I/O failure
 * degrades silently to "fetch again next time" — never corrupts the held value).
 */
class ServerRepo(
    private val dir: File,
    private val net: AppNetwork,
    private val app: AppId,
    private val clock: () -> Long = System::currentTimeMillis,
    private val base: String = "https://apps.example/dl/apps/car/",
) {
    private fun fileOf(n: String) = File(dir, n)
    private fun read(n: String): String? = runCatching { fileOf(n).readText() }.getOrNull()
    private fun writeBytes(target: File, b: ByteArray) = runCatching {
        // The bytes go to a sibling ".part" file first and are then renamed. A write interrupted
        // midway leaves only the ".part" file, not a truncated target. Failures are swallowed by
        // runCatching.
        dir.mkdirs(); val part = File(target.path + ".part"); part.writeBytes(b); target.delete(); part.renameTo(target)
    }
    private fun write(n: String, s: String) = writeBytes(fileOf(n), s.toByteArray(Charsets.UTF_8))

    /**
     * The last flags we fetched, or [ServerFlags.NONE].
     */
    fun cachedFlags(): ServerFlags = ServerFlags.parse(read(FLAGS)) ?: ServerFlags.NONE

    /**
     * The last banner we fetched, or null.
     */
    fun cachedBanner(): Banner? = BannerParser.parse(read(BANNER))

    /**
     * The cached banner image file, or null if not yet fetched.
     * @param b the banner whose image to locate.
     * @return the image file, or null if not fetched yet.
     */
    fun bannerImage(b: Banner): File? = b.image?.let { imageFile(it).takeIf(File::isFile) }

    /**
     * The cache file for an image URL — keyed by a short hash of the URL.
     * @param url the image URL.
     * @return the cache file for that URL.
     */
    private fun imageFile(url: String): File {
        // The same URL always maps to the same file, which is how each image is downloaded only
        // once.
        val d = MessageDigest.getInstance("SHA-256").digest(url.toByteArray(Charsets.UTF_8))
        // Twenty hex characters keep the first 10 bytes of the digest.
        return fileOf("img_" + d.joinToString("") { "%02x".format(it) }.take(20))
    }

    /**
     * The cached multi-campaign slots for [lang] — only images already on disk (a
     * partial download never flashes), localised and filtered to the active window.
     * @param lang the language to localise for.
     * @param today the active-window reference date (defaults to UTC today).
     * @return the on-disk slots for [lang], in campaign order.
     */
    fun cachedSlots(lang: String, today: LocalDate = ServerBanners.utcDay(clock())): List<LocalSlot> =
        ServerBanners.slots(ServerBanners.parse(read(BANNERS), lang, today)).mapNotNull { s ->
            imageFile(s.imageUrl).takeIf(File::isFile)?.let { LocalSlot(s.url, it, s.rotateMs) }
        }

    /** True if we have never tried or the throttle has elapsed. */
    fun due(): Boolean {
        // A missing or unparsable stamp counts as never tried.
        val last = read(LAST)?.toLongOrNull() ?: 0L
        val age = clock() - last
        // A negative age, from a clock set back, also counts as due. For example, 7 h since the
        // last try is due, while 2 h is not.
        return age !in 0 until INTERVAL_MS
    }

    /** The result of a [refresh]: the resolved flags, current banner, and a fresh update answer. */
    data class Result(val flags: ServerFlags, val banner: Banner?, val update: AppUpdate?, val reached: Boolean)

    /**
     * Fetch what's enabled and due, persist it, and return the current state. [user]
     * is the feature tree's user overrides — needed to know which features are even
     * network-enabled. Always returns the (possibly cached) banner; any fetch failure
     * keeps the last-good fields. `reached` is true if the server answered the update
     * check or anything else was stored. The server never receives the user's features.
     * @param user the user overrides merged into the feature tree.
     * @param lang the language to localise the banner image for.
     * @param force true to bypass the [INTERVAL_MS] throttle (a manual check); the
     * defaults short-circuit still applies, so no fetch when nothing is enabled.
     * @return the resolved snapshot and whether the server answered.
     */
    fun refresh(user: Map<String, Boolean>, lang: String, force: Boolean = false): Result {
        val before = cachedFlags()
        // A forced check bypasses the throttle, but never the defaults short-circuit below.
        if (!force && !due() || FeatureState(user, before).enabledNetwork().isEmpty())
            return Result(before, cachedBanner(), null, false)
        /**
         * The attempt is stamped before fetching, so a failing server is still throttled.
         */
        write(LAST, clock().toString())
        var flags = before
        var changed = false
        /**
         * Flags are fetched first, so the checks below use the fresh flags.
         */
        if (FeatureState(user, flags).on(Feature.SERVER_FLAGS))
            /**
             * An unparsable or failed reply leaves the cached flags in place.
             */
            ServerFlags.parse(net.text(NetPolicy.flags(app, lang, base)), clock())?.let { flags = it; write(FLAGS, it.toJson()); changed = true }
        // Multi-campaign list first: a genuine answer owns the banner, so read no other
        // banner route in the same cycle. Each image downloaded once by URL; a url we
        // had that nothing references any more is left on disk but harmless (the UI
        // only ever shows the current list's images).
        var bannersAnswered = false
        if (FeatureState(user, flags).on(Feature.BANNER)) {
            val list = net.text(NetPolicy.banners(base))
            if (ServerBanners.isAnswer(list)) {
                // `isAnswer` being true implies `list` is non-null.
                write(BANNERS, list!!); changed = true; bannersAnswered = true
                // A null date prefetches images for every campaign and language, including
                // campaigns not yet started. `cachedSlots` applies the window later.
                ServerBanners.allImageUrls(list, null).forEach { url ->
                    val f = imageFile(url)
                    // Only missing files are fetched, and a body that isn't an image is never
                    // stored.
                    if (!f.isFile) NetPolicy.bannerImage(url)?.let(net::get)?.takeIf(BannerParser::isImage)?.let { writeBytes(f, it) }
                }
            }
            // else: not an answer — never treat it as a clear, keep the campaigns we have
        }
        // Legacy single banner / clear signal — only when no list answered, so an
        // explicit {"banners":[]} clear is never stomped by a stale single banner.
        val bannerBody = if (!bannersAnswered && FeatureState(user, flags).on(Feature.BANNER)) net.text(NetPolicy.bannerMeta(app, lang, base)) else null
        /**
         * The same condition as above, so a legacy body is only acted on when it was actually
         * fetched.
         */
        if (!bannersAnswered && FeatureState(user, flags).on(Feature.BANNER)) {
            // A clear drops the banner and never falls through to legacy data.
            if (BannerParser.isRemoval(bannerBody)) { fileOf(BANNER).delete(); changed = true }
            BannerParser.parse(bannerBody)?.let { banner ->
                if (banner.image != null && !imageFile(banner.image).isFile)
                    // The image is stored before the banner JSON, so the banner is persisted only
                    // after its image attempt.
                    NetPolicy.bannerImage(banner.image)?.let(net::get)?.takeIf(BannerParser::isImage)?.let { writeBytes(imageFile(banner.image), it) }
                // `bannerBody` is non-null here because `parse` returned a banner.
                write(BANNER, bannerBody!!); changed = true
            }
        }
        val updateBody = if (FeatureState(user, flags).on(Feature.UPDATE_CHECK)) net.text(NetPolicy.update(app, base)) else null
        /**
         * With the feature off, `update` stays null and does not count toward `reached`.
         */
        val update = updateBody?.let { UpdateParser.parse(it, app.versionCode) }
        // A definitive answer yes/no; null means inconclusive (offline) — the caller
        // must not trust "not newer" in that case.
        val reached = updateBody != null || changed
        /**
         * This is re-read from disk so the result reflects any write or delete made in this cycle.
         */
        return Result(flags, cachedBanner(), update, reached)
    }

    companion object {
        private const val FLAGS = "flags.json"
        private const val BANNER = "banner.json"
        private const val BANNERS = "banners.json"
        private const val LAST = "last_try"
        // 6-hour throttle on every server request (flags / banner / update).
        const val INTERVAL_MS = 6 * 3600L * 1000L
    }
}

/** Гвард разбора: корень — объект, пропущен или не разобран → не падаем, считаем как «не задано». */
internal fun obj(json: String?): JSONObject? = json?.let { runCatching { JSONObject(it) }.getOrNull() }

/** Карта языков (строковые значения, обрезанные и непустые) с ограничением длины каждого текста. */
internal fun langs(o: JSONObject?, limit: Int): Map<String, String> {
    val m = HashMap<String, String>()
    val keys = o?.keys() ?: return m
    // Non-string and blank values are dropped; each text is trimmed first, then cut to limit
    // characters.
    while (keys.hasNext()) { val k = keys.next(); (o.opt(k) as? String)?.trim()?.takeIf { it.isNotEmpty() }?.let { m[k] = it.take(limit) } }
    return m
}
