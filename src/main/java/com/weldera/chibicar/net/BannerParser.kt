package com.weldera.chibicar.net

import org.json.JSONObject

/**
 * Reads the endpoint's JSON down to the fields the banner uses — `banner.id`,
 * `banner.url`, `banner.image` and `banner.text` — and ignores every other key.
 */
object BannerParser {

    // True only for the explicit {"banner": null} — "no banner". This is distinct
    // from the endpoint being unreachable or returning garbage.
    fun isRemoval(json: String?): Boolean {
        // Unparseable input returns false and is never counted as a removal.
        val o = obj(json) ?: return false
        return o.has("banner") && o.isNull("banner")
    }

    fun parse(json: String?): Banner? {
        val root = obj(json) ?: return null
        // A missing or non-object banner value yields no banner.
        val b = root.optJSONObject("banner") ?: return null

        // A URL the policy rejects means no banner at all, not a banner with
        // the URL dropped.
        val url = b.opt("url") as? String ?: return null
        if (!NetPolicy.linkAllowed(url)) return null

        // The image is optional, and a bad one is not worth losing the banner over.
        val image = (b.opt("image") as? String)?.takeIf { NetPolicy.imageAllowed(it) }

        val textObj = b.optJSONObject("text")
        val texts = langs(textObj, 120)

        // A banner needs an image or some text to show.
        if (image == null && texts.isEmpty()) return null

        // A missing id becomes an empty string through optString.
        return Banner(id = b.optString("id"), url = url, image = image, texts = texts)
    }

    // Magic bytes, so a body that is not an image never reaches the decoder.
    private fun isImageAt(b: ByteArray, offset: Int, vararg sig: Int): Boolean {
        // A body too short for the signature cannot match, so no read goes past its end.
        if (b.size < offset + sig.size) return false
        // Bytes are masked to 0..255 to compare with unsigned signature values.
        return sig.indices.all { (b[offset + it].toInt() and 0xFF) == sig[it] }
    }

    /**
     * WebP needs RIFF at offset 0 and WEBP at offset 8; a RIFF file of another type fails.
     */
    fun isImage(b: ByteArray): Boolean =
        // WebP
        (isImageAt(b, 0, 'R'.code, 'I'.code, 'F'.code, 'F'.code) &&
            isImageAt(b, 8, 'W'.code, 'E'.code, 'B'.code, 'P'.code)) ||
            // PNG
            isImageAt(b, 0, 0x89, 'P'.code, 'N'.code, 'G'.code) ||
            // JPEG
            isImageAt(b, 0, 0xFF, 0xD8, 0xFF)
}
