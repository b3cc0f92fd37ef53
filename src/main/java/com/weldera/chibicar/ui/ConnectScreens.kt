/*
 * Compose pieces for the connection flow: a diagnosis card, a screen around it that asks for
 * Bluetooth permissions, the find/stop button, the list of found adapters and a state-of-health
 * card. Each takes read-only snapshots such as SessionState, SearchState or ConnectDiagnosis and a
 * language code. All visible text goes through L.t with that code. User actions leave only through
 * callback parameters. No screen state is held here apart from the permission launcher and the
 * scroll state, so the caller owns every flag, including whether the other adapters are expanded.
 */
package com.weldera.chibicar.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.net.toUri
import com.weldera.chibicar.profile.VehicleProfile
import com.weldera.chibicar.session.ConnState
import com.weldera.chibicar.session.ConnectDiagnosis
import com.weldera.chibicar.session.Party
import com.weldera.chibicar.session.PhoneEnv
import com.weldera.chibicar.session.SearchPhase
import com.weldera.chibicar.session.SearchState
import com.weldera.chibicar.session.SessionState
import com.weldera.chibicar.transport.AdapterNames
import com.weldera.chibicar.transport.Candidate
import com.weldera.chibicar.transport.TransportKind

/**
 * Maps each Party to the accent colour used for the stripe, badge and step numbers. The when is
 * exhaustive over the enum, so a new Party value won't compile until it gets a colour here.
 */
fun partyColor(p: Party): Color = when (p) {
    Party.ADAPTER -> Color(0xFFC25E00)
    Party.CAR -> Color(0xFF1F6FB2)
    Party.APP -> Color(0xFF7A4FBF)
    Party.OK -> C.Green
    Party.NONE -> Color(0xFF6B7482)
}

/** Opens a system settings screen; failures (e.g. no matching activity) are ignored. */
internal fun openSettings(c: Context, action: String, data: Uri? = null) {
    // FLAG_ACTIVITY_NEW_TASK lets a Context that isn't an Activity start the screen. Whatever is
    // thrown is swallowed, so callers get no signal that nothing opened.
    runCatching { c.startActivity(Intent(action, data).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
}

/** Diagnosis card: the party badge, title and explanation, numbered steps, action buttons and warnings. */
@Composable
fun WizardCard(
    d: ConnectDiagnosis,
    st: SessionState,
    lang: String,
    onRetry: () -> Unit,
    onRecheck: () -> Unit,
    onAllow: () -> Unit,
    onLog: () -> Unit,
) {
    // The Context is used here only by handing it on to WizardActions.
    val c = LocalContext.current
    // Computed once and reused for the stripe, the badge and the step numbers, so all three always
    // match.
    val col = partyColor(d.party)
    Card(
        Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 6.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
    ) {
        // Coloured stripe on the left edge in the party's colour.
        Row(Modifier.drawBehind { drawRect(col, size = Size(10.dp.toPx(), size.height)) }.padding(start = 10.dp)) {
            // The Row's 10 dp start padding equals the stripe width, so this column starts just
            // past the stripe; weight(1f) lets it fill the rest of the row.
            Column(Modifier.padding(14.dp).weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // A warning-only diagnosis shows the wz_WARN label. Otherwise the key is built
                // from the enum name, e.g. Party.CAR gives "wz_CAR", so every Party needs a
                // matching string key.
                Badge(
                    L.t(lang, if (d.warningOnly) "wz_WARN" else "wz_${d.party.name}"),
                    col, Color.White, 16.sp,
                )
                Text(L.t(lang, d.titleKey), fontSize = 22.sp, fontWeight = FontWeight.Bold, lineHeight = 27.sp)
                Text(L.t(lang, d.whatKey), fontSize = 16.sp, lineHeight = 22.sp)
                // The uncertainty note needs both an unsure diagnosis and a named party; with
                // Party.NONE it is skipped even when sure is false.
                if (!d.sure && d.party != Party.NONE) {
                    Text(
                        L.t(lang, "wz_unsure_note"),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 14.sp,
                    )
                }
                Text(L.t(lang, "wz_steps"), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                // Numbering is index plus one, so the first step shows "1."; the fixed 26 dp
                // number column keeps the step texts lined up.
                d.steps.forEachIndexed { i, sk ->
                    Row {
                        Text(
                            "${i + 1}.",
                            Modifier.width(26.dp),
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold,
                            color = col,
                        )
                        Text(L.t(lang, sk), Modifier.weight(1f), fontSize = 16.sp, lineHeight = 22.sp)
                    }
                }
                // FlowRow wraps the action buttons onto further lines when they don't fit the card
                // width.
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // The buttons follow the diagnosis code (WizardActions).
                    with(WizardActions(d, c, onAllow, st, onRecheck, onRetry, onLog, lang)) { Content() }
                }
                // Warnings are string keys, localized and shown below the buttons in list order.
                d.warnings.forEach { w -> Warning(L.t(lang, w)) }
            }
        }
    }
}

/** Scrollable screen around [WizardCard]; asks for the Bluetooth permissions and retries once all are granted. */
@Composable
fun WizardScreen(
    vm: AppViewModel,
    d: ConnectDiagnosis,
    st: SessionState,
    lang: String,
    onRetry: () -> Unit,
    onLog: () -> Unit,
) {
    // onRetry runs only when every requested permission came back granted; any denial does
    // nothing. An empty result map also counts as granted, because all() on an empty collection is
    // true.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { r ->
        if (r.values.all { it }) onRetry()
    }
    // The whole screen scrolls, so a long list of steps and warnings still fits a short display.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp)) {
        // The card's recheck goes straight to the session, and its allow action requests the set
        // from btPermissions() through the launcher above.
        WizardCard(
            d, st, lang, onRetry,
            onRecheck = { vm.session.recheck() },
            onAllow = { launcher.launch(btPermissions()) },
            onLog = onLog
        )
        // The night_warn note is shown only when the adapter or the car is blamed.
        if (d.party == Party.ADAPTER || d.party == Party.CAR) {
            Text(
                L.t(lang, "night_warn"),
                Modifier.padding(top = 6.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 14.sp,
            )
        }
    }
}

/**
 * Picks between a primary find button and an outlined stop button from the connection and search
 * state, and adds a hint line below.
 */
@Composable
fun ConnectButton(
    st: SessionState,
    search: SearchState,
    phone: PhoneEnv,
    lang: String,
    onFind: () -> Unit,
    onStop: () -> Unit,
) {
    val busy = search.busyConnecting
    // Any connection state other than IDLE or FAILED counts as active, e.g. while still
    // connecting.
    val active = st.conn != ConnState.IDLE && st.conn != ConnState.FAILED
    Column(
        Modifier.padding(horizontal = 0.dp, vertical = 4.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The primary button shows only when nothing is connecting or active. The outlined button
        // reads "disconnect" only in CONNECTED and "find_stop" in every other busy or active
        // state.
        if (!busy && !active) {
            Button(onClick = onFind, modifier = Modifier.fillMaxWidth().heightIn(min = 64.dp)) {
                Text(L.t(lang, "find_connect"), fontSize = 20.sp, fontWeight = FontWeight.Bold)
            }
        } else {
            OutlinedButton(onClick = onStop, modifier = Modifier.fillMaxWidth().heightIn(min = 64.dp)) {
                Text(L.t(lang, if (st.conn == ConnState.CONNECTED) "disconnect" else "find_stop"), fontSize = 18.sp)
            }
        }
        // The hint is hidden only for an active connection that is not busy. Without Bluetooth on
        // the phone it shows bt_none instead of the usual hint.
        if (!active || busy) {
            Text(
                L.t(lang, if (phone.bluetoothPresent) "find_hint" else "bt_none"),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 14.sp,
            )
        }
    }
}

/** Search results: the found adapters, with the others folded behind a toggle. */
@Composable
fun FoundSection(
    search: SearchState,
    lang: String,
    enabled: Boolean,
    showOthers: Boolean,
    onShowOthers: () -> Unit,
    onAgain: () -> Unit,
    onPick: (Candidate, TransportKind?) -> Unit,
) {
    Section(L.t(lang, "find_title")) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // While SEARCHING, a spinner replaces the search-again button, so a second search
            // can't be started mid-search; in other phases the button follows enabled.
            if (search.phase == SearchPhase.SEARCHING) {
                CircularProgressIndicator(Modifier.height(20.dp).width(20.dp))
                Spacer(Modifier.width(10.dp))
                Text(L.t(lang, "st_SEARCHING"), fontWeight = FontWeight.SemiBold)
            } else {
                OutlinedButton(onClick = onAgain, enabled = enabled) {
                    Text(L.t(lang, "find_again"), fontWeight = FontWeight.Bold)
                }
            }
        }
        // find_none depends only on found, so it shows even when others has entries.
        if (search.found.isEmpty()) {
            Text(L.t(lang, "find_none"), color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        for (cand in search.found) {
            CandidateRow(cand, lang, enabled, onPick)
        }
        if (search.others.isNotEmpty()) {
            // The up or down triangle after the title shows whether the others list is currently
            // expanded.
            val title = L.t(lang, "find_others") + (if (showOthers) " \u25b4" else " \u25be")
            Text(
                title,
                Modifier.fillMaxWidth().clickable(onClick = onShowOthers).semantics { role = Role.Button }
                    .padding(horizontal = 0.dp, vertical = 10.dp),
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.SemiBold,
            )
            // The other candidates are composed only while the caller's showOthers flag is true;
            // onShowOthers must flip it for the toggle to work.
            if (showOthers) search.others.forEach { cand -> CandidateRow(cand, lang, enabled, onPick) }
        }
    }
}

/**
 * One candidate: its name, status badges, an optional risk warning and the connect buttons, each
 * calling onPick with the candidate.
 */
@Composable
private fun CandidateRow(c: Candidate, lang: String, enabled: Boolean, onPick: (Candidate, TransportKind?) -> Unit) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 4.dp)) {
        Text(c.name, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        // listOfNotNull keeps only the flags that are set, in last/OBD/paired order. E.g. a
        // last-used, paired device shows both labels joined by a middle dot.
        val badges = listOfNotNull(
            if (c.isLast) "find_last" else null,
            if (c.looksLikeObd) "bt_obd" else null,
            if (c.paired) "find_paired" else null
        )
        if (badges.isNotEmpty()) Text(badges.joinToString(" \u00b7 ") { L.t(lang, it) },
            color = C.Green, fontSize = 13.sp)
        // The risk warning is decided from the device name alone.
        if (AdapterNames.knownRisky(c.name)) Warning(L.t(lang, "find_risky"))
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // A null kind leaves the choice of transport to whoever handles onPick.
            Button(onClick = { onPick(c, null) }, enabled = enabled) { Text(L.t(lang, "connect")) }
            // This covers an empty kinds set as well as several kinds; with exactly one kind, only
            // the plain connect button appears.
            if (c.kinds.size != 1) {
                // Let the user force a transport when discovery didn't settle on exactly one.
                OutlinedButton(onClick = { onPick(c, TransportKind.BT_CLASSIC) }, enabled = enabled) { Text(L.t(lang, "bt_classic")) }
                OutlinedButton(onClick = { onPick(c, TransportKind.BLE) }, enabled = enabled) { Text(L.t(lang, "bt_ble")) }
            }
        }
        HorizontalDivider(Modifier.padding(top = 6.dp))
    }
}

/**
 * Composes nothing at all when Soh.of yields null for this session and profile.
 */
@Composable
fun SohCard(st: SessionState, p: VehicleProfile, lang: String, onRefresh: (() -> Unit)? = null) {
    val sohModel = Soh.of(st, p) ?: return
    // Formats to one decimal, then swaps the decimal point for a comma in every language except
    // "en". E.g. a formatted 87.5 becomes 87,5 in any other language.
    fun num(d: Double) = Units.fmt(d, 1).replace('.', if (lang == "en") '.' else ',')
    Section(L.t(lang, "soh_title")) {
        when (sohModel) {
            is Soh.Value -> {
                Text("${num(sohModel.percent)} %", fontSize = 44.sp, fontWeight = FontWeight.Bold, lineHeight = 48.sp)
                // The capacity line appears only when ampHours is known; the number fills the "v"
                // placeholder of soh_cap.
                sohModel.ampHours?.let { Text(L.t(lang, "soh_cap", "v" to num(it)), fontSize = 18.sp) }
                Text(L.t(lang, "soh_note"), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 15.sp)
                Badge(L.t(lang, "unverified"))
            }
            Soh.NotRead -> {
                Text(L.t(lang, "soh_unread"), color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            Soh.NoData -> {
                Text(L.t(lang, "soh_none"), fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                Text(L.t(lang, "soh_tip"), color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        // The refresh row sits under whichever state is shown, and only when the caller passes
        // onRefresh.
        if (onRefresh != null) ExtraRefresh(st, lang, onRefresh)
    }
}

/** Manual re-read of the profile's extra data; enabled only while connected and no extra read is running. */
@Composable
internal fun ExtraRefresh(st: SessionState, lang: String, onRefresh: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // LeafRefreshLabel(lang) supplies the button's content lambda.
        Button(onClick = onRefresh, enabled = st.conn == ConnState.CONNECTED && !st.extraBusy, content = LeafRefreshLabel(lang))
        // The same extraBusy flag that disables the button also shows the spinner beside it, so
        // the two always appear together.
        if (st.extraBusy) { Spacer(Modifier.width(8.dp)); CircularProgressIndicator(Modifier.height(20.dp).width(20.dp)) }
    }
}
