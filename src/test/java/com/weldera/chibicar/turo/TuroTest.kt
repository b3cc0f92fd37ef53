/*
 * Exercises the rental section on the app's shared graph with the Elm327StandIn adapter installed
 * as the test object is built: fleet cars, check-in and check-out reports with car reads and
 * photos, the live trip log, deleting a car with its reports, and done marks on a fleet car's
 * items. Tests either drive the composed TuroSection through clickText and the local type helper
 * or call g.turo directly, then read results back from book.data. The local until polls the main
 * looper for up to 30 s because the session works on its own threads, so connect must finish
 * before any read or trip step. Photos come from answering the camera request with a real JPEG
 * file.
 */
package com.weldera.chibicar.turo

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.ViewModelProvider
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.AnnotatedString
import com.weldera.chibicar.AppGraph
import com.weldera.chibicar.ChibiCarApp
import com.weldera.chibicar.ComposeTestSupport.allTexts
import com.weldera.chibicar.ComposeTestSupport.clickText
import com.weldera.chibicar.ComposeTestSupport.idle
import com.weldera.chibicar.ComposeTestSupport.mergedNodes
import com.weldera.chibicar.ComposeTestSupport.texts
import com.weldera.chibicar.session.ConnState
import com.weldera.chibicar.stubs.Elm327StandIn
import com.weldera.chibicar.ui.AppViewModel
import com.weldera.chibicar.ui.L
import com.weldera.chibicar.ui.TuroSection
import java.io.File
import java.io.FileOutputStream
import java.time.Duration
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The rental section as a user drives it, against the stand-in adapter; real (native) graphics decode and stamp the photos. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h900dp")
class TuroTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Installed when the test instance is created, before any test body runs.
     */
    private val elm = Elm327StandIn.install(app)
    /**
     * The application's shared graph, unlike the fresh AppGraph(app) used later to read stored
     * state back.
     */
    private val g: AppGraph = ChibiCarApp.graph(app)
    /**
     * A getter, so each use sees the book's current value.
     */
    private val book get() = g.turo.book.value
    /**
     * English texts, with key-value pairs filled into placeholders such as n and u.
     */
    private fun t(key: String, vararg kv: Pair<String, Any?>) = L.t("en", key, *kv)

    /** Runs the main looper until [ok] holds (the session talks to the stand-in on its threads). */
    private fun until(what: String, ok: () -> Boolean) {
        // Wall-clock limit of 30 s; each round advances the looper by 10 ms and sleeps 2 ms so
        // other threads can run.
        val end = System.currentTimeMillis() + 30_000
        while (!ok()) {
            check(System.currentTimeMillis() < end) { "no $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(2)
        }
    }

    private fun connect() {
        g.connector.findAndConnect()
        until("connection") { g.session.state.value.conn == ConnState.CONNECTED }
    }

    private fun type(a: Activity, label: String, text: String) {
        // The field is found by its label text among nodes with a SetText action; first throws if
        // none matches.
        val n = mergedNodes(a).first { SemanticsActions.SetText in it.config && label in texts(it) }
        n.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        idle()
    }

    /** Answers the camera the way the system does: the picture lands in the EXTRA_OUTPUT file. */
    private fun takePicture(a: Activity) {
        val sa = shadowOf(a)
        // The next activity started for a result must be the camera request.
        val req = sa.nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, req.intent.action)
        val uri = req.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        // Writes into the app's turo/photos folder under the name taken from the output URI, where
        // the app expects the picture: a 320×240 JPEG at quality 90.
        FileOutputStream(File(app.filesDir, "turo/photos/${uri.lastPathSegment}")).use {
            Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        // The result intent carries no data; the picture is only in the file the request named.
        sa.receiveResult(req.intent, Activity.RESULT_OK, Intent())
    }

    private fun report(a: Activity, dashKm: String) {
        clickText(a, t("turo_read_car"))
        // Waits for capture to reach DONE before typing the dashboard mileage.
        until("car read") { g.turo.capture.value == CaptureState.DONE }
        idle()
        // The label is built with the km unit, matching the field's text.
        type(a, t("turo_odo_dash_in", "u" to t("u_km")), dashKm)
    }

    @Test
    fun carCheckInWithReadAndPhotoCheckOutCompareAndPdf() {
        // Sets English and records consent before connecting.
        g.updateSettings { it.copy(lang = "en", consentVersion = "2026-12-01") }
        connect()
        val a = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        a.setContent { TuroSection(ViewModelProvider(a)[AppViewModel::class.java], "en") {} }
        idle()
        // a car, taken from the connected one
        clickText(a, t("turo_tab_fleet"))
        clickText(a, t("turo_add_car"))
        type(a, t("turo_name"), "Corolla")
        clickText(a, t("turo_take_connected"))
        clickText(a, t("turo_save"))
        // single() requires exactly one saved car, and its VIN must be the connected adapter's.
        val car = book.data.value.cars.single()
        assertEquals(elm.vin, car.vin)
        // check-in: read, dashboard mileage, an odometer photo
        clickText(a, t("turo_tab_rentals"))
        clickText(a, t("turo_start"))
        clickText(a, t("turo_car_now", "n" to "Corolla"))
        report(a, "48213")
        clickText(a, t("turo_ph_odo"))
        takePicture(a)
        // Waits until the draft holds one photo and turoPhotoBusy has dropped to 0, since the
        // photo is processed asynchronously.
        until("photo") { book.data.value.draft?.photos?.size == 1 && g.turoPhotoBusy.value == 0 }
        idle()
        clickText(a, t("turo_save_report"))
        val r = book.data.value.rentals.single()
        // The check-in keeps the ECU odometer read from the car, 48 213 km.
        assertEquals(48_213.0, r.start!!.ecuOdoKm)
        assertTrue(File(app.filesDir, "turo/photos/${r.start.photos.single().path}").length() > 0)
        // check-out after 120 km
        elm.odometerKm += 120
        clickText(a, t("turo_end"))
        report(a, "48333")
        clickText(a, t("turo_save_report"))
        assertTrue(allTexts(a).toString(), "+120 km" in allTexts(a))
        // The PDF: Robolectric's PdfDocument has no native document ("document is closed!" on the
        // first page), so RentalPdf.write returns null and the page names the failure.
        while (shadowOf(a).nextStartedActivity != null) Unit
        clickText(a, t("turo_share"))
        // Stops on either outcome, then asserts the failure text specifically.
        until("pdf") { t("turo_share_fail") in allTexts(a) || shadowOf(a).peekNextStartedActivity() != null }
        assertTrue(t("turo_share_fail") in allTexts(a))
    }

    @Test
    fun tripLoggerRecordsWhileTheStandInReportsSpeed() {
        // Speed is set before connecting, so live readings report 64 km/h.
        elm.speedKmh = 64
        connect()
        // The car carries the adapter's VIN and the active profile id; the test expects the live
        // trip to carry this car's id.
        g.turo.putCar(FleetCar("c1", "Corolla", elm.vin, g.profile.id))
        // Waits for the exact reading of 64.0 as the trip's top speed.
        until("live trip") { g.turo.live.value?.summary?.maxSpeedKmh == 64.0 }
        assertEquals("c1", g.turo.live.value!!.carId)
    }

    @Test
    fun deletingACarWithItsReportsRemovesThemAndTheirPhotos() {
        val c = g.turo
        c.putCar(FleetCar("c1", "Corolla"))
        c.startRental(book.data.value.cars.single())
        // A plain file named like a photo in the store's photos folder; its content does not
        // matter for deletion.
        val photo = File(g.turoStore.photos.apply { mkdirs() }, "p_1_1.jpg").apply { writeText("x") }
        c.addPhoto(book, book.data.value.draft!!.id, PhotoRef(photo.name, 1L))
        // Commits the draft into the rentals list, so the delete has a report to remove.
        c.commit()
        // withReports true must remove the car's rentals and their photo files.
        c.deleteCar("c1", withReports = true)
        assertTrue(book.data.value.rentals.isEmpty())
        assertTrue(!photo.exists())
    }

    @Test
    fun doneOnAFleetCarsItemIsKeptInTheBook() {
        g.updateSettings { it.copy(lang = "en") }
        g.turo.putCar(FleetCar("c1", "Corolla"))
        val a = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // A factory of this test's Application: the default one keeps the first test's graph.
        a.setContent { TuroSection(ViewModelProvider(a, ViewModelProvider.AndroidViewModelFactory(app))[AppViewModel::class.java], "en") {} }
        idle()
        clickText(a, t("turo_tab_fleet"))
        clickText(a, "Corolla")
        clickText(a, t("m_done"))
        // Reads maintenance through a fresh AppGraph, so the mark must be stored, not only in
        // memory; of("c1") gives the fleet car's items.
        val kept = AppGraph(app).maint.value.of("c1")
        // Exactly one item has a done date, and it is today.
        assertEquals(LocalDate.now(), kept.single { it.lastDoneDate != null }.lastDoneDate)
    }
}
