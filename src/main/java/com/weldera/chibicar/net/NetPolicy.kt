/*
 * Builds the app's outgoing GET requests and JSON POSTs for one vendor host and checks each
 * against fixed allowlists before it is sent. Every URL check starts from urlAllowed, which parses
 * with java.net.URI and requires https, the fixed host, the default port and a path under DIR;
 * imageAllowed and apkAllowed add rules on top of it. Factory methods pass base URLs through
 * baseOrDefault, so a rejected base falls back to BASE_URL. Both deny overloads return the reason
 * for the first failed rule, or null when everything passes.
 */
package com.weldera.chibicar.net

import java.net.URI
import org.json.JSONObject

/** Builds the app's network requests and posts and checks them against the
 *  host, path, header, query and body allowlists below. */
object NetPolicy {

    /**
     * Compared case-insensitively, because urlAllowed lowercases the parsed host before comparing.
     */
    const val HOST = "vendor.example"
    /**
     * Starts and ends with a slash; urlAllowed requires the raw path to start with it, and
     * apkAllowed strips it to get the bare file name.
     */
    private const val DIR = "/dl/apps/chibicar/"
    /**
     * Ends in a slash, so factory methods append file names directly; deny(NetPost) requires the
     * exact string BASE_URL + path, so a post built from any other accepted base is denied.
     */
    const val BASE_URL = "https://$HOST$DIR"
    const val USER_AGENT = "ChibiCar"
    const val MAX_IMAGE = 1024 * 1024
    /** APK size cap in bytes. */
    const val MAX_APK = 120 * 1024 * 1024L
    const val APK_MIME = "application/vnd.android.package-archive"
    /**
     * 65,536 bytes; deny(NetPost) rejects empty bodies and bodies above this size.
     */
    const val MAX_JSON = 64 * 1024
    const val TIMEOUT_MS = 6000

    /** File name an APK download must have, directly under [DIR]. */
    private val APK_NAME = Regex("")

    private val LANGS = setOf("", "", "")
    private val IMG = listOf("", ".png", ".jpg", ".jpeg")
    /**
     * deny(NetRequest) rejects any header key outside this set, matched exactly and
     * case-sensitively.
     */
    private val HEADER_KEYS = setOf("User-Agent", "Accept")
    private val headersJson = mapOf("User-Agent" to USER_AGENT, "Accept" to "application/json")
    /**
     * deny(NetPost) compares whole maps, so adding or removing an entry here changes which posts
     * pass.
     */
    private val headersPost = mapOf(
        "User-Agent" to USER_AGENT, "Accept" to "application/json",
        "Content-Type" to "application/json", "X-WeldeRa-App" to "chibicar")
    /**
     * Top-level key allowlist for plain telemetry; containsAll means keys may be missing but never
     * extra.
     */
    private val BODY_KEYS = setOf(
        "schema", "app", "appVersion", "consent", "consentVersion",
        "deviceId", "vehicle", "supportedPids", "", "aggregates")
    private val VIN_KEYS = setOf(
        "schema", "app", "appVersion", "consent", "vinConsent",
        "consentVersion", "deviceId", "")
    private val VEHICLE_KEYS = setOf("make", "model", "year", "vinPrefix")
    private val DTC_KEYS = setOf("code", "kind")
    private val VIN = Regex("")
    private val VIN_RUN = Regex("", RegexOption.IGNORE_CASE)
    /**
     * Kept lowercase because aggregate keys are lowercased before they are compared.
     */
    private val PLACE = setOf(
        "lat", "lon", "lng", "latitude", "longitude", "gps", "",
        "location", "route", "coord", "coords", "coordinates", "position",
        "track", "address")

    /**
     * Returns null for a null input or any string the URI constructor rejects, so every caller
     * treats an unparsable URL as denied.
     */
    private fun uri(url: String?): URI? = url?.let { runCatching { URI(it) }.getOrNull() }

    fun baseOrDefault(base: String?): String {
        val b = base?.trim() ?: ""
        return if (b.endsWith("/") && urlAllowed(b) && uri(b)?.rawQuery == null) b else BASE_URL
    }

    /**
     * Port -1 means no port was written, so an explicit ":443" also passes. Rejecting "..", '%'
     * and '\\' in the raw path means the DIR prefix test sees the path as written, with no encoded
     * or dot-segment forms.
     */
    fun urlAllowed(url: String?): Boolean {
        val u = uri(url) ?: return false
        return u.scheme?.lowercase() == "https"
            && u.rawUserInfo == null
            && u.rawFragment == null
            && (u.port == -1 || u.port == 443)
            && u.host?.lowercase() == HOST
            && u.rawPath != null && u.rawPath.startsWith(DIR)
            && !u.rawPath.contains("..")
            && !u.rawPath.contains('%')
            && !u.rawPath.contains('\\')
    }

    /**
     * The suffix test uses the decoded path lowercased, so "banner.PNG" and "banner.png" are
     * treated alike.
     */
    fun imageAllowed(url: String?): Boolean {
        val u = uri(url) ?: return false
        return urlAllowed(url)
            && u.rawQuery == null
            && IMG.any { u.path.lowercase().endsWith(it) }
    }

    /** Hosts a banner link may point to. */
    val BANNER_LINK_HOSTS = setOf(
        "first.example", "www.first.example",
        "vendor.example", "www.vendor.example",
        "second.example", "www.second.example",
        "third.example", "")

    /** Links: https to [HOST] or its www form, no userinfo, query or other port. */
    fun linkAllowed(url: String?): Boolean {
        // Unlike bannerLinkAllowed, a fragment is allowed, and the path is not checked.
        val u = uri(url) ?: return false
        return u.scheme?.lowercase() == "https"
            && u.rawUserInfo == null
            && u.rawQuery == null
            && (u.port == -1 || u.port == 443)
            && (u.host?.lowercase() == HOST || u.host?.lowercase() == "www.$HOST")
    }

    /** Banner links: https to a host in [BANNER_LINK_HOSTS], no userinfo,
     *  query, fragment or other port. */
    fun bannerLinkAllowed(url: String?): Boolean {
        val u = uri(url) ?: return false
        // URIs without a host, such as "mailto:" forms, are denied before any other check.
        val h = u.host?.lowercase() ?: return false
        return u.scheme?.lowercase() == "https"
            && u.rawUserInfo == null
            && u.rawQuery == null
            && u.rawFragment == null
            && (u.port == -1 || u.port == 443)
            && h in BANNER_LINK_HOSTS
    }

    fun apkAllowed(url: String?): Boolean {
        val u = uri(url) ?: return false
        if (!urlAllowed(url) || u.rawQuery != null) return false
        val p = u.rawPath ?: return false
        if (!p.startsWith(DIR)) return false
        // The name must have no slash, so ".../chibicar/old/x.apk" leaves "old/x.apk" and is
        // rejected.
        val name = p.removePrefix(DIR)
        return '/' !in name && APK_NAME.matches(name)
    }

    /**
     * A language outside LANGS is replaced rather than sent as given.
     */
    private fun lang(l: String) = if (l in LANGS) l else ""

    /**
     * Keeps only digits and dots, capped at 12 characters; for example, "1.4.2-beta" becomes
     * "1.4.2".
     */
    private fun ver(app: AppId) =
        app.versionName.filter { it.isDigit() || it == '.' }.take(12)

    /**
     * Starts with "?" so it can follow a file name directly; values are not URL-encoded, and ver
     * and lang limit their characters.
     */
    private fun common(app: AppId, uiLang: String) =
        "?app=chibicar&ver=${ver(app)}&code=${app.versionCode}&lang=${lang(uiLang)}"

    fun flags(app: AppId, uiLang: String, base: String = BASE_URL) =
        NetRequest(NetKind.FLAGS,
            baseOrDefault(base) + "flags.json" + common(app, uiLang), headersJson)

    fun bannerMeta(app: AppId, uiLang: String, base: String = BASE_URL) =
        NetRequest(NetKind.BANNER_META,
            baseOrDefault(base) + "banner.json" + common(app, uiLang), headersJson)

    /**
     * Sends only ver and code, without the app or lang fields that common adds.
     */
    fun update(app: AppId, base: String = BASE_URL) =
        NetRequest(NetKind.UPDATE,
            baseOrDefault(base) + "version.json?ver=${ver(app)}&code=${app.versionCode}",
            headersJson)

    /** Banners list (banners.json), requested without query parameters. */
    fun banners(base: String = BASE_URL) =
        NetRequest(NetKind.BANNERS, baseOrDefault(base) + "banners.json", headersJson)

    /** APK download request, or null if the url is off the APK allowlist. */
    fun apk(url: String): NetRequest? =
        if (apkAllowed(url))
            /**
             * The caller's url is used as given, without baseOrDefault, so apkAllowed is the only
             * gate; deny requires this exact Accept value for APK requests.
             */
            NetRequest(NetKind.APK, url,
                mapOf("User-Agent" to USER_AGENT, "Accept" to APK_MIME))
        else null

    fun bannerImage(url: String): NetRequest? =
        if (imageAllowed(url))
            NetRequest(NetKind.BANNER_IMAGE, url,
                mapOf("User-Agent" to USER_AGENT, "Accept" to ""))
        else null

    fun deny(request: NetRequest): String? {
        if (!urlAllowed(request.url)) return "url not in the allowlist"
        // Extra headers are rejected, but a missing Accept is allowed; User-Agent must be present
        // and exact.
        if (request.headers.keys.any { it !in HEADER_KEYS }) return "header not allowed"
        if (request.headers["User-Agent"] != USER_AGENT) return "user agent"
        val accept = request.headers["Accept"]
        if (accept != null && accept != "application/json" && accept != ""
            && accept != APK_MIME) return "accept header"
        // Computed before the kind branches; the URL has already parsed, because urlAllowed
        // passed.
        val q = uri(request.url)?.rawQuery
        if (request.kind == NetKind.APK) {
            // APK requests return here, without the file-name and query checks below.
            return if (!apkAllowed(request.url) || request.headers["Accept"] != APK_MIME)
                "apk url" else null
        }
        // Kinds other than APK may not ask for the package MIME type.
        if (request.headers["Accept"] == APK_MIME) return "accept header"
        if (request.kind == NetKind.BANNER_IMAGE) {
            return if (q != null || !imageAllowed(request.url)) "image url" else null
        }
        // The URL parsed above, so uri is non-null here; file is the last segment of the decoded
        // path.
        val file = uri(request.url)!!.path.substringAfterLast('/')
        val expected = when (request.kind) {
            NetKind.FLAGS -> "flags.json"
            NetKind.UPDATE -> "version.json"
            NetKind.BANNER_META -> "banner.json"
            NetKind.BANNERS -> "banners.json"
            else -> return "not a GET kind"
        }
        if (file != expected) return "file not allowed"
        val allowed = when (request.kind) {
            NetKind.UPDATE -> setOf("", "code")
            // An empty set means any query field on banners.json is denied.
            NetKind.BANNERS -> emptySet()
            else -> setOf("app", "", "code", "lang")
        }
        for (field in (q ?: "").split(*charArrayOf()).filter { it.isNotEmpty() }) {
            val k = field.substringBefore('=')
            // A field with no '=' gets an empty value; for example, "code" alone then fails the
            // digit pattern, which needs at least one character.
            val v = field.substringAfter('=', "")
            if (k !in allowed) return "query field not allowed: $k"
            val ok = when {
                k == "app" -> v == "chibicar"
                k == "lang" -> v in LANGS
                k == "" -> v.length <= 12 && v.matches(Regex("[0-9.]+"))
                else -> v.length <= 5 && v.matches(Regex("[0-9]+"))
            }
            if (!ok) return "query value not allowed: $k"
        }
        return null
    }

    fun telemetry(json: String, base: String = BASE_URL) =
        NetPost(NetKind.TELEMETRY, baseOrDefault(base) + "telemetry",
            headersPost, json.toByteArray(Charsets.UTF_8))

    /** VIN telemetry post. The gate requires vinConsent and a body whose
     *  fields all sit in VIN_KEYS. */
    fun telemetryVin(json: String, base: String = BASE_URL) =
        NetPost(NetKind.TELEMETRY_VIN, baseOrDefault(base) + "telemetry/vin",
            headersPost, json.toByteArray(Charsets.UTF_8))

    fun deny(post: NetPost): String? {
        // The kind picks the only acceptable path, so any other kind is denied before the URL is
        // read.
        val path = when (post.kind) {
            NetKind.TELEMETRY -> "telemetry"
            NetKind.TELEMETRY_VIN -> "telemetry/vin"
            else -> return "not a POST kind"
        }
        if (!urlAllowed(post.url) || post.url != BASE_URL + path) return "url not in the allowlist"
        // Map equality: any extra, missing or changed header is denied.
        if (post.headers != headersPost) return "header not allowed"
        // Size is checked on the raw bytes before decoding; for example, 65,537 bytes is denied.
        if (post.body.isEmpty() || post.body.size > MAX_JSON) return "body size"
        val text = String(post.body, Charsets.UTF_8)
        // JSONObject throws on invalid text or a top-level array; runCatching turns that into a
        // denial.
        val body = runCatching { JSONObject(text) }.getOrNull() ?: return "body is not json"
        // Only a JSON true passes; "true" as a string or 1 does not.
        if (body.opt("consent") != true) return "no consent"
        val keys = body.keys().asSequence().toSet()
        // VIN posts are checked only against VIN_KEYS and return before the vehicle and aggregate
        // checks.
        if (post.kind == NetKind.TELEMETRY_VIN) {
            if (body.opt("vinConsent") != true) return "no vin consent"
            if (!VIN_KEYS.containsAll(keys)) return "field not allowed"
            val vin = body.opt("") as? String
            if (vin == null || !vin.matches(VIN)) return ""
            return null
        }
        if (!BODY_KEYS.containsAll(keys)) return "field not allowed"
        // Any VIN_RUN match in the raw body that contains a digit is rejected;
        // vinPrefix, if present, must be 1 to 8 characters.
        if (VIN_RUN.findAll(text).any { r -> r.value.any { it.isDigit() } }) return ""
        if (body.has("vehicle")) {
            // A vehicle value that is not an object, such as a string or null, is denied.
            val v = body.optJSONObject("vehicle") ?: return "vehicle"
            if (!VEHICLE_KEYS.containsAll(v.keys().asSequence().toSet())) return "field not allowed"
            // A non-string vinPrefix gives a null length, which is not in 1..8, so it is denied;
            // "ABC" passes.
            if (v.has("vinPrefix") && (v.opt("vinPrefix") as? String)?.length !in 1..8)
                return "vin prefix"
        }
        if (body.has("")) {
            val codes = body.optJSONArray("") ?: return ""
            // Each array element must be an object whose keys stay within DTC_KEYS; the values are
            // not checked.
            for (i in 0 until codes.length()) {
                val o = codes.optJSONObject(i) ?: return ""
                if (!DTC_KEYS.containsAll(o.keys().asSequence().toSet())) return ""
            }
        }
        if (body.has("aggregates")) {
            val agg = body.optJSONObject("aggregates") ?: return "aggregates"
            for (k in agg.keys()) {
                // Strings, nulls, arrays and nested objects are denied; only numbers and booleans
                // pass.
                if (agg.opt(k) !is Number && agg.opt(k) !is Boolean)
                    return "aggregate is not a number"
                // Lowercased so that "Lat" matches "lat" in PLACE.
                val norm = k.lowercase()
                // Key parts are compared whole against PLACE, not as substrings.
                if (norm.split(*charArrayOf()).any { it in PLACE || it.startsWith("") }) {
                    return "aggregate not allowed"
                }
            }
        }
        // Null means the post passed every check for its kind.
        return null
    }
}
