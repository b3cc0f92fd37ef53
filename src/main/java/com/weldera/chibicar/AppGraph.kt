package com.weldera.chibicar

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Build
import android.util.Log
import com.weldera.chibicar.maint.MaintData
import com.weldera.chibicar.maint.MaintNotifier
import com.weldera.chibicar.maint.Odometer
import com.weldera.chibicar.maint.OdometerGuard
import com.weldera.chibicar.net.AppId
import com.weldera.chibicar.net.AppNetwork
import com.weldera.chibicar.net.AppUpdate
import com.weldera.chibicar.net.Banner
import com.weldera.chibicar.net.FixtureFetcher
import com.weldera.chibicar.net.HttpsFetcher
import com.weldera.chibicar.net.LocalSlot
import com.weldera.chibicar.net.ServerRepo
import com.weldera.chibicar.obd.DtcBase
import com.weldera.chibicar.plugin.FeatureState
import com.weldera.chibicar.plugin.ServerFlags
import com.weldera.chibicar.profile.JsonProfile
import com.weldera.chibicar.profile.ObdbRepository
import com.weldera.chibicar.profile.ProfileRegistry
import com.weldera.chibicar.profile.VehicleProfile
import com.weldera.chibicar.service.ObdService
import com.weldera.chibicar.session.AdapterConnector
import com.weldera.chibicar.session.ObdSession
import com.weldera.chibicar.telemetry.KeystoreVinCipher
import com.weldera.chibicar.telemetry.TelemetryClient
import com.weldera.chibicar.telemetry.TelemetryRunner
import com.weldera.chibicar.telemetry.VinVault
import com.weldera.chibicar.transport.AndroidAdapterScanner
import com.weldera.chibicar.transport.BleTransport
import com.weldera.chibicar.transport.BtClassicTransport
import com.weldera.chibicar.transport.TransportKind
import com.weldera.chibicar.turo.RentalDoc
import com.weldera.chibicar.turo.TuroBook
import com.weldera.chibicar.turo.TuroCapture
import com.weldera.chibicar.turo.TuroController
import com.weldera.chibicar.turo.TuroDemo
import com.weldera.chibicar.turo.TuroLocation
import com.weldera.chibicar.turo.TuroPhotos
import com.weldera.chibicar.turo.TuroStore
import com.weldera.chibicar.ui.AppSettings
import com.weldera.chibicar.ui.L
import com.weldera.chibicar.ui.SettingsStore
import com.weldera.chibicar.update.SelfUpdate
import com.weldera.chibicar.update.UpdState
import com.weldera.chibicar.warn.PreFailureMonitor
import com.weldera.chibicar.warn.Warning
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlin.math.abs

class AppGraph(internal val app: Application) {

    /**
     * SupervisorJob keeps one failed child from cancelling the others. Main.immediate runs a
     * launch called on the main thread at once, up to its first suspension.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private val store = SettingsStore(app)
    internal val _settings = MutableStateFlow(store.load())
    val settings: StateFlow<AppSettings> = _settings.asStateFlow()

    // built-ins + the JSON mirror of the open profile database
    val registry = ProfileRegistry.withBuiltIns().also { reg ->
        reg.obdb = ObdbRepository({ path ->
            app.assets.open(path).bufferedReader().use { it.readText() }
        })
        // Shipped per-model definitions (assets/profiles/<id>/profile.json),
        // one folder each.
        runCatching {
            // A missing profiles folder, or one folder that fails to read or parse, is skipped.
            // The built-ins and the other profiles still register.
            app.assets.list("profiles")?.forEach { id ->
                runCatching {
                    reg.register(JsonProfile.parse(
                        app.assets.open("profiles/$id/profile.json")
                            .bufferedReader().use { it.readText() }
                    ))
                }
            }
        }
    }

    /**
     * This is looked up on every read, so it always follows the current profileId.
     */
    val profile: VehicleProfile
        get() = registry.get(_settings.value.profileId)

    val session = ObdSession(scope).apply {
        autoReadDtc = true
        applySettings(this, _settings.value)
    }

    /**
     * This is null on devices without Bluetooth, and then transport yields no transport.
     */
    val btAdapter: BluetoothAdapter? = runCatching {
        (app.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
    }.getOrNull()

    val connector = AdapterConnector(
        scope, session,
        scanner = AndroidAdapterScanner(app, btAdapter),
        profile = { profile },
        last = { _settings.value.lastAdapter },
        remember = { cand ->
            updateSettings { s -> s.copy(lastAdapter = cand) }
        },
        transport = { cand, ch ->
            btAdapter?.let {
                if (ch == TransportKind.BLE)
                    BleTransport(app, it, cand.address, cand.name)
                else BtClassicTransport(it, cand.address, cand.name)
            }
        },
        onAttempt = { ObdService.start(app) }
    )

    internal val _dtcBase = MutableStateFlow(DtcBase.EMPTY)
    val dtcBase: StateFlow<DtcBase> = _dtcBase.asStateFlow()

    val appId = AppId(BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE)
    internal val network by lazy {
        // canned server answers for runs without a server, when the folder is there
        val fixtures = java.io.File(app.filesDir, "net_fixture")
        AppNetwork(
            fetcher = if (fixtures.isDirectory) FixtureFetcher(fixtures) else HttpsFetcher(),
            log = { Log.i("ChibiCarNet", it) },
        )
    }
    internal val repo by lazy {
        ServerRepo(java.io.File(app.filesDir, "server"), network, appId)
    }

    /**
     * This is lazy because the rental lambda reaches turo, which is declared further down. The
     * first use is in init, after turo exists.
     */
    private val telemetry by lazy {
        val consent = { _settings.value.consent }
        TelemetryRunner(
            scope = scope, io = Dispatchers.IO.limitedParallelism(1),
            state = session.state,
            profile = { profile },
            consent = consent,
            client = TelemetryClient(java.io.File(app.filesDir, "telemetry"), network,
                appId.versionName, consent),
            vault = VinVault(java.io.File(app.filesDir, "vin/vin.bin"), KeystoreVinCipher()),
            rental = { s -> turo.isRental(s) },
        )
    }

    // telemetry stays off under Robolectric
    private val telemetryOn = Build.FINGERPRINT != "robolectric"

    internal val _flags = MutableStateFlow(ServerFlags.NONE)
    val flags: StateFlow<ServerFlags> = _flags.asStateFlow()
    internal val _banner = MutableStateFlow<Pair<Banner, java.io.File?>?>(null)
    /** The active banner with its file (none for a text-only banner). */
    val banner: StateFlow<Pair<Banner, java.io.File?>?> = _banner.asStateFlow()
    internal val _update = MutableStateFlow<AppUpdate?>(null)
    val update: StateFlow<AppUpdate?> = _update.asStateFlow()
    /** Local banner slots. */
    internal val _bannerSlots = MutableStateFlow<List<LocalSlot>>(emptyList())
    val bannerSlots: StateFlow<List<LocalSlot>> = _bannerSlots.asStateFlow()
    private val _updState = MutableStateFlow(UpdState.IDLE)
    val updState: StateFlow<UpdState> = _updState.asStateFlow()
    // state of the last server pass, shown to the user
    enum class NetUi { IDLE, BUSY, OK, OFFLINE }
    internal val _net = MutableStateFlow(NetUi.IDLE)
    val net: StateFlow<NetUi> = _net.asStateFlow()

    /** The user's feature switches together with the server's flags. */
    fun features(): FeatureState = FeatureState(_settings.value.features, _flags.value)

    // maintenance store (plain JSON)
    private val maintFile = java.io.File(app.filesDir, "maintenance.json")
    /**
     * A missing or unreadable file passes null to parse.
     */
    private val _maint = MutableStateFlow(
        MaintData.parse(runCatching { maintFile.readText() }.getOrNull())
    )
    val maint: StateFlow<MaintData> = _maint.asStateFlow()

    // an odometer reading the guard wants the driver to confirm
    private val _oddOdo = MutableStateFlow<Double?>(null)
    val oddOdo: StateFlow<Double?> = _oddOdo.asStateFlow()
    // the reading the driver rejected, so the same reading is not asked again
    private var rejectedOdo: Double? = null

    // Offline rental records.
    internal val turoStore = TuroStore(java.io.File(app.filesDir, "turo")) {
        Log.w("ChibiCarTuro", it)
    }
    // single-threaded dispatcher for the rental books
    private val turoIo = Dispatchers.IO.limitedParallelism(1)
    /**
     * The demo book keeps its maintenance in its own flow, so demo edits never reach
     * maintenance.json.
     */
    val turo = TuroController(
        scope = scope,
        session = session,
        profile = { profile },
        profileById = { id -> registry.get(id) },
        real = TuroBook(false, turoStore, scope, turoIo, _maint,
            { f -> updateMaint(f) }, turoStore.load()),
        makeDemo = {
            val world = TuroDemo.world(System.currentTimeMillis(),
                _settings.value.lang, tiresTitle())
            val m = MutableStateFlow(world.maint)
            TuroBook(true, null, scope, turoIo, m, { f -> m.value = f(m.value) },
                world.data, world.trips, world.samples)
        },
        // read when asked, in the current language
        tiresTitle = { tiresTitle() },
        afterOdo = { MaintNotifier.check(app, this) },
    )
    private fun tiresTitle(): String =
        L.t(_settings.value.lang, "turo_tires")
    val turoPhotos = TuroPhotos(app, turoStore)
    // photos still being saved
    private val _turoPhotoBusy = MutableStateFlow(0)
    val turoPhotoBusy: StateFlow<Int> = _turoPhotoBusy.asStateFlow()

    /** Saves a picked photo and attaches it to the draft; the busy count
     *  covers the whole run. */
    fun turoPhoto(draftId: String, raw: String, label: String) {
        // resolved once, so the photo lands in the book that was open when it was picked
        val book = turo.book.value
        // The timestamp is taken at pick time, not after the save finishes.
        val taken = System.currentTimeMillis()
        // The count is raised before the launch so the UI shows busy at once. The finally block
        // lowers it on every exit, including the early returns and failures.
        _turoPhotoBusy.value += 1
        scope.launch {
            try {
            if (!turoPhotos.taken(raw)) return@launch
            // location only when the book's geo setting is on
            val fix = if (book.data.value.settings.geo == true) TuroLocation.once(app)
                      else null
            // A null ref means the photo was not saved, and nothing is attached.
            val ref = withContext(Dispatchers.IO) {
                stampTuroPhoto(raw, label, taken, fix)
            } ?: return@launch
            turo.addPhoto(book, draftId, ref)
            } finally {
                _turoPhotoBusy.value -= 1
            }
        }
    }

    /** The inspection PDF on disk, or null when the rental is unknown.
     *  Demo rentals render into cacheDir. */
    suspend fun turoPdf(rentalId: String): java.io.File? {
        val book = turo.book.value
        val data = book.data.value
        val rental = data.rental(rentalId) ?: return null
        val s = _settings.value
        val doc = RentalDoc.build(
            lang = s.lang, miles = s.miles, rental = rental,
            car = data.car(rental.carId),
            trips = TuroCapture.tripsOf(rental, book.trips.value),
            base = _dtcBase.value, demo = book.demo)
        // Demo PDFs go to cacheDir, and real ones go to the rental store.
        val out = if (book.demo) java.io.File(app.cacheDir, "turo_demo")
                  else turoStore.pdf
        return withContext(Dispatchers.IO) {
            renderRentalPdf(this@AppGraph, doc, out, rental)
        }
    }

    private fun applySettings(s: ObdSession, a: AppSettings) {
        s.pollIntervalMs = a.pollIntervalMs
        s.timeoutMs = a.timeoutMs
        s.autoReconnect = a.autoReconnect
    }

    fun updateSettings(f: (AppSettings) -> AppSettings) {
        val old = _settings.value
        val new = f(old)
        _settings.value = new
        store.save(new)
        applySettings(session, new)
        // _settings is already the new value here, so profile and ensureMaintTemplates see the new
        // car.
        if (new.profileId != old.profileId) {
            // a different car is a different monitor, and the last car's odometer
            // says nothing about this one
            monitor.reset()
            _oddOdo.value = null; rejectedOdo = null
            session.switchProfile(registry.get(new.profileId))
            ensureMaintTemplates()
        }
        if (new.consent != old.consent) {
            // consent changed: apply at once
            if (old.consent.vin && !new.consent.vin) telemetry.vinOff()
            // This fires only on the first acceptance, not on every consent edit.
            if (!old.consent.accepted && new.consent.accepted) refreshServer()
            if (telemetryOn) telemetry.kick()
        }
    }

    internal val monitor = PreFailureMonitor()
    internal val _warnings = MutableStateFlow<List<Warning>>(emptyList())
    val warnings: StateFlow<List<Warning>> = _warnings.asStateFlow()

    /** Odometer from the bus into maintenance: automatic when it is plausible,
     *  asked for when it is odd, dropped when it is invalid. */
    internal fun offerOdometer(km: Double) {
        // Readings are kept per profile id.
        val known = _maint.value.odo[profile.id]
        // A difference under 0.05 km (50 m) counts as the same reading. For example, 12345.02
        // against 12345.06 is skipped.
        if (known != null && abs(known.km - km) < 0.05) return   // unchanged
        // The exact reading the driver rejected is not offered again.
        if (OdometerGuard.alreadyRejected(rejectedOdo, km)) return
        // Any verdict other than ACCEPT or INVALID is held in oddOdo for the driver to confirm.
        when (OdometerGuard.check(known?.km, km)) {
            OdometerGuard.Verdict.ACCEPT -> setOdometer(km, "obd")
            OdometerGuard.Verdict.INVALID -> Unit   // invalid: ignored
            else -> _oddOdo.value = km
        }
    }

    /** Records a mileage for the current profile and re-checks the
     *  maintenance reminders. */
    fun setOdometer(km: Double, source: String) {
        // A manual or accepted entry clears any pending question.
        _oddOdo.value = null
        updateMaint { it.copy(odo = it.odo + (profile.id to Odometer(km, LocalDate.now(), source))) }
        MaintNotifier.check(app, this)   // interval items may just have come due
    }

    fun rejectOdometer() {
        // With nothing pending, this stores null and so clears an earlier rejection.
        rejectedOdo = _oddOdo.value
        _oddOdo.value = null
    }

    private fun saveMaint(d: MaintData) {
        // Memory is updated first, so observers see the change even if the disk write fails. Write
        // errors are swallowed.
        _maint.value = d
        // write beside the file, then replace it
        runCatching {
            // The full text goes to a side file first, so maintenance.json is never left half
            // written.
            val tmp = java.io.File("${maintFile.path}.part")
            tmp.writeText(d.toJson())
            if (maintFile.exists()) maintFile.delete()
            tmp.renameTo(maintFile)
        }
    }

    fun updateMaint(f: (MaintData) -> MaintData) {
        saveMaint(f(_maint.value))
    }

    private fun ensureMaintTemplates() {
        val p = profile
        val after = _maint.value.ensureTemplates(p.id, p.drive)
        // The file is written only when templates were actually added.
        if (after != _maint.value) saveMaint(after)
    }

    /** Syncs with the server once consent is given; one pass at a time. */
    fun refreshServer(force: Boolean = false) {
        if (!_settings.value.consent.accepted) return   // no network before consent
        // With Main.immediate, a call on the main thread sets BUSY before this returns, so a
        // second call is turned away.
        if (_net.value == NetUi.BUSY) return            // one pass, not two at once
        if (telemetryOn) telemetry.kick()
        // Features and language are captured now, so the pass uses the settings at call time.
        val features = _settings.value.features
        val lang = _settings.value.lang
        scope.launch {
            val before = _net.value
            _net.value = NetUi.BUSY
            refreshServerState(this@AppGraph, force, features, lang)
            // only a forced pass drives the indicator; an unforced one puts it back
            if (!force) _net.value = before
        }
    }

    fun dismissUpdate() { _update.value = null }

    fun installUpdate() {
        val u = _update.value ?: return
        // A second tap while downloading does not start another download.
        if (!u.installable || _updState.value == UpdState.DOWNLOADING) return
        // Without install permission, the user is sent to the system screen. A later call retries
        // from the start.
        if (!SelfUpdate.canInstall(app)) {
            _updState.value = UpdState.NEED_PERMISSION
            SelfUpdate.openPermissionScreen(app)
            return
        }
        _updState.value = UpdState.DOWNLOADING
        scope.launch {
            val (state, apk) = withContext(Dispatchers.IO) { downloadAndVerify(this@AppGraph, u) }
            // The installer is launched only for INSTALLING with a file. A failed launch becomes
            // DOWNLOAD_ERROR, and any other download state is shown as it is.
            _updState.value = if (state == UpdState.INSTALLING && apk != null) {
                if (SelfUpdate.launchInstaller(app, apk)) UpdState.INSTALLING
                else UpdState.DOWNLOAD_ERROR
            } else state
        }
    }

    /**
     * This runs after every property above is set, so monitor, turo and the flows exist here.
     */
    init {
        // load the DTC base off the main thread
        scope.launch { _dtcBase.value = withContext(Dispatchers.Default) { loadDtcBase(this@AppGraph) } }
        // flags and banner from the app's local files, off the main thread
        scope.launch {
            // The lazy repo, and with it the network, is first built here on the IO dispatcher.
            val (bundleFlags, active) = withContext(Dispatchers.IO) {
                loadFlagsAndBanner(this@AppGraph)
            }
            _flags.value = bundleFlags
            _banner.value = active
            _bannerSlots.value = withContext(Dispatchers.IO) { loadSlotsFor(this@AppGraph, _settings.value.lang) }
            // clean up what earlier updates left behind
            SelfUpdate.clean(app)
        }
        // This gives the startup profile its maintenance templates, as a profile change does.
        ensureMaintTemplates()
        scope.launch { watchWarnings() }
        turo.start()
        if (telemetryOn) telemetry.start()
    }
}
