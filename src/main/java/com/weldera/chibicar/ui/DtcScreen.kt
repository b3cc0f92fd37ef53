/*
 * Shows diagnostic trouble codes and lets the user clear them. DtcScreen collects the session
 * state, the settings and the DTC base, then fills a LazyColumn with a status item, a card for the
 * most urgent code, a legend, a read or no-codes message, the sorted code rows and the freeze
 * frame. Clearing goes through a confirmation dialog, opened via askState and enabled only when
 * ClearDialogRule.canOpen allows it. DtcRow looks up each code in the base, gets its severity and
 * note from DtcUrgency, and keeps its expanded state per code, ECU and kind.
 */
package com.weldera.chibicar.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.weldera.chibicar.obd.Dtc
import com.weldera.chibicar.obd.DtcBase
import com.weldera.chibicar.obd.DtcSeverity
import com.weldera.chibicar.obd.DtcUrgency
import com.weldera.chibicar.obd.FreezeFrames
import com.weldera.chibicar.obd.Pids
import com.weldera.chibicar.obd.SeverityNote
import com.weldera.chibicar.session.ConnState

/** Card colour of a severity. */
internal fun severityColor(s: DtcSeverity): Color = when (s) {
    DtcSeverity.RED -> C.Red
    DtcSeverity.YELLOW -> C.Amber
    DtcSeverity.GREEN -> C.Green
    // UNKNOWN uses a fixed grey instead of a palette colour from C.
    DtcSeverity.UNKNOWN -> Color(0xFF6B7482)
}

/** DTC tab: read and clear, the most urgent code, the code list and the freeze frame. */
@Composable
fun DtcScreen(vm: AppViewModel, lang: String, onBack: () -> Unit) {
    val st by vm.session.state.collectAsStateWithLifecycle()
    val s by vm.settings.collectAsStateWithLifecycle()
    // The State object is kept rather than delegated, so it can be passed whole to DtcCardItem;
    // its value is read where it is used.
    val baseState = vm.graph.dtcBase.collectAsStateWithLifecycle()
    // Plain remember survives recomposition but not activity recreation, so an open dialog closes
    // after rotation.
    val askState = remember { mutableStateOf(false) }
    val profile = vm.profile
    val connected = st.conn == ConnState.CONNECTED
    // Buttons lock above 5 km/h when the owner asked for it.
    val locked = s.lockWhenMoving && (st.values[Pids.SPEED.pid] ?: 0.0) > 5.0
    // A missing speed counts as 0, so the buttons unlock; exactly 5.0 km/h is not locked either.
    // Clearing also needs a connection, standard DTC support in the profile and no DTC operation
    // in progress.
    val canClear = ClearDialogRule.canOpen(connected, profile.standardDtc, st.dtcBusy, locked)
    // Null when no MIL status is known; it is passed on to the urgency and sorting rules.
    val milOn = st.mil?.milOn
    Column(Modifier.fillMaxSize()) {
        TabHeader(L.t(lang, "nav_dtc"), lang, onBack)
        LazyColumn(
            Modifier.fillMaxSize().padding(horizontal = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            item { DtcStatusItem(profile, lang, connected, locked, st, vm, canClear, askState)(this) }
            // worst returns a code and severity pair, or null, in which case no card is added.
            DtcUrgency.worst(st.dtcs, baseState.value, milOn)?.let { (dtc, sev) ->
                item { DtcCardItem(sev, lang, dtc, baseState)(this) }
            }
            item { DtcLegendItem(lang)(this) }
            // A null read time means the codes were never read; an empty list after a read shows
            // the green no-codes line.
            if (st.dtcReadAt == null) item { Text(L.t(lang, "dtc_not_read")) }
            else if (st.dtcs.isEmpty()) item { Text(L.t(lang, "dtc_none"), color = C.Green, fontWeight = FontWeight.SemiBold) }
            // Rows are ordered by DtcList using the same base and MIL state as the urgency card.
            items(DtcList.sorted(st.dtcs, baseState.value, milOn)) { d -> DtcRow(d, baseState.value, milOn, st.dtcs, lang) }
            // The freeze frame section appears only when a freeze frame is present.
            st.freeze?.let { ff ->
                item {
                    Section(L.t(lang, "dtc_freeze")) {
                        ff.code?.let { Text(it, fontWeight = FontWeight.SemiBold) }
                        // Values follow the fixed FreezeFrames.PIDS order, and any PID missing
                        // from the frame is skipped.
                        FreezeFrames.PIDS.forEach { spec ->
                            ff.values[spec.pid]?.let { Text(L.t(lang, spec.key) + ": " + pidText(spec, it, s)) }
                        }
                    }
                }
            }
        }
    }
    if (askState.value) {
        // The dismiss callback, cancel and confirm all close through this lambda.
        val close = { askState.value = false }
        // The confirm button reads canClear on every recomposition, so it disables while the
        // dialog stays open if, for example, the connection drops. Confirm closes the dialog first
        // and then calls clearDtcConfirmed(true).
        AlertDialog(
            onDismissRequest = close,
            title = { Text(L.t(lang, "clear_title")) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The warning lines shown depend on whether codes were already cleared in this
                    // session.
                    ClearDialogRule.lines(st.clearedInSession).forEach { Text(L.t(lang, it)) }
                }
            },
            // The confirmation is the user's; the session's guard issues the one-time permit.
            confirmButton = {
                TextButton(onClick = { close(); vm.session.clearDtcConfirmed(true) }, enabled = canClear) {
                    Text(L.t(lang, "clear_confirm"), color = MaterialTheme.colorScheme.error)
                }
            },
            dismissButton = { TextButton(onClick = close) { Text(L.t(lang, "cancel")) } },
        )
    }
}

/** One code: severity stripe, code and kind, title from the DTC base, and the details on demand. */
@Composable
private fun DtcRow(d: Dtc, base: DtcBase, milOn: Boolean?, all: List<Dtc>, lang: String) {
    // The key joins code, ECU and kind, so each row keeps its own expanded state when it scrolls
    // out and back and across recreation.
    var open by rememberSaveable(d.code + d.ecu + d.kind) { mutableStateOf(false) }
    val info = base.find(d.code)
    // The full code list goes in, so one code's severity and note can depend on the other codes
    // present.
    val (sev, note) = DtcUrgency.of(d, info, milOn, all)
    Card(Modifier.fillMaxWidth()) {
        // Min intrinsic height gives the row a fixed height, so the stripe's fillMaxHeight matches
        // the text column.
        Row(Modifier.height(IntrinsicSize.Min)) {
            Column(Modifier.width(8.dp).fillMaxHeight().background(severityColor(sev))) {}
            Column(Modifier.padding(12.dp).weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // The kind's enum name builds the label key, for example dtc_ plus the name.
                Text("${d.code} · ${L.t(lang, "dtc_${d.kind.name}")}", fontSize = 18.sp, fontWeight = FontWeight.Bold)
                // Codes missing from the base show a fallback title instead of an empty line.
                Text(info?.text(lang)?.title ?: L.t(lang, "dtc_not_in_base"))
                if (d.ecu.isNotEmpty()) Text(L.t(lang, "dtc_ecu", "e" to d.ecu), fontSize = 12.sp)
                if (note != SeverityNote.NONE) Text(L.t(lang, "sevn_${note.name}"), fontSize = 12.sp)
                // Details need both the expanded state and a base entry.
                if (open && info != null) {
                    val tx = info.text(lang)
                    Text(L.t(lang, "dtc_system") + ": " + L.t(lang, "sys_${info.system}"), fontSize = 13.sp)
                    Text(L.t(lang, "dtc_meaning"), fontWeight = FontWeight.SemiBold)
                    // A blank description shows a fallback text instead.
                    Text(tx.description.ifBlank { L.t(lang, "dtc_no_desc") })
                    if (tx.causes.isNotEmpty()) {
                        Text(L.t(lang, "dtc_causes"), fontWeight = FontWeight.SemiBold)
                        tx.causes.forEach { Text("· $it") }
                    }
                    if (tx.whatToDo.isNotBlank()) {
                        Text(L.t(lang, "dtc_todo"), fontWeight = FontWeight.SemiBold)
                        Text(tx.whatToDo)
                    }
                    Text(L.t(lang, "dtc_source", "s" to info.source), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                    // Entries not marked reviewed get an extra notice.
                    if (!info.reviewed) Text(L.t(lang, "dtc_not_reviewed"), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                }
                // The toggle appears only when there are details to show.
                if (info != null) TextButton(onClick = { open = !open }) { Text(L.t(lang, if (open) "hide" else "dtc_more")) }
            }
        }
    }
}
