/*
 * Shows the currently chosen vehicle profile and opens a dialog for choosing another one from the
 * repository's catalog. The section itself keeps only whether the dialog is open. The dialog keeps
 * its own make, selected entry and search query, and steps from a list of makes to that make's
 * models to year buttons; a search jumps straight to matching entries. Each pick reaches the
 * caller's onPick as a profile id string starting with ObdbProfile.ID_PREFIX, or as null to clear
 * the choice, and choosing an id also closes the dialog.
 */
package com.weldera.chibicar.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.weldera.chibicar.profile.ObdbProfile
import com.weldera.chibicar.profile.ObdbRepository

/** Simple picker: make from the catalog -> model -> year -> pick the profile. Nav-list. */
@Composable
fun CarPickerSection(
    repository: ObdbRepository?, profileId: String, lang: String, onPick: (String?) -> Unit,
) {
    // With no repository the whole section renders nothing, so there is neither a picker nor a
    // reset button.
    if (repository == null) return
    // rememberSaveable keeps the dialog open across configuration changes and process recreation.
    var open by rememberSaveable { mutableStateOf(false) }
    // Keyed on profileId, so the lookup reruns only when the selected id changes; a null result
    // hides both the current-profile line and the reset button.
    val current = remember(profileId) { repository.profileFor(profileId) }
    Column(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        Text(L.t(lang, "pick_title"), fontWeight = FontWeight.SemiBold)
        // Any failure while reading the catalog shows a count of 0 instead of failing the
        // composition.
        val total = try { repository.catalog.entries.size } catch (e: Throwable) { 0 }
        Text(L.t(lang, "obdb_pick_hint", "n" to total), fontSize = 12.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant)
        if (current != null) Text(L.t(lang, "pick_current", "p" to current.title.get(lang)), modifier = Modifier.padding(top = 4.dp))
        Row(Modifier.padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = { open = true }) { Text(L.t(lang, "pick_open")) }
            // Passing null tells the caller to clear the selected profile.
            if (current != null) TextButton(onClick = { onPick(null) }) { Text(L.t(lang, "pick_reset")) }
        }
    }
    // The wrapped onPick closes the dialog before forwarding the id, so both a pick and a
    // dismissal set open back to false.
    if (open) CarPickerDialog(repository, lang, onDismiss = { open = false }, onPick = { id -> open = false; onPick(id) })
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun CarPickerDialog(repository: ObdbRepository, lang: String, onDismiss: () -> Unit, onPick: (String) -> Unit) {
    val catalog = repository.catalog
    // The saved states decide the step: a resolved entry means the year step, otherwise a set make
    // means the model step, otherwise the make step.
    var make by rememberSaveable { mutableStateOf<String?>(null) }
    var repoName by rememberSaveable { mutableStateOf<String?>(null) }      // repoName = the selected entry
    var query by rememberSaveable { mutableStateOf("") }
    // If the saved repo name is not found in the catalog, entry is null and the dialog falls back
    // to the model or make step.
    val entry = repoName?.let { catalog.find(it) }

    // Back goes up one level. From the year step it clears only repoName, so the same make's
    // models return. Otherwise it clears make. The query is never cleared, so an active search
    // stays in place.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text(L.t(lang, "pick_close")) } },
        dismissButton = {
            TextButton(onClick = {
                if (entry != null) { repoName = null } else { make = null }
            }) { Text(L.t(lang, "pick_back")) }
        },
        title = { Text(L.t(lang, when {
            entry != null -> "pick_year"
            make != null -> "pick_model"
            else -> "pick_make"
        })) },
        text = {
            Column {
                if (entry != null) {
                    Text("${entry.make} ${entry.model}", fontWeight = FontWeight.SemiBold)
                    Text(
                        L.t(lang, "pick_count", "c" to entry.commands, "s" to entry.signals),
                        fontSize = 12.sp,
                    )
                    FlowRow(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Each model year forwards the profile id obdb:<repo>@<year>.
                        entry.years().forEach { yr ->
                            Button(onClick = { onPick(ObdbProfile.ID_PREFIX + entry.repo + "@" + yr) }) { Text("$yr") }
                        }
                        // This id has no "@year" suffix, so it covers the entry's repo without
                        // naming a year.
                        OutlinedButton(onClick = { onPick(ObdbProfile.ID_PREFIX + entry.repo) }) { Text(L.t(lang, "pick_any_year")) }
                    }
                } else {
                    OutlinedTextField(
                        value = query, onValueChange = { query = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(L.t(lang, "pick_search")) },
                        singleLine = true,
                    )
                    // Each row pairs its label with the state change a tap applies. A non-blank
                    // query takes priority over the make and model lists, so tapping a search
                    // result goes straight to the year step even when no make was chosen.
                    val items: List<Pair<String, () -> Unit>> = when {
                        query.isNotBlank() -> catalog.search(query).map { e ->
                            "${e.make} ${e.model}" to { repoName = e.repo }
                        }
                        // Each make label carries its model count, taken from catalog.models for
                        // that make.
                        make == null -> catalog.makes().map { mk ->
                            mk + "  (${catalog.models(mk).size})" to { make = mk }
                        }
                        else -> catalog.models(make!!).map { e ->
                            e.model to { repoName = e.repo }
                        }
                    }
                    // The fixed 320.dp height gives the lazy list a bounded size inside the
                    // dialog's column.
                    LazyColumn(Modifier.fillMaxWidth().height(320.dp)) {
                        items(items) { (title, action) ->
                            ListItem(
                                headlineContent = { Text(title) },
                                modifier = Modifier.clickable { action() },
                            )
                        }
                    }
                    Text(L.t(lang, "pick_license"), fontSize = 11.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        },
    )
}
