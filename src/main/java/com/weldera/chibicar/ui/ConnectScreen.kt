/*
 * Compose screens for three tabs, Connect, connection wizard and Car, built on a shared header and
 * scrolling-column layout. Each screen collects the session state and either the connector's
 * search state or the settings as lifecycle-aware Compose state, so any change recomposes it. User
 * actions go back into the view model, its session and its connector. On the Connect tab,
 * searching and connecting pass through a readiness check on the phone, which sends the user to
 * the wizard instead. diagnose combines session, profile, phone, search and whether a last adapter
 * exists into one wizard input, and both the Connect and wizard screens use it.
 */
package com.weldera.chibicar.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.weldera.chibicar.profile.GenericObdProfile
import com.weldera.chibicar.session.ConnState
import com.weldera.chibicar.session.ConnectDiagnosis
import com.weldera.chibicar.session.ConnectWizard
import com.weldera.chibicar.session.SearchState
import com.weldera.chibicar.session.SessionState
import com.weldera.chibicar.session.WizardInput
import com.weldera.chibicar.sim.SimScenario

/** A tab screen: the back header above a scrolling column. */
@Composable
internal fun TabScreen(title: String, lang: String, onBack: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxSize()) {
        TabHeader(title, lang, onBack)
        // Only this inner column scrolls, so the header stays on top. The caller's content runs in
        // this column's scope, with 8.dp between items.
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp), content = content,
        )
    }
}

/** A tab screen's back header in the theme's surface colours. */
@Composable
internal fun TabHeader(title: String, lang: String, onBack: () -> Unit, subtitle: String? = null) =
    BackHeader(
        title, subtitle, MaterialTheme.colorScheme.surface, MaterialTheme.colorScheme.onSurface,
        MaterialTheme.colorScheme.onSurfaceVariant, L.t(lang, "back"), onBack,
    )

/** The wizard's diagnosis of the current connection. */
internal fun diagnose(vm: AppViewModel, st: SessionState, search: SearchState): ConnectDiagnosis =
    ConnectWizard.diagnose(WizardInput.from(st, vm.profile, vm.phone(), search, vm.settings.value.lastAdapter != null))

/** Connect tab: find and connect, the found adapters, the status and the demo scenarios. */
@Composable
fun ConnectScreen(vm: AppViewModel, lang: String, onBack: () -> Unit, onWizard: () -> Unit) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED and
    // resumes when it returns to STARTED.
    val st by vm.session.state.collectAsStateWithLifecycle()
    val search by vm.connector.state.collectAsStateWithLifecycle()
    // rememberSaveable keeps the toggle across configuration changes. It starts false, so other
    // paired devices are hidden at first.
    var showOthers by rememberSaveable { mutableStateOf(false) }
    // A search or connect starts only on a ready phone; otherwise the wizard names the cause.
    fun ready(go: () -> Unit) = if (vm.phone().ready) go() else onWizard()
    TabScreen(L.t(lang, "nav_connect"), lang, onBack) {
        Text(ConnStatus.text(lang, st, search), fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        // Find passes the readiness gate, but Stop calls disconnect directly, so stopping works
        // even when the phone is not ready.
        ConnectButton(st, search, vm.phone(), lang, onFind = { ready { vm.connector.findAndConnect() } }, onStop = { vm.disconnect() })
        // Recomputed on every recomposition from the current st and search, so the link and the
        // wizard screen see the same diagnosis.
        val d = diagnose(vm, st, search)
        if (WizardRule.show(d, st, search)) TextButton(onClick = onWizard) { Text(L.t(lang, "wz_more")) }
        // The list is disabled while busyConnecting. Search-again and picking a candidate both go
        // through the readiness gate.
        FoundSection(
            search, lang, enabled = !search.busyConnecting, showOthers = showOthers,
            onShowOthers = { showOthers = !showOthers }, onAgain = { ready { vm.connector.search() } },
            onPick = { c, kind -> ready { vm.connector.connect(c, kind) } },
        )
        // What the probe learned of the adapter, while connected or probing.
        if (st.conn == ConnState.CONNECTED || st.probing) Section(L.t(lang, "self_test")) {
            // With no adapter record, the section shows only the self-test row below.
            st.adapter?.let { ad ->
                ad.elmVersion?.let { Text(L.t(lang, "adapter_ver") + ": " + it) }
                Text(L.t(lang, "adapter_family") + ": " + ad.family.name)
                Text(L.t(lang, "adapter_class") + ": " + ad.adapterClass.name)
                st.voltage?.let { Text(L.t(lang, "adapter_volt") + ": " + Units.fmt(it, 1) + " " + L.t(lang, "u_v")) }
                st.protocol?.let { Text(L.t(lang, "adapter_proto") + ": " + it) }
                // The failed list appears only when non-empty, joined with ", ".
                if (ad.failed.isNotEmpty()) Text(L.t(lang, "adapter_failed") + ": " + ad.failed.joinToString(", "))
                Text(L.t(lang, if (ad.carAnswered) "adapter_car" else "adapter_car_no"))
                if (ad.missingForProfile.isNotEmpty()) Warning(L.t(lang, "missing_warn", "c" to ad.missingForProfile.joinToString(", ")))
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Disabled while probing, so this button cannot start a second self test over a
                // running one.
                OutlinedButton(onClick = { vm.session.selfTest() }, enabled = !st.probing) { Text(L.t(lang, "run_self_test")) }
                if (st.probing) { Spacer(Modifier.width(8.dp)); CircularProgressIndicator(Modifier.height(20.dp).width(20.dp)) }
            }
        }
        Section(L.t(lang, "demo_title")) {
            Text(L.t(lang, "demo_hint"), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // One button per scenario, in declaration order. The label key is "demo_" plus the
                // entry name, so every new entry needs a matching key.
                SimScenario.entries.forEach { sc ->
                    OutlinedButton(onClick = { vm.connectDemo(sc) }) { Text(L.t(lang, "demo_${sc.name}")) }
                }
            }
        }
    }
}

/** Wizard tab: the diagnosis of the connection with its actions. */
@Composable
fun ConnectWizardScreen(vm: AppViewModel, lang: String, onBack: () -> Unit, onLog: () -> Unit) {
    val st by vm.session.state.collectAsStateWithLifecycle()
    val search by vm.connector.state.collectAsStateWithLifecycle()
    Column(Modifier.fillMaxSize()) {
        TabHeader(L.t(lang, "wz_title"), lang, onBack)
        // Retry here calls findAndConnect without the readiness gate that the Connect tab uses.
        WizardScreen(vm, diagnose(vm, st, search), st, lang, onRetry = { vm.connector.findAndConnect() }, onLog = onLog)
    }
}

/** Car tab: the profile (built-in or OBDb), VIN and car info, and the battery health. */
@Composable
fun CarScreen(vm: AppViewModel, lang: String, onBack: () -> Unit) {
    val st by vm.session.state.collectAsStateWithLifecycle()
    val s by vm.settings.collectAsStateWithLifecycle()
    // Read from s, so a profile pick recomposes this screen (vm.profile is no state).
    val profile = vm.registry.get(s.profileId)
    val connected = st.conn == ConnState.CONNECTED
    TabScreen(L.t(lang, "nav_car"), lang, onBack) {
        Section(L.t(lang, "set_profile")) {
            Text(L.t(lang, "profile_now") + ": " + profile.title.get(lang), fontWeight = FontWeight.SemiBold)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // One chip per registry profile. Picking one copies the settings with the new id,
                // and the chip whose id equals s.profileId is selected.
                vm.registry.all().forEach { p ->
                    FilterChip(
                        selected = p.id == s.profileId,
                        onClick = { vm.update { it.copy(profileId = p.id) } },
                        label = { Text(p.title.get(lang)) },
                    )
                }
            }
            // A null id from the picker falls back to the generic OBD profile, so profileId is
            // never null.
            CarPickerSection(vm.registry.obdb, s.profileId, lang) { id ->
                vm.update { it.copy(profileId = id ?: GenericObdProfile.id) }
            }
            // What the picked profile can do (unverified ones badged), its limitations and bus.
            Text(L.t(lang, "car_caps"), fontWeight = FontWeight.SemiBold)
            profile.capabilities.forEach { c ->
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(L.t(lang, c.key))
                    // Only capabilities with verified false get the badge.
                    if (!c.verified) Badge(L.t(lang, "unverified"))
                }
                c.note?.let { Text(it.get(lang), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp) }
            }
            // The heading appears only when there are notes to follow it.
            if (profile.notes.isNotEmpty()) Text(L.t(lang, "car_notes"), fontWeight = FontWeight.SemiBold)
            profile.notes.forEach { Text(it.get(lang), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp) }
            Text(L.t(lang, "car_bus") + ": " + profile.bus.description)
        }
        Section(L.t(lang, "car_vin")) {
            val vin = st.vin
            // Without a VIN, only the "none" text shows. The odometer line and read button below
            // appear either way.
            if (vin == null) Text(L.t(lang, "car_vin_none")) else {
                Text(vin.vin, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                // A failed check digit adds a warning but still shows the VIN and what was decoded
                // from it.
                if (!vin.checkDigitOk) Warning(L.t(lang, "car_vin_check"))
                vin.make?.let { Text(L.t(lang, "car_make") + ": " + it) }
                vin.modelYear?.let { Text(L.t(lang, "car_year") + ": " + it) }
                // The profile the VIN points at, offered until it is the current one.
                val sug = vin.suggestedProfile
                // has is checked before get, so a suggestion id missing from the registry is never
                // looked up. Once accepted, sug equals s.profileId and the offer disappears.
                if (sug != null && sug != s.profileId && vm.registry.has(sug)) {
                    Text(L.t(lang, "car_suggest", "p" to vm.registry.get(sug).title.get(lang)))
                    Button(onClick = { vm.acceptSuggestedProfile(sug) }) { Text(L.t(lang, "use")) }
                }
            }
            // The first matching branch wins. A known odometer is shown even if odoSupported is
            // false. odoSupported null counts as unknown, not as unsupported.
            Text(L.t(lang, "car_odo") + ": " + when {
                // The null check on the line above makes the !! here non-null.
                st.odometerKm != null -> distText(st.odometerKm!!, s)
                st.odoSupported == false -> L.t(lang, "car_odo_na")
                else -> L.t(lang, "car_odo_unknown")
            })
            // When not connected, the warning shows and the read button is disabled.
            if (!connected) Warning(L.t(lang, "need_connection"))
            OutlinedButton(onClick = { vm.session.readCarInfo() }, enabled = connected) { Text(L.t(lang, "car_read")) }
        }
        // SohCard gets the picked profile and a refresh action that calls the session's
        // refreshExtra.
        SohCard(st, profile, lang) { vm.session.refreshExtra() }
    }
}
