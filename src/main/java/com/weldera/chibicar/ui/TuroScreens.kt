/*
 * Runs the rental section as a saved stack of page ids. Root pages come from TuroNav, detail pages
 * are ids with a "car:", "rental:" or "trip:" prefix, and the last entry is the page shown. Each
 * composition bundles the view model, the section's controller, its book, the book's data and
 * trips, session state, settings and a formatter into one Ui value S, which every page reads and
 * which moves through the stack with go and back. Pages change data through S.book.update with a
 * copy function or through controller calls. Starting or ending a rental opens one draft,
 * DraftPage edits it, and commit turns it into a rental.
 */
package com.weldera.chibicar.ui

import android.graphics.Bitmap
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.weldera.chibicar.maint.MaintNotifier
import com.weldera.chibicar.maint.MaintStatus
import com.weldera.chibicar.maint.MaintenanceItem
import com.weldera.chibicar.profile.Drive
import com.weldera.chibicar.turo.CaptureState
import com.weldera.chibicar.turo.ClaimWindow
import com.weldera.chibicar.turo.DocBlock
import com.weldera.chibicar.turo.FleetCar
import com.weldera.chibicar.turo.FleetHealth
import com.weldera.chibicar.turo.FleetMaint
import com.weldera.chibicar.turo.OdoRule
import com.weldera.chibicar.turo.PhotoRef
import com.weldera.chibicar.turo.Rental
import com.weldera.chibicar.turo.RentalDoc
import com.weldera.chibicar.turo.RentalReport
import com.weldera.chibicar.turo.ReportKind
import com.weldera.chibicar.turo.TripConfig
import com.weldera.chibicar.turo.TuroCapture
import com.weldera.chibicar.turo.TuroFmt
import com.weldera.chibicar.turo.TuroLocation
import com.weldera.chibicar.turo.TuroSettings
import com.weldera.chibicar.turo.TuroShare
import com.weldera.chibicar.turo.TuroStamp
import java.time.LocalDate
import kotlinx.coroutines.launch

// Pages beyond TuroNav's: the id follows the prefix ("car:" alone opens a new car).
private const val CAR = "car:"
/**
 * RENTAL + id and TRIP + id open one rental or trip; the page strips the prefix before looking the
 * id up.
 */
private const val RENTAL = "rental:"
private const val TRIP = "trip:"

/** The rental section (Tab.TURO): rentals, fleet and trips, with the draft, car, rental and trip pages. */
@Composable
fun TuroSection(vm: AppViewModel, lang: String, onBack: () -> Unit) {
    val c = vm.graph.turo
    // The book is itself a flow, and its data and trips are flows inside it, so the inner flows
    // are collected from whichever book is current.
    val book by c.book.collectAsStateWithLifecycle()
    val d by book.data.collectAsStateWithLifecycle()
    val trips by book.trips.collectAsStateWithLifecycle()
    val st by vm.session.state.collectAsStateWithLifecycle()
    val s by vm.settings.collectAsStateWithLifecycle()
    // Starts at the rentals root and survives recreation; its last entry decides the page.
    var stack by rememberSaveable { mutableStateOf(listOf(TuroNav.RENTALS)) }
    // Rebuilt on every composition with the latest values; back pops one page, or leaves the
    // section through onBack when only the root is left.
    val S = Ui(vm, c, book, d, trips, st, s, TuroFmt(lang, s.miles),
        go = { stack = TuroNav.push(stack, it) },
        back = { if (stack.size > 1) stack = TuroNav.pop(stack) else onBack() })
    // System back is caught only while a page sits above the root; at the root it passes on to the
    // surrounding screen.
    BackHandler(stack.size > 1) { S.back() }
    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        TabHeader(L.t(lang, "turo_menu"), lang, S.back, if (book.demo) L.t(lang, "demo_badge") else null)
        Row(Modifier.padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // A root chip shows selected when the stack starts from that root; tapping it hands
            // the root to TuroNav.push.
            TuroNav.ROOTS.forEach { (p, key) ->
                FilterChip(selected = stack.first() == p, onClick = { S.go(p) }, label = { Text(L.t(lang, key)) })
            }
        }
        val page = stack.last()
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // An id that matches none of these cases leaves the page area empty.
            when {
                page == TuroNav.RENTALS -> RentalsPage(S)
                page == TuroNav.FLEET -> FleetPage(S)
                page == TuroNav.TRIPS -> TripsPage(S)
                page == TuroNav.ABOUT -> AboutPage(S)
                page == TuroNav.DRAFT -> DraftPage(S)
                page.startsWith(CAR) -> CarPage(S, page.removePrefix(CAR))
                page.startsWith(RENTAL) -> RentalPage(S, page.removePrefix(RENTAL))
                page.startsWith(TRIP) -> TripPage(S, page.removePrefix(TRIP))
            }
        }
    }
}

// ── rentals ──────────────────────────────────────────────────────────────
@Composable
private fun RentalsPage(S: Ui) {
    val lang = S.lang
    val d = S.d
    Hint(L.t(lang, "turo_banner"))
    if (S.book.demo) Hint(L.t(lang, "turo_demo_note"))
    // An open draft is offered for resuming first, with whether it starts or ends a rental and its
    // car's name, or no name if no car matches.
    d.draft?.let { dr ->
        Block {
            Text(L.t(lang, "turo_draft"), fontWeight = FontWeight.Bold)
            Text("${kindText(lang, dr)} · ${d.car(dr.carId)?.name ?: ""}")
            Button({ S.go(TuroNav.DRAFT) }) { Text(L.t(lang, "turo_continue")) }
        }
    }
    var picking by remember { mutableStateOf(false) }
    // With no cars, the only action is adding one; CAR with no id opens an empty car page.
    if (d.cars.isEmpty()) {
        Hint(L.t(lang, "turo_need_car"))
        Button({ S.go(CAR) }) { Text(L.t(lang, "turo_add_car")) }
    } else if (d.draft == null) {
        Button({ picking = !picking }) { Text(L.t(lang, "turo_start")) }
        if (picking) {
            Text(L.t(lang, "turo_pick_car"), fontWeight = FontWeight.Bold)
            // The car that matches the current connection, if any, is marked in the list.
            val here = TuroCapture.current(S.st, d, S.vm.profile)
            d.cars.forEach { car ->
                val busy = d.openRental(car.id) != null
                // The picker closes and startRental runs before the draft page opens.
                OutlinedButton({ picking = false; S.c.startRental(car); S.go(TuroNav.DRAFT) }, Modifier.fillMaxWidth(), enabled = !busy) {
                    Text(when {
                        busy -> L.t(lang, "turo_car_busy", "n" to car.name)
                        car.id == here?.id -> L.t(lang, "turo_car_now", "n" to car.name)
                        else -> car.name
                    })
                }
            }
        }
    }
    if (d.rentals.isEmpty()) Hint(L.t(lang, "turo_no_rentals"))
    else {
        // Sorted newest first before the split, and partition keeps that order, so open rentals
        // come first and the history below also runs newest first.
        val (open, closed) = d.rentals.sortedByDescending { it.time }.partition { it.open }
        if (open.isEmpty()) Hint(L.t(lang, "turo_no_open"))
        open.forEach { RentalRow(S, it) }
        if (closed.isNotEmpty()) Text(L.t(lang, "turo_history"), fontWeight = FontWeight.Bold)
        closed.forEach { RentalRow(S, it) }
    }
    TextButton({ S.go(TuroNav.ABOUT) }) { Text(L.t(S.lang, "turo_about")) }
}

/**
 * One rental as a card that opens its page; an open rental gets an End button only while no draft
 * exists, and ending runs endRental before the draft page opens.
 */
@Composable
private fun RentalRow(S: Ui, r: Rental) = Block({ S.go(RENTAL + r.id) }) {
    Text(S.carName(r), fontWeight = FontWeight.SemiBold)
    Text(listOfNotNull(r.guestLabel, S.f.date(r.time), L.t(S.lang, if (r.open) "turo_open" else "turo_closed")).joinToString(" · "))
    if (r.open && S.d.draft == null) {
        OutlinedButton({ S.c.endRental(r); S.go(TuroNav.DRAFT) }) { Text(L.t(S.lang, "turo_end")) }
    }
}

/**
 * START reports read as start, and every other kind reads as end.
 */
private fun kindText(lang: String, r: RentalReport) = L.t(lang, if (r.kind == ReportKind.START) "turo_start" else "turo_end")

/** The open start/end report: guest, car read, manual readings, note, photos; save or discard. */
@Composable
private fun DraftPage(S: Ui) {
    val lang = S.lang
    val g = S.vm.graph
    // Shows nothing when there is no draft.
    val dr = S.d.draft ?: return
    val car = S.d.car(dr.carId)
    val cap by S.c.capture.collectAsStateWithLifecycle()
    val busy by g.turoPhotoBusy.collectAsStateWithLifecycle()
    var ask by remember { mutableStateOf(false) }
    // Every edit runs through withSource() before the draft is stored; if the draft is gone by
    // then, nothing changes.
    fun edit(f: (RentalReport) -> RentalReport) = S.book.update { x -> x.copy(draft = x.draft?.let { f(it).withSource() }) }
    Text("${kindText(lang, dr)} · ${car?.name ?: ""}", fontSize = 20.sp, fontWeight = FontWeight.Bold)
    if (dr.kind == ReportKind.START) {
        // The guest name is asked only on a start report and is stored on the data, not on the
        // draft; dr.id keys the field.
        TextIn(L.t(lang, "turo_guest"), S.d.draftGuest, dr.id) { v -> S.book.update { it.copy(draftGuest = v) } }
    }
    Block {
        // Disabled while a read is running, so reads cannot overlap.
        Button(S.c::readCar, enabled = cap != CaptureState.BUSY) {
            Text(L.t(lang, if (cap == CaptureState.BUSY) "turo_reading" else "turo_read_car"))
        }
        Hint(L.t(lang, "turo_read_hint"))
        if (cap == CaptureState.NOT_CONNECTED) Warning(L.t(lang, "turo_not_connected"))
        // After a read, lists what came back and names what did not; fuel counts as missing only
        // when neither the fuel level nor the charge level was read.
        if (cap == CaptureState.DONE) {
            Text(L.t(lang, "turo_read_done", "t" to listOfNotNull(dr.vin, dr.ecuOdoKm?.let { S.f.dist(it) },
                dr.fuelPct?.let { S.f.pct(it) }, dr.evSocPct?.let { S.f.pct(it) }, S.f.codes(dr)).joinToString(", ")))
            val miss = listOfNotNull(if (dr.ecuOdoKm == null) L.t(lang, "turo_odo_ecu") else null,
                if (dr.fuelPct == null && dr.evSocPct == null) L.t(lang, "turo_fuel") else null)
            if (miss.isNotEmpty()) Warning(L.t(lang, "turo_not_given", "x" to miss.joinToString(", ")))
        }
        // Warns when TuroCapture.otherCar finds that the read car is not this draft's car.
        if (TuroCapture.otherCar(dr, car)) Warning(L.t(lang, "turo_other_car"))
    }
    Text("${L.t(lang, "turo_odo_ecu")}: ${dr.ecuOdoKm?.let { S.f.dist(it) } ?: L.t(lang, "turo_odo_ecu_none")}")
    val fields = dr.id to dr.obdAt // a fresh read refills the fields
    // Shown in the user's unit and stored in km; clearing the field stores null.
    NumIn(L.t(lang, "turo_odo_dash_in", "u" to L.t(lang, if (S.s.miles) "u_mi" else "u_km")),
        dr.dashOdoKm?.let { Units.dist(it, S.s.miles) }, fields) { v -> edit { it.copy(dashOdoKm = v?.let(S::km)) } }
    // Shown only when mismatch returns a value; OdoRule.warns chooses between a warning and a
    // plain hint.
    OdoRule.mismatch(dr.ecuOdoKm, dr.dashOdoKm)?.let { m ->
        if (OdoRule.warns(m)) Warning(L.t(lang, "turo_odo_bad", "v" to S.f.distDiff(m)))
        else Hint(L.t(lang, "turo_odo_ok", "v" to S.f.distDiff(m)))
    }
    Hint("${L.t(lang, "turo_odo_source")}: ${S.f.odoSource(dr.odoSource)}")
    // An EV asks for the charge level and any other drive asks for the fuel level, never both.
    val drive = S.c.drive(car)
    if (drive != Drive.EV) NumIn(L.t(lang, "turo_fuel_in"), dr.fuelPct, fields) { v -> edit { it.copy(fuelPct = v) } }
    if (drive == Drive.EV) NumIn(L.t(lang, "turo_soc_in"), dr.evSocPct, fields) { v -> edit { it.copy(evSocPct = v) } }
    TextIn(L.t(lang, "turo_note"), dr.note, dr.id) { v -> edit { it.copy(note = v) } }
    Photos(S, dr, busy)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Back runs before go, so the draft page leaves the stack and the new rental page takes
        // its place; with no id from commit, the user just returns. Saving is enabled only while
        // the photo busy count is zero.
        Button({
            val id = S.c.commit()
            S.back()
            if (id != null) S.go(RENTAL + id)
        }, enabled = busy == 0) { Text(L.t(lang, "turo_save_report")) }
        OutlinedButton({ ask = true }) { Text(L.t(lang, "turo_discard")) }
    }
    // Dropping the draft also leaves its page.
    if (ask) Confirm(S, L.t(lang, "turo_discard_ask"), { ask = false }) { S.c.dropDraft(); S.back() }
}

/** Camera photos of the draft: TakePicture writes the raw file, AppGraph.turoPhoto stamps and files it. */
@Composable
private fun Photos(S: Ui, dr: RentalReport, busy: Int) {
    val lang = S.lang
    val g = S.vm.graph
    // The raw file name and the label are saveable because the activity can be recreated while the
    // camera is open, and the result callback still needs them.
    var raw by rememberSaveable { mutableStateOf("") }
    var label by rememberSaveable { mutableStateOf(PhotoRef.CAR) }
    var failed by remember { mutableStateOf(false) }
    // Only a picture reported as taken goes to turoPhoto, with the name and label chosen before
    // the launch.
    val cam = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        if (ok) g.turoPhoto(dr.id, raw, label)
    }
    // Each shot gets a new raw file; a missing uri or a launch that throws shows the camera
    // warning, and a later successful launch clears it.
    fun shoot(l: String) {
        val name = g.turoPhotos.newRaw()
        val uri = g.turoPhotos.uri(name)
        raw = name
        label = l
        failed = uri == null || runCatching { cam.launch(uri) }.isFailure
    }
    Text(L.t(lang, "turo_photos"), fontWeight = FontWeight.Bold)
    // A demo book shows only a note: no camera buttons, location setting or photo list.
    if (S.book.demo) { Hint(L.t(lang, "turo_photo_demo")); return }
    Hint(L.t(lang, "turo_photo_hint"))
    Block { GeoSetting(S) }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Button({ shoot(PhotoRef.ODO) }) { Text(L.t(lang, "turo_ph_odo")) }
        OutlinedButton({ shoot(PhotoRef.CAR) }) { Text(L.t(lang, "turo_ph_car")) }
    }
    if (failed) Warning(L.t(lang, "turo_photo_none"))
    if (busy > 0) Hint(L.t(lang, "turo_photo_busy"))
    // Each row shows the photo's thumbnail, its kind, its stamped time and a delete button that
    // calls removePhoto.
    dr.photos.forEach { p ->
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Thumb(S, p)
            Column(Modifier.weight(1f)) {
                Text(L.t(lang, if (p.label == PhotoRef.ODO) "turo_ph_odo" else "turo_ph_car"))
                Hint(TuroStamp.time(p.time))
            }
            TextButton({ S.c.removePhoto(p) }) { Text(L.t(lang, "turo_delete")) }
        }
    }
}

/** The section's location setting; switching it on asks for the location permission. */
@Composable
private fun GeoSetting(S: Ui) {
    val lang = S.lang
    val ctx = LocalContext.current
    var denied by remember { mutableStateOf(false) }
    // denied is set only when none of the requested permissions was granted; a single grant clears
    // it.
    val perm = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { r ->
        denied = r.values.none { it }
    }
    // The choice is stored first; the permission is asked for only when switching on and not yet
    // granted.
    fun set(on: Boolean) {
        S.book.update { it.copy(settings = it.settings.copy(geo = on)) }
        if (on && !TuroLocation.granted(ctx)) perm.launch(TuroLocation.PERMISSIONS)
    }
    Text(L.t(lang, "turo_geo_title"), fontWeight = FontWeight.Bold)
    Hint(L.t(lang, "turo_geo_ask"))
    val geo = S.d.settings.geo
    // A null setting means no choice has been made yet, so two plain buttons are shown; once a
    // choice is made, a switch whose label follows its value takes their place.
    if (geo == null) Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Button({ set(true) }) { Text(L.t(lang, "turo_geo_yes")) }
        OutlinedButton({ set(false) }) { Text(L.t(lang, "turo_geo_no")) }
    } else SwitchRow(L.t(lang, if (geo) "turo_geo_yes" else "turo_geo_no"), geo, onChange = ::set)
    if (denied) Warning(L.t(lang, "turo_geo_denied"))
}

/** One rental: its report (RentalDoc, the before/after comparison), the claim window, PDF and guest message. */
@Composable
private fun RentalPage(S: Ui, id: String) {
    val lang = S.lang
    val g = S.vm.graph
    // Shows nothing if the id finds no rental.
    val r = S.d.rental(id) ?: return
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val base by g.dtcBase.collectAsStateWithLifecycle()
    var msg by remember { mutableStateOf<String?>(null) }
    var ask by remember { mutableStateOf(false) }
    // RentalDoc.build lays out the whole report as blocks from the rental, its car, its trips, the
    // DTC base and the demo flag; each block type maps to one text style.
    RentalDoc.build(lang, S.s.miles, r, S.d.car(r.carId), TuroCapture.tripsOf(r, S.trips), base, S.book.demo).forEach { b ->
        when (b) {
            is DocBlock.Title -> Text(b.text, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            is DocBlock.Head -> Text(b.text, Modifier.padding(top = 6.dp), fontSize = 17.sp, fontWeight = FontWeight.Bold)
            is DocBlock.Text -> Text(b.text, fontWeight = if (b.strong) FontWeight.SemiBold else null)
            is DocBlock.Row -> Row {
                // The row label takes 1.3 shares of the width, and each cell takes one.
                Text(b.label, Modifier.weight(1.3f), fontWeight = FontWeight.SemiBold)
                b.cells.forEach { Text(it, Modifier.weight(1f), fontWeight = if (b.head) FontWeight.Bold else null) }
            }
            is DocBlock.Photos -> b.items.forEach { (p, caption) ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) { Thumb(S, p); Hint(caption) }
            }
        }
    }
    // Only for ended rentals: once ClaimWindow.open is false for the current time, a warning gives
    // the date that ClaimWindow.until returns.
    r.end?.let { e ->
        if (!ClaimWindow.open(e.time, System.currentTimeMillis())) Warning(L.t(lang, "turo_72h_over", "d" to S.f.date(ClaimWindow.until(e.time))))
    }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        if (r.open && S.d.draft == null) Button({ S.c.endRental(r); S.go(TuroNav.DRAFT) }) { Text(L.t(lang, "turo_end")) }
        Button({
            // The PDF is built in a coroutine; msg is cleared when sharing succeeds and set to the
            // failure text when no file comes back or sharing reports false.
            scope.launch {
                val f = g.turoPdf(r.id)
                msg = if (f != null && TuroShare.pdf(ctx, f, L.t(lang, "turo_pdf_title"))) null else L.t(lang, "turo_share_fail")
            }
        }) { Text(L.t(lang, "turo_share")) }
        OutlinedButton({
            // Only a successful copy shows the copied note; a failed copy leaves msg as it was.
            if (TuroShare.copy(ctx, L.t(lang, "turo_guest_copy"), L.t(lang, "turo_guest_msg"))) msg = L.t(lang, "turo_copied")
        }) { Text(L.t(lang, "turo_guest_copy")) }
        OutlinedButton({ ask = true }) { Text(L.t(lang, "turo_delete")) }
    }
    msg?.let { Hint(it) }
    // Deleting also leaves the page.
    if (ask) Confirm(S, L.t(lang, "turo_del_rental"), { ask = false }) { S.c.deleteRental(r.id); S.back() }
}

// ── fleet ────────────────────────────────────────────────────────────────
@Composable
private fun FleetPage(S: Ui) {
    val lang = S.lang
    val maint by S.book.maint.collectAsStateWithLifecycle()
    val today = LocalDate.now()
    // Each car paired with its health for today, built from the data, the trips and the book's
    // maintenance items.
    val all = S.d.cars.map { it to FleetHealth.of(it, S.d, S.trips, maint, today) }
    // n is the fleet size and a the number of cars with at least one attention item.
    Text(L.t(lang, "turo_fleet_sum", "n" to all.size, "a" to all.count { it.second.attention.isNotEmpty() }))
    Button({ S.go(CAR) }) { Text(L.t(lang, "turo_add_car")) }
    all.forEach { (car, h) ->
        Block({ S.go(CAR + car.id) }) {
            Text(listOfNotNull(car.name, car.plate).joinToString(" · "), fontWeight = FontWeight.SemiBold)
            if (h.attention.isEmpty()) Text(L.t(lang, "turo_all_ok"), color = C.Green)
            else Text(h.attention.joinToString(", ") { L.t(lang, "turo_att_${it.name}") }, color = C.Red)
            if (h.newCodes.isNotEmpty()) Text("${L.t(lang, "turo_new_codes")}: ${h.newCodes.joinToString(", ")}")
            // The source reads as ECU only for "ecu"; any other value reads as dashboard.
            Hint(h.odo?.let { o ->
                L.t(lang, "turo_last_odo", "v" to S.f.dist(o.km), "d" to S.f.date(o.time),
                    "s" to L.t(lang, if (o.source == "ecu") "turo_odo_src_ecu" else "turo_odo_src_dash"))
            } ?: L.t(lang, "turo_last_odo_none"))
            // The next item shows its distance left if known, else its days, else TuroFmt.NA, with
            // the sign dropped; only the status decides overdue, e.g. kmLeft -200 with OVERDUE
            // gives the overdue text for 200 km.
            Hint(h.next?.let { n ->
                val over = n.result.status == MaintStatus.OVERDUE
                val v = n.result.kmLeft?.let { S.f.dist(kotlin.math.abs(it)) }
                    ?: n.result.daysLeft?.let { L.t(lang, "m_days", "n" to kotlin.math.abs(it)) } ?: TuroFmt.NA
                L.t(lang, "turo_next", "t" to MaintNotifier.title(lang, n.item),
                    "s" to L.t(lang, if (over) "turo_next_over" else "turo_next_left", "v" to v))
            } ?: L.t(lang, "turo_next_none"))
        }
    }
    Hint(L.t(lang, "turo_maint_hint"))
}

/** Add or edit a car (id empty: a new one); delete asks what to do with its reports. */
@Composable
private fun CarPage(S: Ui, id: String) {
    val lang = S.lang
    val old = S.d.car(id)
    // Fields are keyed on the id, so another car's page reloads them; a new car starts with the
    // profile from the settings.
    var name by remember(id) { mutableStateOf(old?.name ?: "") }
    var plate by remember(id) { mutableStateOf(old?.plate ?: "") }
    var vin by remember(id) { mutableStateOf(old?.vin ?: "") }
    var profile by remember(id) { mutableStateOf(old?.profileId ?: S.s.profileId) }
    var ask by remember { mutableStateOf(false) }
    val clean = TuroCapture.cleanVin(vin)
    // A blank VIN is allowed; any other VIN must clean up to a valid one that no other car already
    // uses.
    val vinErr = when {
        vin.isBlank() -> null
        clean == null -> "turo_vin_bad"
        S.d.byVin(clean)?.let { it.id != id } == true -> "turo_vin_used"
        else -> null
    }
    OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text(L.t(lang, "turo_name")) }, singleLine = true)
    OutlinedTextField(plate, { plate = it }, Modifier.fillMaxWidth(), label = { Text(L.t(lang, "turo_plate")) }, singleLine = true)
    OutlinedTextField(vin, { vin = it }, Modifier.fillMaxWidth(), label = { Text(L.t(lang, "turo_vin")) }, singleLine = true,
        isError = vinErr != null, supportingText = vinErr?.let { k -> { Text(L.t(lang, k)) } })
    Text(L.t(lang, "turo_profile"), fontWeight = FontWeight.SemiBold)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        S.vm.registry.all().forEach { p ->
            FilterChip(selected = profile == p.id, onClick = { profile = p.id }, label = { Text(p.title.get(lang)) })
        }
    }
    // Offered only while connected: fills the VIN from the session if it has one, and sets the
    // profile to the current one.
    if (TuroCapture.connected(S.st)) OutlinedButton({
        S.st.vin?.vin?.let { vin = it }
        profile = S.vm.profile.id
    }) { Text(L.t(lang, "turo_take_connected")) }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Button({
            // A new car gets a fresh id and a creation time; the name and plate are trimmed, an
            // empty plate is stored as null, and the VIN is stored in its cleaned form.
            val base = old ?: FleetCar(S.c.newId(), "", createdAt = System.currentTimeMillis())
            S.c.putCar(base.copy(name = name.trim(), vin = clean, profileId = profile, plate = plate.trim().ifEmpty { null }))
            S.back()
        }, enabled = name.isNotBlank() && vinErr == null) { Text(L.t(lang, "turo_save")) }
        if (old != null) OutlinedButton({ ask = true }) { Text(L.t(lang, "turo_delete")) }
    }
    // Maintenance is shown only for a car that is already saved.
    if (old != null) CarMaint(S, old)
    // Both buttons delete: confirm takes the car's reports with it, dismiss keeps them, and only
    // tapping outside cancels.
    if (ask) AlertDialog(
        onDismissRequest = { ask = false },
        title = { Text(L.t(lang, "turo_del_car")) },
        text = { Text(L.t(lang, "turo_del_car_reports")) },
        confirmButton = { TextButton({ ask = false; S.c.deleteCar(id, true); S.back() }) { Text(L.t(lang, "turo_del_all")) } },
        dismissButton = { TextButton({ ask = false; S.c.deleteCar(id, false); S.back() }) { Text(L.t(lang, "turo_del_keep")) } },
    )
}

/** A fleet car's maintenance items, most urgent first: Done (today, its last odometer) and edit, kept through the book. */
@Composable
private fun CarMaint(S: Ui, car: FleetCar) {
    val lang = S.lang
    val maint by S.book.maint.collectAsStateWithLifecycle()
    var edit by remember { mutableStateOf<MaintenanceItem?>(null) }
    val today = LocalDate.now()
    // The car's last known odometer from its rentals and trips; with none it is null, so Done then
    // records no distance.
    val odo = FleetMaint.lastOdo(car, S.d.rentals, S.trips)?.km
    Text(L.t(lang, "turo_maint"), fontSize = 17.sp, fontWeight = FontWeight.Bold)
    Hint(L.t(lang, "turo_maint_hint"))
    // Lists the item and status pairs in the order schedule returns them; the cards and the dialog
    // are MaintScreen's, writing to the book's maintenance data instead of the graph's.
    FleetMaint.schedule(car, maint.items, odo, today, maint.limits).forEach { (i, r) ->
        MaintItemCard(i, r, S.s, lang, onDone = { S.book.updateMaint { it.put(i.done(today, odo)) } }) { edit = i }
    }
    edit?.let { MaintEditDialog(it, S.s, lang, { edit = null }, S.book::updateMaint) }
}

// ── trips ────────────────────────────────────────────────────────────────
@Composable
private fun TripsPage(S: Ui) {
    val lang = S.lang
    val live by S.c.live.collectAsStateWithLifecycle()
    val set = S.d.settings
    fun put(x: (TuroSettings) -> TuroSettings) = S.book.update { it.copy(settings = x(it.settings)) }
    Hint(L.t(lang, "turo_trip_big"))
    // Copied to a local so the when below can smart-cast it.
    val now = live
    // A running trip comes first; otherwise the text says why no trip is running: no cars, not
    // connected, or waiting.
    Text(when {
        now != null -> "${L.t(lang, "turo_trip_now")}: ${S.f.trip(now)}"
        S.d.cars.isEmpty() -> L.t(lang, "turo_trip_nocar")
        !TuroCapture.connected(S.st) -> L.t(lang, "turo_trip_off")
        else -> L.t(lang, "turo_trip_wait")
    }, fontWeight = FontWeight.SemiBold)
    SwitchRow(L.t(lang, "turo_trip_log"), set.logTrips) { v -> put { it.copy(logTrips = v) } }
    Text(L.t(lang, "turo_limits"), fontWeight = FontWeight.Bold)
    val cfg = set.trip
    // Every limit change goes through sane() before it is stored.
    fun lim(f: (TripConfig) -> TripConfig) = put { it.copy(trip = f(it.trip).sane()) }
    // The fixed keys keep each field's text across recompositions; speed shows in the user's unit
    // and is stored in km/h, and an empty or non-numeric field stores nothing.
    NumIn("${L.t(lang, "turo_lim_speed")}, ${L.t(lang, if (S.s.miles) "u_mph" else "u_kmh")}", Units.dist(cfg.speedLimitKmh, S.s.miles), "s") { v ->
        v?.let { lim { c -> c.copy(speedLimitKmh = S.km(v)) } } }
    NumIn("${L.t(lang, "turo_lim_rpm")}, ${L.t(lang, "u_rpm")}", cfg.rpmLimit, "r") { v -> v?.let { lim { c -> c.copy(rpmLimit = v) } } }
    NumIn("${L.t(lang, "turo_lim_accel")}, ${L.t(lang, "turo_ms2")}", cfg.accelMs2, "a") { v -> v?.let { lim { c -> c.copy(accelMs2 = v) } } }
    NumIn("${L.t(lang, "turo_lim_brake")}, ${L.t(lang, "turo_ms2")}", cfg.brakeMs2, "b") { v -> v?.let { lim { c -> c.copy(brakeMs2 = v) } } }
    if (S.trips.isEmpty()) Hint(L.t(lang, "turo_no_trips"))
    // Newest trip first; a trip with no matching car shows as unassigned.
    S.trips.sortedByDescending { it.start }.forEach { t ->
        Block({ S.go(TRIP + t.id) }) {
            Text("${S.f.date(t.start)} · ${S.d.car(t.carId)?.name ?: L.t(lang, "turo_unassigned")}", fontWeight = FontWeight.SemiBold)
            Text(S.f.trip(t))
        }
    }
}

/** One trip: summary, events, recount, dashboard reading, its rental, delete. */
@Composable
private fun TripPage(S: Ui, id: String) {
    val lang = S.lang
    val f = S.f
    // Shows nothing if the id finds no trip.
    val t = S.trips.firstOrNull { it.id == id } ?: return
    val sm = t.summary
    // The dashboard reading is held here until Save and keyed on the trip id; Save is enabled only
    // when it differs from the stored value.
    var dash by remember(id) { mutableStateOf(t.dashKm) }
    var ask by remember { mutableStateOf(false) }
    Text("${L.t(lang, "turo_trip")} · ${f.date(t.start)}", fontSize = 20.sp, fontWeight = FontWeight.Bold)
    Text(S.d.car(t.carId)?.name ?: L.t(lang, "turo_unassigned"))
    // Each pair is a text key and its formatted value, one row each.
    listOf(
        "turo_path" to f.dist(sm.distanceKm, 1), "turo_path_ecu" to f.dist(t.ecuKm, 1),
        "turo_duration" to f.duration(sm.durationMs), "turo_moving" to f.duration(sm.movingMs),
        "turo_max_speed" to f.speed(sm.maxSpeedKmh), "turo_avg_speed" to f.speed(sm.avgMovingKmh),
        "turo_max_rpm" to f.rpm(sm.maxRpm), "turo_gaps" to sm.gaps.toString(),
    ).forEach { (k, v) -> Row { Text(L.t(lang, k), Modifier.weight(1f)); Text(v, fontWeight = FontWeight.SemiBold) } }
    if (sm.gaps > 0) Hint(L.t(lang, "turo_gaps_note"))
    Text(L.t(lang, "turo_events"), fontWeight = FontWeight.Bold)
    if (t.events.isEmpty()) Hint(L.t(lang, "turo_no_events"))
    t.events.forEach { Text(f.event(it)) }
    // Recount needs the trip's raw data and is enabled only when the current limits differ from
    // those the trip was counted with.
    if (t.hasRaw) OutlinedButton({ S.book.recount(t, S.d.settings.trip) }, enabled = t.config != S.d.settings.trip) { TripRecountLabel(S) }
    Text(L.t(lang, "turo_trip_dash"), fontWeight = FontWeight.Bold)
    if (t.odoEndKm == null) Hint(L.t(lang, "turo_trip_dash_none"))
    else Text("${L.t(lang, "turo_odo_ecu")}: ${f.dist(t.odoEndKm)}")
    // Typed in the user's unit and kept in km; clearing the field sets null, which Save then
    // stores.
    NumIn(L.t(lang, "turo_odo_dash_in", "u" to L.t(lang, if (S.s.miles) "u_mi" else "u_km")),
        t.dashKm?.let { Units.dist(it, S.s.miles) }, id) { v -> dash = v?.let(S::km) }
    Button({ S.c.setTripDash(t, dash) }, enabled = dash != t.dashKm) { Text(L.t(lang, "turo_save")) }
    Text(L.t(lang, "turo_trip_rental"), fontWeight = FontWeight.Bold)
    // The chips get the rental this trip belongs to, if any.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) { TripPageRentalChips(S, t, S.d.rentalOfTrip(t.id)) }
    OutlinedButton({ ask = true }) { Text(L.t(lang, "turo_delete")) }
    // Deleting also leaves the page.
    if (ask) Confirm(S, L.t(lang, "turo_del_trip"), { ask = false }) { S.c.deleteTrip(t.id); S.back() }
}

/**
 * Fixed about texts, followed by the same location setting as the photo block.
 */
@Composable
private fun AboutPage(S: Ui) {
    Text(L.t(S.lang, "turo_about"), fontSize = 20.sp, fontWeight = FontWeight.Bold)
    listOf("turo_about_text", "turo_about_not", "turo_about_privacy", "turo_about_claim", "turo_about_move")
        .forEach { Text(L.t(S.lang, it)) }
    Block { GeoSetting(S) }
}

// ── small parts ──────────────────────────────────────────────────────────
/** A value typed in the user's units, back in km. */
private fun Ui.km(v: Double) = Units.km(v, s.miles)

/**
 * A full-width card holding a column; the card is clickable only when onClick is given.
 */
@Composable
private fun Block(onClick: (() -> Unit)? = null, content: @Composable ColumnScope.() -> Unit) =
    Card(Modifier.fillMaxWidth().then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp), content = content)
    }

/**
 * Muted secondary text.
 */
@Composable
private fun Hint(text: String) = Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp)

/** A text field holding its own text; [key] resets it to [init]. */
@Composable
private fun TextIn(label: String, init: String, key: Any?, number: Boolean = false, onChange: (String) -> Unit) {
    // The text is remembered per key, so a later change to init does not show until key changes;
    // the caller's key decides when the field reloads.
    var t by remember(key) { mutableStateOf(init) }
    // Number fields are single-line with a decimal keyboard; other fields may wrap.
    OutlinedTextField(t, { t = it; onChange(it) }, Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = number,
        keyboardOptions = if (number) KeyboardOptions(keyboardType = KeyboardType.Decimal) else KeyboardOptions.Default)
}

/**
 * Whole values show with no decimals and others with one; a comma counts as a decimal point, and
 * empty or non-numeric text is passed on as null.
 */
@Composable
private fun NumIn(label: String, v: Double?, key: Any?, onChange: (Double?) -> Unit) =
    TextIn(label, v?.let { Units.fmt(it, if (it % 1.0 == 0.0) 0 else 1) } ?: "", key, true) {
        onChange(it.trim().replace(',', '.').toDoubleOrNull())
    }

/**
 * Reloads when the photo path changes; nothing is drawn while loading or when loadThumb gives
 * null.
 */
@Composable
private fun Thumb(S: Ui, p: PhotoRef) {
    val bmp by produceState<Bitmap?>(null, p.path) { value = S.vm.loadThumb(p, 256) }
    bmp?.let { Image(it.asImageBitmap(), null, Modifier.size(96.dp)) }
}

/**
 * Closes before running the action; the confirm button always reads as delete.
 */
@Composable
private fun Confirm(S: Ui, text: String, close: () -> Unit, yes: () -> Unit) = AlertDialog(
    onDismissRequest = close,
    text = { Text(text) },
    confirmButton = { TextButton({ close(); yes() }) { Text(L.t(S.lang, "turo_delete")) } },
    dismissButton = { TextButton(close) { Text(L.t(S.lang, "cancel")) } },
)
