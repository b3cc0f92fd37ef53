/*
 * Builds the settings tab from small row helpers. Every control writes by passing a copy function
 * to vm.update, and the screen shows the result by re-reading the settings flow. Warning limits
 * are typed differently: ThresholdSection keeps the typed Thresholds locally and stores their
 * sane() form, while LimitField converts Fahrenheit input back to Celsius before anything is
 * stored. Feature switches join the user's choices with server flags through FeatureState, which
 * can lock a switch off.
 */
package com.weldera.chibicar.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.weldera.chibicar.plugin.Feature
import com.weldera.chibicar.plugin.FeatureState
import com.weldera.chibicar.warn.Thresholds

/** A labelled switch; [note] shows under the label. */
@Composable
internal fun SwitchRow(label: String, checked: Boolean, enabled: Boolean = true, note: String? = null, onChange: (Boolean) -> Unit) {
    // The whole row is the toggle target, so tapping the label flips the value too.
    Row(Modifier.fillMaxWidth().toggleable(checked, enabled = enabled, role = Role.Switch, onValueChange = onChange), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(label)
            note?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp) }
        }
        // With onCheckedChange null, the Switch only shows the state; the row handles clicks, so a
        // tap is not handled twice.
        Switch(checked = checked, onCheckedChange = null, enabled = enabled)
    }
}

/** Chips for a set of choices; the one equal to [now] shows selected. */
@Composable
private fun <T> Chips(values: List<T>, now: T, label: (T) -> String, onPick: (T) -> Unit) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // A chip is selected by equality, so if the current value is not in the list, no chip is
        // selected.
        values.forEach { v -> FilterChip(selected = v == now, onClick = { onPick(v) }, label = { Text(label(v)) }) }
    }
}

/** A number field for one warning limit; a temperature shows and is typed in the user's °C/°F. */
@Composable
private fun RowScope.LimitField(label: String, v: Double, temp: Boolean, s: AppSettings, key: Int, onSet: (Double) -> Unit) {
    // Fahrenheit applies only to temperature fields; every other limit shows as stored.
    val f = temp && s.fahrenheit
    val shown = if (temp) Units.temp(v, f) else v
    // Keyed on the reset counter and the unit, so a reset or a °C/°F switch re-formats the field;
    // whole numbers show with no decimals and others with one, e.g. 95.0 gives "95" and 14.4 gives
    // "14.4".
    var text by remember(key, f) { mutableStateOf(Units.fmt(shown, if (shown % 1.0 == 0.0) 0 else 1)) }
    // A comma counts as a decimal point, and Fahrenheit input goes back to Celsius, e.g. 212 gives
    // (212 - 32) * 5 / 9 = 100; text that does not parse stores nothing.
    OutlinedTextField(text, { t -> text = t; t.trim().replace(',', '.').toDoubleOrNull()?.let { onSet(if (f) (it - 32) * 5 / 9 else it) } },
        Modifier.weight(1f), label = { Text(label) }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
}

/** Warning limits, folded out on demand: yellow and red per group, 12 V also its high red; stored through sane(). */
@Composable
private fun ThresholdSection(vm: AppViewModel, s: AppSettings, lang: String) {
    // Whether the limits are folded out survives recreation of the screen.
    var open by rememberSaveable { mutableStateOf(false) }
    // The typed values; a badly ordered group is stored as its defaults until it is mended.
    var t by remember { mutableStateOf(s.thresholds) }
    // Bumped on reset; each LimitField keys its text on it, so all fields re-read their values.
    var resets by remember { mutableIntStateOf(0) }
    // The local copy holds the values as typed, so a half-edited group does not jump under the
    // user; only the settings get the sane() form.
    fun put(n: Thresholds) { t = n; vm.update { it.copy(thresholds = n.sane()) } }
    val y = L.t(lang, "th_yellow")
    val r = L.t(lang, "th_red")
    val deg = L.t(lang, if (s.fahrenheit) "set_f" else "set_c")
    Section(L.t(lang, "set_thresholds")) {
        TextButton(onClick = { open = !open }) { Text(L.t(lang, if (open) "hide" else "show")) }
        if (open) {
            // A heading and one row of fields; the row scope lets each LimitField take an equal
            // weight.
            @Composable fun Group(title: String, fields: @Composable RowScope.() -> Unit) {
                Text(title, fontWeight = FontWeight.SemiBold)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), content = fields)
            }
            Group("${L.t(lang, "g_coolant")}, $deg") {
                LimitField(y, t.coolantYellow, true, s, resets) { put(t.copy(coolantYellow = it)) }
                LimitField(r, t.coolantRed, true, s, resets) { put(t.copy(coolantRed = it)) }
            }
            Group("${L.t(lang, "g_volt")}, ${L.t(lang, "u_v")}") {
                LimitField(y, t.voltYellow, false, s, resets) { put(t.copy(voltYellow = it)) }
                LimitField(r, t.voltRed, false, s, resets) { put(t.copy(voltRed = it)) }
                // Only the 12 V group has a third field, its high red limit.
                LimitField(L.t(lang, "lamp_high12"), t.voltHighRed, false, s, resets) { put(t.copy(voltHighRed = it)) }
            }
            Group("${L.t(lang, "g_fuel")}, %") {
                LimitField(y, t.fuelYellow, false, s, resets) { put(t.copy(fuelYellow = it)) }
                LimitField(r, t.fuelRed, false, s, resets) { put(t.copy(fuelRed = it)) }
            }
            Group("${L.t(lang, "g_batt")}, $deg") {
                LimitField(y, t.battYellow, true, s, resets) { put(t.copy(battYellow = it)) }
                LimitField(r, t.battRed, true, s, resets) { put(t.copy(battRed = it)) }
            }
            Group("${L.t(lang, "g_soc")}, %") {
                LimitField(y, t.socYellow, false, s, resets) { put(t.copy(socYellow = it)) }
                LimitField(r, t.socRed, false, s, resets) { put(t.copy(socRed = it)) }
            }
            // Storing the defaults alone would leave the old text in the fields, because each
            // field keeps its own remembered text; bumping resets makes them reload.
            OutlinedButton(onClick = { put(Thresholds()); resets++ }) { Text(L.t(lang, "th_reset")) }
        }
    }
}

/** Settings tab: language, theme, units, polling, connection, features, warning limits, VIN consent and About. */
@Composable
fun SettingsScreen(vm: AppViewModel, lang: String, onBack: () -> Unit) {
    val s by vm.settings.collectAsStateWithLifecycle()
    val flags by vm.graph.flags.collectAsStateWithLifecycle()
    // Joins the user's feature choices with the server's flags; used by the switches below and by
    // About.
    val fs = FeatureState(s.features, flags)
    // Formats a millisecond value through the "ms" text, with the value as n.
    val ms = { v: Long -> L.t(lang, "ms", "n" to v) }
    TabScreen(L.t(lang, "nav_settings"), lang, onBack) {
        Section(L.t(lang, "set_lang")) {
            // Chips carry language codes, and each label is the second part of the matching
            // L.LANGS pair; the lookup always succeeds because the codes come from that same list.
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
            // Only these four intervals are offered; a stored value outside them leaves no chip
            // selected.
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
                // A locked feature's switch is disabled and carries the server-off note; changes
                // go through vm.setFeature, not vm.update.
                SwitchRow(L.t(lang, f.labelKey), fs.on(f), !locked, if (locked) L.t(lang, "f_server_off") else null) { v -> vm.setFeature(f, v) }
            }
        }
        // The limits and VIN consent store into the settings like the rows above; About gets the
        // same FeatureState.
        ThresholdSection(vm, s, lang)
        ConsentSettings(s) { v -> vm.update { it.copy(vinConsent = v) } }
        AboutSection(vm, lang, fs)
    }
}
