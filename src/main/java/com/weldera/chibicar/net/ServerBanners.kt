package com.weldera.chibicar.net

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import org.json.JSONArray
import org.json.JSONObject

/**
 * Multi-campaign banner list. Pure parsing. Each campaign rotates its own images,
 * so dates are per campaign: a campaign ends while the next keeps running on the
 * same slot. Anything malformed fails closed: that campaign drops (or the whole call
 * returns null for envelope problems), never a partially-trusted banner.
 */
object ServerBanners {
    /**
     * The cap is counted over raw entries, so malformed entries still take up places among the
     * first eight.
     */
    const val MAX_CAMPAIGNS = 8
    const val MAX_IMAGES = 24
    val LANGS: List<String> = listOf("ru", "en", "uk")

    /**
     * The UTC date of the given instant.
     * @param millis wall-clock epoch millis.
     */
    fun utcDay(millis: Long): LocalDate =
        Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC).toLocalDate()

    /**
     * Only the first ten characters are parsed, so a timestamp with a time part still reads as its
     * ISO date, and anything shorter than a full date is rejected.
     */
    private fun day(v: Any?): LocalDate? {
        val s = v as? String ?: return null
        if (s.length < 10) return null
        return try {
            LocalDate.parse(s.substring(0, 10))
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Elements come back untyped and may be null, so each image is type-checked later. A missing
     * array reads as empty.
     */
    private fun strings(a: JSONArray?): List<Any> = if (a == null) emptyList() else (0 until a.length()).map { a.opt(it) }

    /**
     * A missing key, JSON null and an empty string all mean "no bound". Any other value must parse
     * as a date.
     */
    private fun empty(v: Any?): Boolean = v == null || v == JSONObject.NULL || v == ""

    /**
     * One campaign, or null if anything in it is untrusted or malformed (fails closed).
     * @param o the campaign object.
     * @param lang the language whose images override the shared ones (else none).
     * @param today the current date (for the active window), or null to skip it.
     * @return the campaign, or null to drop it.
     */
    fun campaign(o: JSONObject?, lang: String, today: LocalDate?): Campaign? {
        o ?: return null
        val url = o.opt("url") as? String ?: return null
        if (!NetPolicy.bannerLinkAllowed(url)) return null
        // Resolve start/end explicitly: a present-but-malformed date must drop the
        // campaign, not read back as null and silently start it.
        val startDate = if (empty(o.opt("start"))) null else day(o.opt("start")) ?: return null
        val endDate = if (empty(o.opt("end"))) null else day(o.opt("end")) ?: return null
        // Both ends are inclusive: the campaign shows on its start day and on its end day.
        if (today != null && ((startDate != null && today < startDate) || (endDate != null && today > endDate))) return null

        val shared = strings(o.optJSONArray("images"))
        val perLang = strings(o.optJSONObject("lang_images")?.optJSONArray(lang))
        // The per-language list replaces the shared one entirely. It is never merged with it.
        val images = perLang.ifEmpty { shared }
        // An oversized list drops the whole campaign rather than being truncated.
        if (images.isEmpty() || images.size > MAX_IMAGES) return null
        // One non-string or disallowed image drops the whole campaign.
        if (images.any { it !is String || !NetPolicy.imageAllowed(it) }) return null

        // Defaults to 10 s and is clamped to 3..120 s, so 1 becomes 3000 ms and 500 becomes 120000
        // ms. Fractions truncate, so 4.9 becomes 4.
        val rotate = ((o.opt("rotate_seconds") as? Number)?.toInt() ?: 10).coerceIn(3, 120)
        return Campaign(
            id = (o.opt("id") as? String).orEmpty(),
            url = url,
            images = images.map { it as String },
            rotateMs = rotate * 1000L,
        )
    }

    /**
     * The `banners` array, or null if the envelope is not a trustworthy answer.
     * Capped at [MAX_CAMPAIGNS]; entries beyond that are ignored.
     * @param json the server reply, or null.
     * @return the array, or null to refuse the whole reply.
     */
    private fun list(json: String?): List<JSONObject>? {
        json ?: return null
        val root = try {
            JSONObject(json.trim().removePrefix("\uFEFF"))
        } catch (_: Throwable) {
            return null
        }
        // A missing or non-array `banners` refuses the whole reply.
        val arr = root.opt("banners") as? JSONArray ?: return null
        // Non-object entries become null here, and `campaign` drops them.
        return (0 until minOf(arr.length(), MAX_CAMPAIGNS)).map { arr.optJSONObject(it) }
    }

    /**
     * High-confidence: may this reply replace a cached banner list? Any trustworthy
     * envelope can — including a genuine empty `[]` that retires every campaign. An
     * absent or untrusted reply is never treated as a removal.
     * @param json the server reply, or null.
     */
    fun isAnswer(json: String?): Boolean = list(json) != null

    /**
     * Parse a reply into the campaigns to show. Malformed entries drop out; an
     * untrustworthy envelope gives an empty list.
     * @param json the server reply, or null.
     * @param lang the language whose images take precedence.
     * @param today the current date (UTC), or null to skip the window check.
     * @return the valid campaigns, empty for a trustworthy empty list.
     */
    fun parse(json: String?, lang: String, today: LocalDate?): List<Campaign> =
        list(json)?.mapNotNull { campaign(it, lang, today) } ?: emptyList()

    /**
     * Expand into the playlist: each image on its own campaign's dwell.
     * @param campaigns the parsed campaigns.
     * @return the flat slot list.
     */
    fun slots(campaigns: List<Campaign>): List<BannerSlot> =
        campaigns.flatMap { c -> c.images.map { BannerSlot(c.url, it, c.rotateMs) } }

    /**
     * Every distinct image this list references across all languages — so the
     * caller can fetch each of them.
     * @param json the server reply, or null.
     * @param today the current date, or null to skip the window check.
     * @return the distinct image URLs.
     */
    fun allImageUrls(json: String?, today: LocalDate?): Set<String> =
        LANGS.flatMap { l -> parse(json, l, today).flatMap { it.images } }.toSet()
}
