package com.weldera.chibicar.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.weldera.chibicar.plugin.Feature
import com.weldera.chibicar.plugin.FeatureState

/** A labelled switch; [note] shows under the label. */
@Composable
internal fun SwitchRow(label: String, checked: Boolean, enabled: Boolean = true, note: String? = null, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().toggleable(checked, enabled = enabled, role = Role.Switch, onValueChange = onChange), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(label)
            note?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp) }
        }
        Switch(checked = checked, onCheckedChange = null, enabled = enabled)
    }
}

/** Chips for a set of choices; the one equal to [now] shows selected. */
@Composable
private fun <T> Chips(values: List<T>, now: T, label: (T) -> String, onPick: (T) -> Unit) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        values.forEach { v -> FilterChip(selected = v == now, onClick = { onPick(v) }, label = { Text(label(v)) }) }
    }
}

/** Settings tab: language, theme, units, polling, connection, features, VIN consent and About. */
@Composable
fun SettingsScreen(vm: AppViewModel, lang: String, onBack: () -> Unit) {
    val s by vm.settings.collectAsStateWithLifecycle()
    val flags by vm.graph.flags.collectAsStateWithLifecycle()
    val fs = FeatureState(s.features, flags)
    val ms = { v: Long -> L.t(lang, "ms", "n" to v) }
    TabScreen(L.t(lang, "nav_settings"), lang, onBack) {
        Section(L.t(lang, "set_lang")) {
            Chips(L.LANGS.map { it.first }, s.lang, { c -> L.LANGS.first { it.first == c }.second }) { c -> vm.update { it.copy(lang = c) } }
        }
        Section(L.t(lang, "set_theme")) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) { with(ThemeChipsContent(s, vm, lang)) { ThemeChips() } }
        }
        Section(L.t(lang, "set_units")) {
            Chips(listOf(false, true), s.miles, { L.t(lang, if (it) "set_mi" else "set_km") }) { v -> vm.update { it.copy(miles = v) } }
            Chips(listOf(false, true), s.fahrenheit, { L.t(lang, if (it) "set_f" else "set_c") }) { v -> vm.update { it.copy(fahrenheit = v) } }
        }
        Section(L.t(lang, "set_poll")) {
            Chips(listOf(250L, 500L, 1000L, 2000L), s.pollIntervalMs, ms) { v -> vm.update { it.copy(pollIntervalMs = v) } }
            Text(L.t(lang, "set_timeout"))
            Chips(listOf(1000L, 1500L, 3000L, 5000L), s.timeoutMs, ms) { v -> vm.update { it.copy(timeoutMs = v) } }
            SwitchRow(L.t(lang, "set_reconnect"), s.autoReconnect) { v -> vm.update { it.copy(autoReconnect = v) } }
            SwitchRow(L.t(lang, "set_lock"), s.lockWhenMoving) { v -> vm.update { it.copy(lockWhenMoving = v) } }
        }
        Section(L.t(lang, "set_features")) {
            // A feature the server switched off shows off and cannot be switched on.
            Feature.SWITCHES.forEach { f ->
                val locked = fs.lockedOff(f)
                SwitchRow(L.t(lang, f.labelKey), fs.on(f), !locked, if (locked) L.t(lang, "f_server_off") else null) { v -> vm.setFeature(f, v) }
            }
        }
        ConsentSettings(s) { v -> vm.update { it.copy(vinConsent = v) } }
        AboutSection(vm, lang, fs)
    }
}
