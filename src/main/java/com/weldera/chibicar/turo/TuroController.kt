package com.weldera.chibicar.turo

import com.weldera.chibicar.dash.Sig
import com.weldera.chibicar.dash.SignalResolver
import com.weldera.chibicar.profile.VehicleProfile
import com.weldera.chibicar.session.ConnState
import com.weldera.chibicar.session.ObdSession
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/** Turo fleet controller: binds the real or demo [TuroBook] to the live [ObdSession],
 *  logs trips while connected, and drives the rental capture drafts and fleet edits. */
class TuroController(
    private val scope: CoroutineScope,
    private val session: ObdSession,
    private val profile: () -> VehicleProfile,
	private val profileById: (String?) -> VehicleProfile,
    /** The real fleet book. */
    val real: TuroBook,
    /** Builds the demo book the first time a demo session starts. */
    private val makeDemo: () -> TuroBook,
    /** Title handed to [FleetMaint] when a car's maintenance entries are ensured. */
    private val tiresTitle: () -> String,
    /** Called after a book's odometer sync, so the shell can refresh what it holds. */
    internal val afterOdo: () -> Unit = {},
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    companion object {
        const val LIVE_SEC = 5L
        const val ODO_SEC = 60L
        const val SAVE_SEC = 60L
    }

    /** The book the Fleet drawer binds to: the real book, or the demo book during a demo session. */
    private val _book = MutableStateFlow(real)
    val book: StateFlow<TuroBook> = _book.asStateFlow()
    private var demoBook: TuroBook? = null
    private fun bookFor(demo: Boolean): TuroBook =
        if (demo) (demoBook ?: makeDemo().also { demoBook = it }) else real

    // ── the live trip logger ──────────────────────────────────────────────
    private val logger = TripLogger { l -> "t" + l }
    private val _live = MutableStateFlow<Trip?>(null)
    val live: StateFlow<Trip?> = _live.asStateFlow()

    private val _capture = MutableStateFlow(CaptureState.IDLE)
    val capture: StateFlow<CaptureState> = _capture.asStateFlow()

    /** A fresh random id. */
    fun newId(): String = UUID.randomUUID().toString()

    /** Starts the trip ticker: whenever the session's connected/demo/adapter state changes,
     *  flushes the running trip, binds the book for the mode and ticks once a second while
     *  connected. Returns the Job (cancel on shutdown). */
    fun start(): Job = scope.launch {
        // Only the connected flag, the demo flag and the adapter name matter, so repeated session
        // states do not restart the loop. Demo counts only while not IDLE, so a FAILED demo
        // session still binds the demo book but does not tick.
        session.state
            .map { Triple(it.conn != ConnState.IDLE && it.conn != ConnState.FAILED, it.demo && it.conn != ConnState.IDLE, it.adapterName) }
            .distinctUntilChanged()
            .collectLatest { (on, demo, _) ->
                endTrip(_book.value)                        // flush any old-book trip on a source switch / disconnect
                _book.value = bookFor(demo)                 // bind the book for this mode
                _capture.value = CaptureState.IDLE          // reset the capture state
                var sec = 0L
                // The loop has no exit of its own while connected; collectLatest cancels it at the
                // delay when the state changes. sec starts at 0, so the first tick polls the
                // odometer and publishes the live trip.
                while (on) { tick(_book.value, sec); sec += 1; delay(1000) }
            }
    }

    private fun tick(b: TuroBook, sec: Long) {
        val d = b.data.value
        // With no cars or trip logging switched off, a running trip is closed and saved instead of
        // ticked.
        if (d.cars.isEmpty() || !d.settings.logTrips) { if (logger.active != null) endTrip(b); return }
        val st = session.state.value; val p = profile(); val t = now()
        val before = logger.active
        val tk = TripTick(t, SignalResolver.speed(st, p, t), st.speedAt,
            SignalResolver.values(st, p)[Sig.RPM], st.vin?.vin)
        // A trip the logger closes on this tick is saved before the newly active one is looked at.
        val closed = logger.tick(tk) { x -> TripLogger.carFor(d, x, p.id) }
        if (closed != null) save(b, closed)
        val a = logger.active
        if (a == null) { _live.value = null; return }
        // Poll the odometer when a trip opens and every ODO_SEC seconds after.
        if (a !== before || sec % ODO_SEC == 0L) {
          // Runs off the tick. The reading lands on the trip object captured here, even if that
          // trip has closed by the time the read returns. The start is set from the first reading
          // only; the end is overwritten by every reading.
          scope.launch {
            session.readOdometer()?.let { od ->
              if (a.odoStartKm == null) a.odoStartKm = od
              a.odoEndKm = od
            }
          }
        }
        // The live trip is republished when a trip opens and every LIVE_SEC seconds, not on every
        // tick.
        if (a !== before || sec % LIVE_SEC == 0L) _live.value = withCar(b, TripLogger.toTrip(a, d.settings.trip))
        // Saves at sec 59, 119, ..., one second before the odometer poll at 60, 120, ...; only
        // trips that TripLogger.worth accepts are stored mid-drive.
        if (sec % SAVE_SEC == SAVE_SEC - 1 && TripLogger.worth(a)) save(b, a)
    }

    /** A trip without a car id gets the car matching its VIN in this book. */
    private fun withCar(b: TuroBook, t: Trip): Trip =
        if (t.carId != null) t else t.copy(carId = t.vin?.let { b.data.value.byVin(it) }?.id)

    private fun endTrip(b: TuroBook) {
        logger.finish()?.let { save(b, it) }
        _live.value = null
    }

    /** Stores the trip with its samples, links it to the car's open rental if unlinked, then
     *  syncs the car's odometer after a short delay. */
    private fun save(b: TuroBook, a: ActiveTrip) {
        val s = b.data.value.settings
        val t = withCar(b, TripLogger.toTrip(a, s.trip))
        // ArrayList copies the samples, so later ticks adding to the active trip do not change the
        // stored list.
        b.putTrip(t, ArrayList(a.samples))
        val d = b.data.value
        // A trip already linked keeps its rental; otherwise it joins the car's open rental, if
        // any.
        if (d.rentalOfTrip(t.id) == null) d.openRental(t.carId)?.let { b.update { x -> x.linkTrip(t.id, it.id) } }
        scope.launch { delay(500); t.carId?.let(b::syncOdo); afterOdo() }
    }

    /** Reads the car into the open draft. A tap while a read is busy is ignored; the result
     *  is merged only if the same draft is still open in the same book. */
    fun readCar() {
        // Guards against a second read while one is running; it is not cleared until the read
        // returns.
        if (_capture.value == CaptureState.BUSY) return
        val b = _book.value
        val draft = b.data.value.draft ?: return
        val id = draft.id
        _capture.value = CaptureState.BUSY
        scope.launch {
            val r = session.readForReport()
            _capture.value = if (r != null) CaptureState.DONE else CaptureState.NOT_CONNECTED
            // The book identity and the draft id are checked again, so a mode switch or a new
            // draft drops the result.
            if (r != null && _book.value === b) b.update { x ->
                if (x.draft?.id == id) x.copy(draft = TuroCapture.merge(x.draft, r)) else x
            }
        }
    }

    // ── rentals ───────────────────────────────────────────────────────────
    /** Opens a start draft for the car unless it already has an open rental. */
    fun startRental(car: FleetCar) {
        _capture.value = CaptureState.IDLE // a fresh draft must not inherit the old capture state
        // If the car already has an open rental the book is left unchanged, though the capture
        // state was still reset.
        _book.value.update { b ->
            if (b.openRental(car.id) != null) b
            else b.copy(draft = TuroCapture.start(car, now(), ::newId), draftGuest = "")
        }
    }
    /** Opens an end draft for the rental. */
    fun endRental(r: Rental) {
        _capture.value = CaptureState.IDLE
        _book.value.update { b -> b.copy(draft = TuroCapture.end(r, b.car(r.carId), now(), ::newId), draftGuest = "") }
    }

    /** Commits the draft to the book and syncs the car's odometer. Returns the rental id,
     *  or null when there was no draft. */
    fun commit(): String? {
        val b = _book.value
        // The draft is read before committing so its car and rental ids survive commitDraft.
        val draft = b.data.value.draft ?: return null
        b.update { x -> x.commitDraft(now()) }
        b.syncOdo(draft.carId)
        afterOdo()
        return draft.rentalId
    }

    /** Discards the in-progress draft and deletes its photos. */
    fun dropDraft() {
        val b = _book.value
        b.data.value.draft?.let { d -> b.store?.deletePhotos(d.photos.map { it.path }) }
        b.update { it.copy(draft = null, draftGuest = "") }
    }

    /** Files a photo into the draft it was taken for; if that draft is no longer open, the
     *  photo file is deleted instead. */
    fun addPhoto(b: TuroBook, draftId: String, p: PhotoRef) {
        if (b.data.value.draft?.id == draftId) b.update { x -> x.copy(draft = x.draft?.copy(photos = x.draft.photos + p)) }
        else b.store?.deletePhotos(listOf(p.path))
    }
    /** Removes a draft photo and deletes its file. */
    fun removePhoto(p: PhotoRef) {
        val book = _book.value
        book.update { b -> b.copy(draft = b.draft?.copy(photos = b.draft.photos - p)) }
        book.store?.deletePhotos(listOf(p.path))
    }

    // ── fleet edits ───────────────────────────────────────────────────────
    fun putCar(c: FleetCar) {
        val b = _book.value
        b.update { it.putCar(c) }
        val drive = profileById(c.profileId).drive
        b.updateMaint { FleetMaint.ensure(it, c, drive, tiresTitle()) }
    }
    fun drive(c: FleetCar?) = profileById(c?.profileId).drive
    fun deleteCar(id: String, withReports: Boolean) {
        val b = _book.value
        val before = b.data.value
        b.update { it.removeCar(id, withReports) }
        // Only photo files referenced before the removal and no longer referenced after it are
        // deleted.
        b.store?.deletePhotos(before.photoPaths() - b.data.value.photoPaths())
        b.updateMaint { FleetMaint.remove(it, id) }
        if (withReports) b.updateTrips { l -> l.filter { it.carId != id } }
    }
    fun deleteRental(id: String) {
        val book = _book.value
        val before = book.data.value
        book.update { b ->
            b.copy(rentals = b.rentals.filter { it.id != id }, draft = if (b.draft?.rentalId == id) null else b.draft)
        }
        book.store?.deletePhotos(before.photoPaths() - book.data.value.photoPaths())
    }
    fun deleteTrip(id: String) { val b = _book.value; b.updateTrips { l -> l.filter { it.id != id } }; b.update { it.linkTrip(id, null) } }
    fun assignTrip(t: Trip, rentalId: String?) {
        val b = _book.value
        b.update { it.linkTrip(t.id, rentalId) }
        // A null or unknown rental only unlinks; a known rental also moves the trip to that
        // rental's car.
        b.data.value.rental(rentalId)?.let { r -> b.updateTrips { l -> l.map { if (it.id == t.id) it.copy(carId = r.carId) else it } } }
    }
    fun setTripDash(t: Trip, km: Double?) {
        val b = _book.value
        b.updateTrips { l -> l.map { if (it.id == t.id) it.copy(dashKm = km) else it } }
        scope.launch { delay(500); t.carId?.let(b::syncOdo); afterOdo() } // reconcile on the new mileage
    }

    /** Is this live vehicle a fleet car of the real book (by VIN)? Without a VIN, falls back
     *  to the car matched for the current profile. */
    fun isRental(vin: String?): Boolean {
        val d = real.data.value
        // The VIN is uppercased before the lookup.
        return if (vin != null) vin.uppercase() in d.vins()
        else TripLogger.carFor(d, null, profile().id) != null
    }
}
