/*
 * Gives the UI access to the app-scoped graph and turns UI actions into settings changes and
 * session calls. The settings flow, registry, session, profile and connector all come from that
 * graph. Every settings change goes through update, which hands a transform of the current
 * settings to the graph. A demo connection runs in a fixed order: cancel any pending adapter
 * attempt, store the scenario and its matching profile, connect the session to a simulator, then
 * start the foreground OBD service. phone() gathers Bluetooth and location state into one PhoneEnv
 * each time it is called.
 */
package com.weldera.chibicar.ui

import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import androidx.lifecycle.AndroidViewModel
import com.weldera.chibicar.AppGraph
import com.weldera.chibicar.ChibiCarApp
import com.weldera.chibicar.plugin.Feature
import com.weldera.chibicar.profile.CherokeeKlProfile
import com.weldera.chibicar.profile.LeafAze0Profile
import com.weldera.chibicar.profile.ProfileRegistry
import com.weldera.chibicar.profile.VehicleProfile
import com.weldera.chibicar.service.ObdService
import com.weldera.chibicar.session.AdapterConnector
import com.weldera.chibicar.session.ObdSession
import com.weldera.chibicar.session.PhoneEnv
import com.weldera.chibicar.sim.SimElm
import com.weldera.chibicar.sim.SimScenario
import com.weldera.chibicar.sim.SimTransport
import com.weldera.chibicar.telemetry.Consent
import kotlinx.coroutines.flow.StateFlow

/**
 * Application state holder. The app-scoped [AppGraph] owns the session;
 * this ViewModel exposes it to the UI, together with the adapter connector
 * and phone-environment gathering.
 */
class AppViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * The graph is fetched once per ViewModel. The getters below read the graph again on every
     * access, so they follow whatever object the graph currently holds.
     */
    val graph: AppGraph = ChibiCarApp.graph(app)
    val settings: StateFlow<AppSettings> = graph.settings
    val registry: ProfileRegistry get() = graph.registry
    val session: ObdSession get() = graph.session
    val profile: VehicleProfile get() = graph.profile
    val connector: AdapterConnector get() = graph.connector

    /** Phone-environment snapshot (Bluetooth and location state). */
    fun phone(): PhoneEnv {
        val ctx: Context = getApplication()
        val adapter = graph.btAdapter
        // Below Android 12 (API 31), Bluetooth scanning depends on location being allowed and
        // enabled, so location state only matters on those versions.
        val needsLocation = Build.VERSION.SDK_INT <
            Build.VERSION_CODES.S
        // Failures count as "no". If isEnabled throws, bluetoothOn is false. locationOff is true
        // only when a LocationManager exists and reports location disabled. If btPermissions()
        // returns an empty list, all() gives true.
        return PhoneEnv(
            bluetoothPresent = adapter != null,
            bluetoothOn = runCatching { adapter?.isEnabled == true }.getOrDefault(false),
            permissions = btPermissions().all {
                ContextCompat.checkSelfPermission(ctx, it) ==
                    PackageManager.PERMISSION_GRANTED
            },
            legacyLocation = needsLocation,
            locationOff = needsLocation && runCatching {
                (ctx.getSystemService(Context.LOCATION_SERVICE) as? LocationManager)
                    ?.let { lm ->
                        !LocationManagerCompat.isLocationEnabled(lm)
                    }
            }.getOrNull() == true,
        )
    }

    /**
     * The transform receives the current settings and returns the replacement.
     */
    fun update(f: (AppSettings) -> AppSettings) {
        graph.updateSettings(f)
    }

    // --- demo / connection ------------------------------------------------
    /** Map a demo scenario to the vehicle profile the app suggests for it. */
    private fun scenarioProfile(sc: SimScenario): String = when (sc) {
        // Each Cherokee-based scenario maps to the Cherokee profile, and any other scenario keeps
        // the stored profileId.
        SimScenario.LEAF -> LeafAze0Profile.id
        SimScenario.CHEROKEE, SimScenario.MISFIRE, SimScenario.HOT,
        SimScenario.PARKED -> CherokeeKlProfile.id
        else -> settings.value.profileId
    }

    /** Connect the built-in simulator. */
    fun connectDemo(sc: SimScenario) {
        // Cancel any connection attempt in flight.
        connector.cancel()
        // Stores the profile id and the scenario in a single copy before the session connects.
        update { it.copy(profileId = scenarioProfile(sc), demoScenario = sc) }
        session.connect(
            t = SimTransport(SimElm(sc), latencyMs = 20,
                demoLabel = "DEMO ${sc.name.lowercase()}"),
            p = profile,
            demo = true,
        )
        // The service starts only after the connect call has been issued.
        ObdService.start(getApplication())
    }

    fun disconnect() {
        // The pending adapter attempt is cancelled first, so it cannot reconnect after the session
        // is torn down.
        connector.cancel()
        session.disconnect()
    }

    // --- consent / profile / feature actions ------------------------------
    fun acceptConsent(vin: Boolean) = update {
        // AppSettings.consent is derived from these two fields.
        it.copy(consentVersion = Consent.CURRENT,
            vinConsent = vin)
    }

    fun acceptSuggestedProfile(id: String) = update { it.copy(profileId = id) }

    /** Enable or disable a user-switchable feature. */
    fun setFeature(f: Feature, on: Boolean) {
        // Features that cannot be switched by the user are ignored without writing settings.
        if (!f.userSwitch) return
        // Adding a pair replaces any existing entry for that id, e.g. {"x"=false} + ("x" to true)
        // gives {"x"=true}.
        update { it.copy(features = it.features + (f.id to on)) }
    }
}
