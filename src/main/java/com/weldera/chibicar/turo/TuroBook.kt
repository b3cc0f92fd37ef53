package com.weldera.chibicar.turo

import com.weldera.chibicar.maint.MaintData
import com.weldera.chibicar.maint.Odometer
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Booking state: fleet data and trips, persisted through an optional store. */
class TuroBook(
    val demo: Boolean,
    val store: TuroStore?,
    private val scope: CoroutineScope,
    private val io: CoroutineDispatcher,
    val maint: StateFlow<MaintData>,
    private val onMaint: ((MaintData) -> MaintData) -> Unit,
    data: TuroData,
    trips: List<Trip> = emptyList(),
    samples: Map<String, List<TripSample>> = emptyMap(),
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    private val memory = HashMap<String, List<TripSample>>(samples)

    private val _data = MutableStateFlow(data)
    val data: StateFlow<TuroData> = _data.asStateFlow()

    /** Replaced from the store by load(). */
    private val _trips = MutableStateFlow(trips)
    val trips: StateFlow<List<Trip>> = _trips.asStateFlow()

    /** True when there is no store; otherwise flips after load(). */
    private var loaded = store == null

    init {
        // Loading runs on the io dispatcher, so trips stay at the constructor value until the
        // store replies.
        if (store != null) scope.launch(io) { load() }
    }

    private fun load() {
        // The flag is set before reading, so later calls from updateTrips never reload and replace
        // newer trips.
        if (loaded) return
        loaded = true
        _trips.value = store!!.loadTrips()
        // Photos still referenced by the current fleet data are passed in so they are kept.
        store.cleanPhotos(_data.value.photoPaths())
    }

    fun update(f: (TuroData) -> TuroData) {
        val new = f(_data.value)
        // An unchanged result neither re-emits nor writes to the store.
        if (new == _data.value) return
        _data.value = new
        store?.save(new)
    }

    fun updateMaint(f: (MaintData) -> MaintData) = onMaint(f)

    /** One write path for all trip/sample mutations: store, retention, and the StateFlow stay consistent. */
    fun updateTrips(samples: Pair<String, List<TripSample>>? = null, f: (List<Trip>) -> List<Trip>) {
        if (store == null) {
            // Samples land in memory before trips re-emit.
            samples?.let { memory[it.first] = it.second }
            // Retention runs on every write, using the injected clock so it can be fixed in tests.
            _trips.value = TripRetention.apply(f(_trips.value), now())
        } else scope.launch(io) {
            // Loading first means f sees stored trips, and a later load cannot overwrite this
            // write.
            load()
            // Samples are written before the trip list that refers to them.
            samples?.let { store.saveSamples(it.first, it.second) }
            _trips.value = TripRetention.apply(f(_trips.value), now()).also { store.saveTrips(it) }
        }
    }

    fun putTrip(t: Trip, samples: List<TripSample>? = null) =
        updateTrips(samples?.let { t.id to it }) { l -> l.filter { it.id != t.id } + t }

    /** Re-crunch one trip's stored trace under `cfg`. */
    fun recount(t: Trip, cfg: TripConfig) {
        scope.launch {
            val s = if (store == null) memory[t.id].orEmpty() else withContext(io) { store.loadSamples(t.id) }
            // Fewer than two samples gives nothing to analyse, so the trip keeps its old summary.
            if (s.size < 2) return@launch
            val r = TripAnalyzer.analyze(s, cfg)
            updateTrips {
                it.map { x ->
                    if (x.id == t.id) x.copy(
                        summary = r.summary, events = r.events,
                        config = cfg,
                    ) else x
                }
            }
        }
    }

    /** Sync one car's odo to its latest known reading. No-op when unmeasured or already in sync. */
    fun syncOdo(carId: String) {
        val car = _data.value.car(carId) ?: return
        val odo = FleetMaint.lastOdo(car, _data.value.rentals, _trips.value) ?: return
        // Only km is compared, so the same reading on a newer date changes nothing.
        if (maint.value.odo[car.id]?.km == odo.km) return
        val date = Instant.ofEpochMilli(odo.time).atZone(ZoneId.systemDefault()).toLocalDate()
        // An "ecu" source is recorded as "obd"; every other source becomes "user".
        updateMaint { it.copy(odo = it.odo + (car.id to Odometer(odo.km, date, if (odo.source == "ecu") "obd" else "user"))) }
    }
}
