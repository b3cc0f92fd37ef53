/*
 * Persists AppSettings in a private SharedPreferences file: load reads each key with a fallback
 * default and builds the object, and save writes the fields back in one batched edit. Both methods
 * must use the same key names (for example "poll", "fahr" and "feat_<id>"); renaming a key on one
 * side only makes the next load quietly return the default.
 */
package com.weldera.chibicar.ui

import android.content.Context
import android.content.SharedPreferences
import com.weldera.chibicar.dash.DashStyle
import com.weldera.chibicar.dash.DriveBrightness
import com.weldera.chibicar.plugin.Feature
import com.weldera.chibicar.sim.SimScenario
import com.weldera.chibicar.transport.LastAdapter
import com.weldera.chibicar.transport.TransportKind
import com.weldera.chibicar.warn.Thresholds

/** Настройки приложения в SharedPreferences "chibicar". */
class SettingsStore(context: Context) {
    /**
     * The file name is the storage identity, so changing it leaves all previously saved settings
     * behind.
     */
    private val sp = context.getSharedPreferences("chibicar", Context.MODE_PRIVATE)

    fun load(): AppSettings {
        val pref = { k: String, d: Boolean -> sp.getBoolean(k, d) }
        // An empty store loads lang "ru", poll 1000 ms, timeout 1500 ms and theme AUTO. Enums
        // stored by name go through valueOf inside runCatching, so an unknown name falls back to
        // the default instead of throwing. Feature flags are passed only for ids whose key exists.
        return AppSettings(
            lang = sp.getString("lang", "ru") ?: "ru",
            profileId = sp.getString("profile", "generic_obd") ?: "generic_obd",
            pollIntervalMs = sp.getLong("poll", 1000),
            timeoutMs = sp.getLong("timeout", 1500),
            miles = pref("miles", false),
            fahrenheit = pref("fahr", false),
            demoScenario = runCatching { SimScenario.valueOf(sp.getString("demo", "CHEROKEE")!!) }
                .getOrDefault(SimScenario.CHEROKEE),
            theme = runCatching { ThemeMode.valueOf(sp.getString("theme", ThemeMode.AUTO.name)!!) }
                .getOrDefault(ThemeMode.AUTO),
            lockWhenMoving = pref("lock_moving", false),
            autoReconnect = pref("auto_reconnect", true),
            style = DashStyle.byName(sp.getString("dash_style", null)),
            hudMirror = pref("hud_mirror", true),
            driveBrightness = DriveBrightness.decode(sp.getInt("drive_brightness", -1)),
            features = Feature.userChoices(Feature.entries
                .filter { sp.contains("feat_${it.id}") }
                .associate { it.id to pref("feat_${it.id}", it.defaultOn) }),
            thresholds = Thresholds.decode(sp.getString("thresholds", null)),
            lastAdapter = sp.getString("last_addr", null)?.let {
                // A missing last_kind makes !! throw, and an unknown kind makes valueOf throw;
                // either way runCatching turns lastAdapter into null. A missing name becomes "?".
                runCatching { LastAdapter(it, sp.getString("last_name", null) ?: "?",
                    TransportKind.valueOf(sp.getString("last_kind", null)!!)) }.getOrNull()
            },
            consentVersion = sp.getString("consent_version", null),
            vinConsent = pref("vin_consent", false))
    }

    fun save(s: AppSettings) {
        // The two apply { } blocks are Kotlin scope functions on the editor. Only the final
        // Editor.apply() commits the batch, and it writes asynchronously.
        sp.edit().putString("lang", s.lang).putString("profile", s.profileId)
            .putLong("poll", s.pollIntervalMs).putLong("timeout", s.timeoutMs)
            .putBoolean("miles", s.miles).putBoolean("fahr", s.fahrenheit)
            .putString("demo", s.demoScenario.name).putString("theme", s.theme.name)
            .putBoolean("lock_moving", s.lockWhenMoving).putBoolean("auto_reconnect", s.autoReconnect)
            .putString("dash_style", s.style.name)
            .putBoolean("hud_mirror", s.hudMirror)
            .putInt("drive_brightness", DriveBrightness.encode(s.driveBrightness))
            .putString("thresholds", s.thresholds.encode())
            .putString("consent_version", s.consentVersion)
            .putBoolean("vin_consent", s.vinConsent)
            .apply { s.lastAdapter?.let {
                putString("last_addr", it.address).putString("last_name", it.name)
                    .putString("last_kind", it.kind.name)
            } }
            .apply { s.features.forEach { (id, on) -> putBoolean("feat_$id", on) } }
            .apply()
    }
}
