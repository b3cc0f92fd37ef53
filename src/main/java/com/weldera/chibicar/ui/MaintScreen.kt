/*
 * Shows and edits the maintenance items of the current car profile, read from the graph's maint
 * flow. Each item's status is worked out on every composition by MaintCalc.status, from the
 * profile's stored odometer, today's date and the shared "soon" limits, and MaintItemCard renders
 * that result. Every change is a function from MaintData to MaintData handed to updateMaint, so
 * the cards, the edit dialog and the limit fields never write the data directly. MaintItemCard and
 * MaintEditDialog take their data and their update function as arguments, so another store of
 * items can use them too.
 */
package com.weldera.chibicar.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.weldera.chibicar.maint.MaintCalc
import com.weldera.chibicar.maint.MaintData
import com.weldera.chibicar.maint.MaintNotifier
import com.weldera.chibicar.maint.MaintResult
import com.weldera.chibicar.maint.MaintStatus
import com.weldera.chibicar.maint.MaintenanceItem
import java.time.LocalDate
import kotlin.math.abs
import kotlin.math.roundToInt

/** A distance in the user's unit, e.g. "12345 km" or "7671 mi". */
internal fun distText(km: Double, s: AppSettings): String =
    Units.fmt(Units.dist(km, s.miles), 0) + " " + L.t(s.lang, if (s.miles) "u_mi" else "u_km")

/** Maintenance tab: the current car's items, its odometer, and the item and mileage editors. */
@Composable
fun MaintScreen(vm: AppViewModel, lang: String, onBack: () -> Unit) {
    val st by vm.session.state.collectAsStateWithLifecycle()
    val s by vm.settings.collectAsStateWithLifecycle()
    val m by vm.graph.maint.collectAsStateWithLifecycle()
    val oddState = vm.graph.oddOdo.collectAsStateWithLifecycle()
    // The item under edit; null means no edit dialog, and a card's Edit sets it to open
    // MaintEditDialog below.
    val editState = remember { mutableStateOf<MaintenanceItem?>(null) }
    // Handed to the odometer section; while true, the odometer dialog at the end of this function
    // is shown.
    val askOdoState = remember { mutableStateOf(false) }
    val profile = vm.profile
    // Null when this profile has no stored reading; statuses are then computed without a distance,
    // and Done records no distance.
    val odo = m.odo[profile.id]
    // Read once per composition and used both for the statuses and for the date that Done records.
    val today = LocalDate.now()
    Column(Modifier.fillMaxSize()) {
        TabHeader(L.t(lang, "nav_maint"), lang, onBack)
        LazyColumn(Modifier.fillMaxSize().padding(horizontal = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item { MaintenanceHeaderItem(lang, profile, editState) }
            item { MaintenanceOdometerSection(odo, s, lang, st, oddState, vm.graph, askOdoState) }
            // How far ahead of due an item counts as soon: distance in the user's unit, and days.
            item {
                Section(L.t(lang, "m_limits")) {
                    // Shown in the user's unit and keyed on s.miles, so switching units re-formats
                    // the text; it is stored as whole km, e.g. 300 typed in miles is stored as
                    // about 483 km.
                    var km by remember(s.miles) { mutableStateOf(Units.fmt(Units.dist(m.limits.soonKm.toDouble(), s.miles), 0)) }
                    // Keyed on nothing, so the field keeps the text as typed; only text that
                    // parses as an integer is written.
                    var days by remember { mutableStateOf(m.limits.soonDays.toString()) }
                    val number = KeyboardOptions(keyboardType = KeyboardType.Number)
                    // Each keystroke that parses is written at once, with no Save step; text that
                    // does not parse, such as an empty field, leaves the stored limit unchanged.
                    OutlinedTextField(km, { t -> km = t; t.toDoubleOrNull()?.let { v -> vm.graph.updateMaint { it.copy(limits = it.limits.copy(soonKm = Units.km(v, s.miles).roundToInt())) } } },
                        label = { Text(L.t(lang, if (s.miles) "u_mi" else "u_km")) }, singleLine = true, keyboardOptions = number)
                    OutlinedTextField(days, { t -> days = t; t.toIntOrNull()?.let { v -> vm.graph.updateMaint { it.copy(limits = it.limits.copy(soonDays = v)) } } },
                        label = { Text(L.t(lang, "m_days", "n" to "").trim()) }, singleLine = true, keyboardOptions = number)
                }
            }
            // Keyed by item id so each card keeps its identity when the list changes; Done
            // replaces the item with i.done for today and the current odometer.
            items(m.of(profile.id), key = { it.id }) { i ->
                MaintItemCard(i, MaintCalc.status(i, odo?.km, today, m.limits), s, lang,
                    onDone = { vm.graph.updateMaint { it.put(i.done(today, odo?.km)) } }) { editState.value = i }
            }
        }
    }
    // Save and Delete go straight to updateMaint, and onClose clears editState so the dialog
    // leaves.
    editState.value?.let { item -> MaintEditDialog(item, s, lang, onClose = { editState.value = null }, vm.graph::updateMaint) }
    if (askOdoState.value) {
        // Remembered inside the if, so the text is dropped when the dialog closes and each opening
        // starts empty.
        var text by remember { mutableStateOf("") }
        // Confirming text that is not a number closes the dialog without changing the odometer.
        AlertDialog(
            onDismissRequest = { askOdoState.value = false },
            title = { Text(L.t(lang, "m_odo_set")) },
            text = { OutlinedTextField(text, { text = it }, label = { Text(L.t(lang, if (s.miles) "u_mi" else "u_km")) }, singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)) },
            confirmButton = {
                TextButton(onClick = {
                    // Entered in the user's unit, stored in km.
                    text.toDoubleOrNull()?.let { vm.graph.setOdometer(Units.km(it, s.miles), "user") }
                    askOdoState.value = false
                }) { Text(L.t(lang, "m_save")) }
            },
            dismissButton = { TextButton(onClick = { askOdoState.value = false }) { Text(L.t(lang, "cancel")) } },
        )
    }
}

/** One item: its title, status and what is left or overdue, with Done and Edit. */
@Composable
internal fun MaintItemCard(i: MaintenanceItem, r: MaintResult, s: AppSettings, lang: String, onDone: () -> Unit, onEdit: () -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(MaintNotifier.title(lang, i), fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            // A positive remainder reads as left, and zero or below as overdue, with the sign
            // dropped: kmLeft = -150 gives the overdue text for 150 km, and kmLeft = 0 already
            // counts as overdue. A null distance or day count is left out.
            val left = listOfNotNull(
                r.kmLeft?.let { L.t(lang, if (it > 0) "m_left" else "m_over", "v" to distText(abs(it), s)) },
                r.daysLeft?.let { L.t(lang, if (it > 0) "m_left" else "m_over", "v" to L.t(lang, "m_days", "n" to abs(it))) },
            )
            // The status name picks the text key, e.g. ms_SOON, and the remainders follow after "
            // · "; the colour is red for overdue, amber for soon and muted otherwise.
            Text((listOf(L.t(lang, "ms_${r.status.name}")) + left).joinToString(" · "),
                color = when (r.status) { MaintStatus.OVERDUE -> C.Red; MaintStatus.SOON -> C.Amber; else -> MaterialTheme.colorScheme.onSurfaceVariant })
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Done and Edit only call back; the caller decides what Done stores.
                OutlinedButton(onClick = onDone) { Text(L.t(lang, "m_done")) }
                TextButton(onClick = onEdit) { Text(L.t(lang, "m_edit")) }
            }
        }
    }
}

/** Edits an item's title (own items), interval, last service and note through [update]; own items can be deleted. */
@Composable
internal fun MaintEditDialog(item: MaintenanceItem, s: AppSettings, lang: String, onClose: () -> Unit, update: ((MaintData) -> MaintData) -> Unit) {
    // Only items of kind "custom" get a title field and a Delete button.
    val custom = item.kind == "custom"
    // Every field is keyed on the item id, so opening another item starts from that item's values,
    // not from the previous text.
    var title by remember(item.id) { mutableStateOf(item.title) }
    // The interval and the last-service distance show in the user's unit with no decimals; a null
    // value shows as an empty field.
    var dist by remember(item.id) { mutableStateOf(item.intervalKm?.let { Units.fmt(Units.dist(it.toDouble(), s.miles), 0) } ?: "") }
    var days by remember(item.id) { mutableStateOf(item.intervalDays?.toString() ?: "") }
    var notes by remember(item.id) { mutableStateOf(item.notes) }
    var lastKm by remember(item.id) { mutableStateOf(item.lastDoneKm?.let { Units.fmt(Units.dist(it, s.miles), 0) } ?: "") }
    // Shown in LocalDate's ISO year-month-day form, which LocalDate.parse reads back on save.
    var lastDate by remember(item.id) { mutableStateOf(item.lastDoneDate?.toString() ?: "") }
    val number = KeyboardOptions(keyboardType = KeyboardType.Number)
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(if (custom) L.t(lang, "m_custom") else MaintNotifier.title(lang, item)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(L.t(lang, "m_interval_hint"), fontSize = 12.sp)
                // For other items, title keeps item.title, so saving leaves their title unchanged.
                if (custom) OutlinedTextField(title, { title = it }, label = { Text(L.t(lang, "m_title")) }, singleLine = true)
                OutlinedTextField(dist, { dist = it }, singleLine = true, keyboardOptions = number,
                    label = { Text(L.t(lang, "m_interval_dist") + ", " + L.t(lang, if (s.miles) "u_mi" else "u_km")) })
                // Like the distance, an empty or non-numeric day count saves as null and removes
                // that interval.
                OutlinedTextField(days, { days = it }, label = { Text(L.t(lang, "m_interval_days")) }, singleLine = true, keyboardOptions = number)
                OutlinedTextField(lastKm, { lastKm = it }, singleLine = true, keyboardOptions = number,
                    label = { Text(L.t(lang, "m_last") + ", " + L.t(lang, if (s.miles) "u_mi" else "u_km")) })
                OutlinedTextField(lastDate, { lastDate = it }, label = { Text(L.t(lang, "m_last_date")) }, singleLine = true)
                OutlinedTextField(notes, { notes = it }, label = { Text(L.t(lang, "m_notes")) })
            }
        },
        confirmButton = {
            TextButton(onClick = {
                val km = dist.toDoubleOrNull()?.let { Units.km(it, s.miles) }?.roundToInt()
                // Empty or unreadable last-service fields clear it, as MaintData.parse reads them.
                val last = lastKm.toDoubleOrNull()?.let { Units.km(it, s.miles) }
                val date = runCatching { LocalDate.parse(lastDate.trim()) }.getOrNull()
                update { it.put(item.copy(title = title, intervalKm = km, intervalDays = days.toIntOrNull(), lastDoneKm = last, lastDoneDate = date, notes = notes)) }
                onClose()
            }) { Text(L.t(lang, "m_save")) }
        },
        dismissButton = {
            FlowRow {
                // Delete removes the item by id and closes without saving any typed changes.
                if (custom) TextButton(onClick = { update { it.remove(item.id) }; onClose() }) { Text(L.t(lang, "m_delete")) }
                TextButton(onClick = onClose) { Text(L.t(lang, "cancel")) }
            }
        },
    )
}
