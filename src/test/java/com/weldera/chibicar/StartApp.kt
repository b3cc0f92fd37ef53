package com.weldera.chibicar

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import com.weldera.chibicar.stubs.Elm327StandIn
import com.weldera.chibicar.stubs.ServerFixtures
import com.weldera.chibicar.ui.L
import com.weldera.chibicar.ui.btPermissions
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (not a *Test, so the normal run skips it):
 *   mvn -B -o test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 * Opens MainActivity through the manifest's ChibiCarApp on a phone as a user has it (Bluetooth on, the
 * stand-in adapter bonded, permissions granted, the server fixtures in files/net_fixture), prints the texts of each screen and writes PNGs under
 * target/screenshots/: the consent gate first, then Home after tapping accept.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(*btPermissions(), Manifest.permission.POST_NOTIFICATIONS)
        Elm327StandIn.install(app)
        ServerFixtures.install(app)
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ComposeTestSupport.idle(500)
        show(a, "StartApp-consent")
        ComposeTestSupport.clickText(a, L.t(a.vm.settings.value.lang, "consent_accept"))
        ComposeTestSupport.idle(500)
        // The acceptance starts a server pass; its banner image shows once the pass has stored it.
        repeat(100) { if (a.vm.graph.bannerSlots.value.isEmpty()) { Thread.sleep(50); ComposeTestSupport.idle(50) } }
        // Robolectric runs no layout pass for the new screen by itself.
        ComposeTestSupport.composeRoot(a).measureAndLayoutForTest()
        show(a, "StartApp")
    }

    private fun show(a: MainActivity, name: String) {
        println("=== ${a.javaClass.simpleName} ($name) ===")
        ComposeTestSupport.allTexts(a).forEach(::println)
        val v = a.window.decorView
        val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bmp))
        val out = File("target/screenshots/$name.png").apply { parentFile.mkdirs() }
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("=== screenshot: ${out.absolutePath}")
    }
}
