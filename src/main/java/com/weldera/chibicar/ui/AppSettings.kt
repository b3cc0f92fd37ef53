package com.weldera.chibicar.ui

import com.weldera.chibicar.dash.DashStyle
import com.weldera.chibicar.sim.SimScenario
import com.weldera.chibicar.telemetry.Consent
import com.weldera.chibicar.transport.LastAdapter
import com.weldera.chibicar.warn.Thresholds

/** Application settings. */
data class AppSettings(
    val lang: String = "ru",
    val profileId: String = "generic_obd",
    val pollIntervalMs: Long = 1000,
    val timeoutMs: Long = 1500,
    val miles: Boolean = false,
    val fahrenheit: Boolean = false,
    val demoScenario: SimScenario = SimScenario.CHEROKEE,
    val theme: ThemeMode = ThemeMode.AUTO,
    val lockWhenMoving: Boolean = false,
    val autoReconnect: Boolean = true,
    val style: DashStyle = DashStyle.DEFAULT,
    val hudMirror: Boolean = true,
    /** In-drive brightness override; null when unset. */
    val driveBrightness: Int? = null,
    /** Owner toggles for user-switchable features (feature id → on). */
    val features: Map<String, Boolean> = emptyMap(),
    /** Owner-set bands/thresholds. */
    val thresholds: Thresholds = Thresholds(),
    /** Last used adapter. */
    val lastAdapter: LastAdapter? = null,
    /** Accepted consent notice version/flags (see [Consent]). */
    val consentVersion: String? = null,
    val vinConsent: Boolean = false,
) {
    /**
     * Computed on every read from consentVersion and vinConsent, never stored, so any copy() that
     * changes either field changes the derived consent too.
     */
    val consent: Consent get() = Consent.of(consentVersion, vinConsent)
}
