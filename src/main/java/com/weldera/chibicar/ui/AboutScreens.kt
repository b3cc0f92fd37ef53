/*
 * Builds the About part of the settings screen in Compose: version lines, an update-check block
 * shown only when that feature is on, OBDb links and a licences dialog. Network and update state
 * come from flows on vm.graph, collected with lifecycle awareness, and the buttons call back into
 * graph to refresh, install or dismiss. Catalogue links go through openFixed. Licence texts are
 * read from app assets only while an entry is expanded.
 */
package com.weldera.chibicar.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.weldera.chibicar.AppGraph
import com.weldera.chibicar.BuildConfig
import com.weldera.chibicar.net.AppUpdate
import com.weldera.chibicar.plugin.Feature
import com.weldera.chibicar.plugin.FeatureState
import com.weldera.chibicar.update.UpdState

/**
 * Returns silently for any URL that Licenses.linkAllowed rejects. runCatching swallows a throwing
 * startActivity, such as when no app handles the link, instead of crashing. NEW_TASK lets a
 * non-Activity context start the activity.
 */
internal fun openFixed(c: Context, url: String) {
    if (!Licenses.linkAllowed(url)) return
    runCatching {
        c.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}

@Composable
fun AboutSection(vm: AppViewModel, lang: String, fs: FeatureState) {
    val ctx = LocalContext.current
    val net by vm.graph.net.collectAsStateWithLifecycle()
    val upd by vm.graph.update.collectAsStateWithLifecycle()
    // rememberSaveable keeps the dialog open across configuration changes.
    var licenses by rememberSaveable { mutableStateOf(false) }
    Section(L.t(lang, "about_title")) {
        Text(L.t(lang, "about_version", "v" to BuildConfig.VERSION_NAME, "c" to BuildConfig.VERSION_CODE), fontWeight = FontWeight.SemiBold)
        Text(L.t(lang, "set_about", "v" to BuildConfig.VERSION_NAME), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
        // Update check UI only when that feature is on.
        if (fs.on(Feature.UPDATE_CHECK)) {
            Text(L.t(lang, "upd_note"), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                // Disabled while BUSY, so repeated taps cannot start another refresh mid-request.
                OutlinedButton(onClick = { vm.graph.refreshServer(force = true) }, enabled = net != AppGraph.NetUi.BUSY) { RefreshButtonContent(lang) }
                Spacer(Modifier.width(10.dp))
                when (net) {
                    AppGraph.NetUi.BUSY -> CircularProgressIndicator(modifier = Modifier.height(20.dp).width(20.dp))
                    // On OK, the "latest" text appears only when no update is known. Otherwise the
                    // update title below takes its place.
                    AppGraph.NetUi.OK -> if (upd == null) Text(L.t(lang, "about_latest"))
                    AppGraph.NetUi.OFFLINE -> Text(L.t(lang, "net_offline"))
                    // IDLE shows nothing beside the button.
                    AppGraph.NetUi.IDLE -> Unit
                }
            }
            upd?.let { u ->
                Text(L.t(lang, "upd_title", "v" to u.versionName), fontWeight = FontWeight.SemiBold)
                UpdateActions(vm, lang, u)
            }
        }

        Text(L.t(lang, "about_obdb_title"), fontWeight = FontWeight.SemiBold)
        Text(L.t(lang, "about_obdb"), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) { AboutLinks(ctx, lang) }

        Button(onClick = { licenses = true }) { LicensesButtonContent(lang) }
    }
    // The dismiss callback clears the flag, which removes the dialog from composition.
    if (licenses) LicensesDialog(lang) { licenses = false }
}

@Composable
fun LicensesDialog(lang: String, onDismiss: () -> Unit) {
    // The height cap together with verticalScroll keeps a long catalogue scrollable inside the
    // dialog.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { CloseButtonContent(lang) } },
        title = { Text(L.t(lang, "lic_title")) },
        text = {
            Column(
                Modifier.heightIn(max = 460.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text(L.t(lang, "lic_intro"), fontSize = 12.sp)
                for (e in Licenses.ENTRIES) LicenseItem(e, lang)
            }
        },
    )
}

@Composable
private fun LicenseItem(e: LicenseEntry, lang: String) {
    val ctx = LocalContext.current
    // Keyed by e.id, so each entry keeps its own expanded flag, which also survives recreation.
    var expanded by rememberSaveable(e.id) { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.Start) {
        Text(e.name, fontWeight = FontWeight.SemiBold)
        Text(e.copyright, fontSize = 12.sp)
        Text(e.license, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) { LicenseLinks(ctx, e, lang, expanded) { expanded = it } }
        if (expanded) {
            // This block leaves composition when the entry collapses, so re-expanding reads the
            // assets again.
            val text = remember(e.id) {
                // Each asset is read and trimmed, and the results are joined with a dashed
                // separator. A failed read yields an empty string instead of failing the whole
                // entry. For example, with two assets where the second is missing, the result is
                // the first text, the separator, then nothing.
                e.assets.joinToString("\n\n----------------------------------------\n\n") { runCatching { ctx.assets.open(it).bufferedReader().use { r -> r.readText() }.trim() }.getOrDefault("") }
            }
            SelectionContainer {
                Text(text, fontSize = 10.sp, fontFamily = FontFamily.Monospace, lineHeight = 13.sp)
            }
        }
    }
}

@Composable
private fun RefreshButtonContent(lang: String) { Text(L.t(lang, "about_check")) }

@Composable
private fun LicensesButtonContent(lang: String) { Text(L.t(lang, "lic_open")) }

@Composable
private fun CloseButtonContent(lang: String) { Text(L.t(lang, "lic_close")) }

/** The OBDb project and licence links, taken from the licence catalogue. */
@Composable
private fun AboutLinks(c: Context, lang: String) {
    // first throws if the catalogue has no entry with id "obdb", so that entry must exist.
    val obdb = Licenses.ENTRIES.first { it.id == "obdb" }
    TextButton(onClick = { openFixed(c, obdb.projectUrl) }) { Text(L.t(lang, "about_obdb_site")) }
    TextButton(onClick = { openFixed(c, obdb.licenseUrl) }) { Text(L.t(lang, "about_obdb_lic")) }
}

@Composable
private fun LicenseLinks(c: Context, e: LicenseEntry, lang: String, expanded: Boolean, onExpand: (Boolean) -> Unit) {
    TextButton(onClick = { openFixed(c, e.projectUrl) }) { Text(L.t(lang, "lic_project")) }
    TextButton(onClick = { openFixed(c, e.licenseUrl) }) { Text(L.t(lang, "lic_license")) }
    // Toggles the expanded flag held by LicenseItem. The label switches between show and hide.
    TextButton(onClick = { onExpand(!expanded) }) { Text(L.t(lang, if (expanded) "lic_hide" else "lic_text")) }
}

/** The update block: notes, the install state, install or open the page, and dismiss. */
@Composable
private fun UpdateActions(vm: AppViewModel, lang: String, u: AppUpdate) {
    val ctx = LocalContext.current
    val state by vm.graph.updState.collectAsStateWithLifecycle()
    // Notes appear only when the text for this language is not blank.
    u.notesFor(lang).takeIf { it.isNotBlank() }?.let { Text(it, fontSize = 12.sp) }
    // The label key is built from the enum name. For example, DOWNLOADING looks up
    // "upd_st_DOWNLOADING", so every non-IDLE state needs a matching string.
    if (state != UpdState.IDLE) Text(L.t(lang, "upd_st_${state.name}"), fontSize = 12.sp)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        if (u.installable) {
            // Disabled during DOWNLOADING, so an install cannot be started twice at once.
            Button(onClick = { vm.graph.installUpdate() }, enabled = state != UpdState.DOWNLOADING) { Text(L.t(lang, "upd_install")) }
        } else {
            // Updates that cannot be installed in the app open their page instead. A throwing
            // startActivity is ignored.
            OutlinedButton(onClick = {
                runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(u.url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            }) { Text(L.t(lang, "upd_open")) }
        }
        // Dismissal is left to graph. This block shows only while the update flow is non-null.
        TextButton(onClick = { vm.graph.dismissUpdate() }) { Text(L.t(lang, "hide")) }
    }
}
