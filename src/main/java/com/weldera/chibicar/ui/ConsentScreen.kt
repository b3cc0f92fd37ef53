/*
 * Two composables collect the VIN consent: a first-run gate and a settings section. ConsentScreen
 * keeps the optional switch and a locked flag in saveable state and reports a result only through
 * onAccept, passing the optional choice. Language chips call onLang, and the text changes only
 * when the caller passes a new lang back in. ConsentSettings holds no state of its own: it shows
 * s.vinConsent and forwards each toggle to onVin. All visible text is looked up with L.t by key
 * for the current lang.
 */
package com.weldera.chibicar.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** First-run consent gate. The user must either agree or decline; declining switches the title to the
 *  locked notice and hides the decline button. */
@Composable
fun ConsentScreen(lang: String, dark: Boolean, onLang: (String) -> Unit, onAccept: (Boolean) -> Unit) {
    // Starts off, so pressing accept without touching the switch passes false to onAccept;
    // rememberSaveable keeps the choice across activity recreation such as rotation.
    var optional by rememberSaveable { mutableStateOf(false) }
    // Once set by decline, nothing on this screen clears it. It only swaps the title key and hides
    // the decline button; accept stays available.
    var locked by rememberSaveable { mutableStateOf(false) }
    val c = MaterialTheme.colorScheme
    LightBars(!dark)
    Box(
        modifier = Modifier.fillMaxSize().background(c.background).windowInsetsPadding(WindowInsets.safeDrawing),
        contentAlignment = Alignment.TopCenter,
    ) {
        // widthIn before fillMaxWidth caps the column at 640dp on wide screens. Padding comes
        // after verticalScroll, so the padding scrolls along with the content.
        Column(
            modifier = Modifier
                .widthIn(max = 640.dp)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // One chip per entry of L.LANGS, marked selected when its code equals lang. For
                // example, tapping a chip calls onLang(code), but the highlight moves only after
                // the caller recomposes this screen with that code.
                for ((code, label) in L.LANGS) {
                    val sel = lang == code
                    FilterChip(
                        selected = sel,
                        onClick = { onLang(code) },
                        label = { Text(label) },
                    )
                }
            }
            // The key depends on locked: "consent_title" at first, "consent_locked" after decline.
            Text(
                L.t(lang, if (locked) "consent_locked" else "consent_title"),
                color = c.onBackground,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 30.sp,
            )
            // One Text per paragraph of the consent body.
            ConsentText.BODY.forEach { key ->
                Text(
                    L.t(lang, key),
                    color = c.onBackground, fontSize = 16.sp, lineHeight = 22.sp,
                )
            }
            // Optional consent, off by default; its value is passed to onAccept.
            Section(L.t(lang, "consent_optional")) {
                // The whole row is the toggle target, at least 48dp high, with the Switch role.
                // The Switch below has a null onCheckedChange, so taps go only to the row and
                // accessibility services treat the row as one switch.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp)
                        .toggleable(optional, role = Role.Switch, onValueChange = { optional = it }),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(L.t(lang, "consent_vin"), modifier = Modifier.weight(1f), color = c.onBackground)
                    Spacer(Modifier.width(8.dp))
                    Switch(checked = optional, onCheckedChange = null)
                }
                Text(
                    L.t(lang, "consent_vin_hint"),
                    color = c.onSurfaceVariant,
                    fontSize = 12.sp,
                )
            }
            // Accept passes the optional consent; decline locks the screen.
            Button(onClick = { onAccept(optional) }, modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp)) {
                Text(L.t(lang, "consent_accept"), fontSize = 18.sp)
            }
            // Decline calls no callback; it only sets locked, which removes this button and
            // changes the title, so the user can still leave the gate only by accepting.
            if (!locked) {
                OutlinedButton(onClick = { locked = true }, modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp)) {
                    Text(L.t(lang, "consent_decline"))
                }
            }
        }
    }
}

/**
 * Settings section with the consent notice and a switch so the user can grant or revoke the VIN consent
 * at any time, not only at the first-run gate.
 */
@Composable
fun ConsentSettings(s: AppSettings, onVin: (Boolean) -> Unit) {
    // The language comes from the settings object rather than a separate parameter.
    val lang = s.lang
    Section(L.t(lang, "consent_set")) {
        Text(L.t(lang, "consent_data"))
        Text(
            L.t(lang, "consent_set_note"),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
        )
        // The value comes from s.vinConsent and changes go straight to onVin, so the switch stays
        // where it was until the caller updates s and recomposes; if onVin ignores the value, the
        // switch does not move.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .toggleable(s.vinConsent, role = Role.Switch, onValueChange = onVin),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(L.t(lang, "consent_vin"), modifier = Modifier.weight(1f))
            Spacer(Modifier.width(8.dp))
            Switch(checked = s.vinConsent, onCheckedChange = null)
        }
        Text(
            L.t(lang, "consent_vin_hint"),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
        )
        // Extra note shown under the hint on the settings screen only; the first-run gate does not
        // show it.
        Text(
            L.t(lang, "consent_vin_off"),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
        )
    }
}
